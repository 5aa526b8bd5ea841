/*
 * Generates rows for one configured table per test and reads them back through the MYSQL template
 * to check the form each column type takes. Each test builds ColumnConfig objects with column,
 * sets their options, wraps them in table with a row count and a start and end date, and passes
 * that to run. The assertions then work on the stored values. Each test uses its own table id and
 * table name, so one test's rows never show up in another's query.
 */
package com.privetro.core.factory;

import static com.privetro.core.DbSupport.MYSQL;
import static com.privetro.core.DbSupport.column;
import static com.privetro.core.DbSupport.run;
import static com.privetro.core.DbSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.utils.EncryptUtils;
import com.privetro.utils.PropUtils;
import com.privetro.utils.RegionUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Each dataType through DataExecutor, as a caller runs it, read back from MariaDB.
 */
class ColumnTypesTest {

  /**
   * Each map holds one row keyed by column name. The table name is joined straight into the SQL,
   * so only the constant names used in these tests are passed.
   */
  private static List<Map<String, Object>> rows(String tableName) {
    return MYSQL.queryForList("SELECT * FROM " + tableName);
  }

  /**
   * Builds the zero-padded strings for 1 through count, e.g. numbers(3, 4) gives {"0001", "0002",
   * "0003"}. It returns a set, so comparisons against it ignore row order.
   */
  private static Set<String> numbers(int count, int digits) {
    Set<String> r = Sets.newHashSet();
    for (int i = 1; i <= count; i++) {
      r.add(String.format("%0" + digits + "d", i));
    }
    return r;
  }

  @Test
  void accNoIsTheRowNumberOfTheDay() {
    // The start and end dates are the same day, so the 20 rows all fall on that single day.
    run(table(201, "T_ACC_NO", 20, "2026-01-01", "2026-01-01", column(201, "ACC_NO", "accNo")));

    List<String> accNos = MYSQL.queryForList("SELECT ACC_NO FROM T_ACC_NO", String.class);
    assertEquals(20, accNos.size());
    // The size check above and this set equality together require 20 distinct values, exactly
    // "0000000001" to "0000000020".
    assertEquals(numbers(20, 10), Sets.newHashSet(accNos));
  }

  @Test
  void laterThanLiesAfterItsColumnAndBeforeMaxTime() {
    ColumnConfig regTime = column(202, "REG_TIME", "regTime");
    regTime.setMinTime("2026-01-01");
    regTime.setMaxTime("2026-02-01");
    ColumnConfig later = column(202, "PAY_TIME", "laterThan");
    // PAY_TIME is tied to REG_TIME by column name, so its lower bound differs from row to row.
    later.setAfter("REG_TIME");
    later.setMaxTime("2026-03-01");
    run(table(202, "T_LATER", 20, "2026-01-01", "2026-01-01", regTime, later));

    List<Map<String, Object>> rows = rows("T_LATER");
    assertEquals(20, rows.size());
    for (Map<String, Object> row : rows) {
      LocalDateTime payTime = (LocalDateTime) row.get("PAY_TIME");
      // isBefore is false on equal times, so PAY_TIME may equal REG_TIME. The next check keeps it
      // strictly before the 2026-03-01 maximum.
      assertFalse(payTime.isBefore((LocalDateTime) row.get("REG_TIME")));
      assertTrue(payTime.isBefore(LocalDateTime.of(2026, 3, 1, 0, 0)));
    }
  }

  @Test
  void creTimeUnderAHundredRowsFillsEachDay() {
    ColumnConfig updTime = column(203, "UPDATE_TIME", "updTime");
    updTime.setMaxTime("2026-02-01");
    // The date range runs from Jan 1 to Jan 3 inclusive, and the count of 10 applies to each day.
    run(table(203, "T_CRE_TIME", 10, "2026-01-01", "2026-01-03", column(203, "CREATE_TIME", "creTime"), updTime));

    List<Map<String, Object>> rows = rows("T_CRE_TIME");
    // 10 rows a day over three days gives the 30 rows checked here.
    assertEquals(30, rows.size());
    for (int day = 1; day <= 3; day++) {
      LocalDate date = LocalDate.of(2026, 1, day);
      // Counts the rows whose CREATE_TIME date is this day. Every one of the three days must hold
      // exactly 10.
      assertEquals(10, rows.stream().filter(row -> ((LocalDateTime) row.get("CREATE_TIME")).toLocalDate().equals(date))
          .count());
    }
    for (Map<String, Object> row : rows) {
      LocalDateTime updateTime = (LocalDateTime) row.get("UPDATE_TIME");
      // UPDATE_TIME has no setAfter, yet it is still expected to be no earlier than CREATE_TIME
      // and strictly before its own maxTime.
      assertFalse(updateTime.isBefore((LocalDateTime) row.get("CREATE_TIME")));
      assertTrue(updateTime.isBefore(LocalDateTime.of(2026, 2, 1, 0, 0)));
    }
  }

  @Test
  void encryptedColumnIsStoredEncryptedAndOthersAsTheyAre() {
    ColumnConfig secret = column(204, "SECRET", "enum");
    // A single enum entry means every row gets "secret".
    secret.setEnumValues("{secret:1}");
    secret.setEncrypt(1);
    ColumnConfig plain = column(204, "PLAIN", "enum");
    // The apostrophe checks that a quote character reaches the database unchanged.
    plain.setEnumValues("{O'Brien:1}");
    run(table(204, "T_ENCRYPT", 5, "2026-01-01", "2026-01-01", secret, plain));

    List<Map<String, Object>> rows = rows("T_ENCRYPT");
    assertEquals(5, rows.size());
    // The expected ciphertext comes from the same utility and the configured key. The equality
    // therefore needs encrypt to give the same output for the same input and key.
    String encrypted = EncryptUtils.encrypt("secret", PropUtils.read("system.security.key"));
    // Comparing values() as a list depends on each row map keeping the column order SECRET, PLAIN.
    rows.forEach(row -> assertEquals(Lists.newArrayList(encrypted, "O'Brien"), Lists.newArrayList(row.values())));
  }

  @Test
  void everyOtherTypeHasItsForm() {
    int id = 205;
    ColumnConfig seqNo = column(id, "SEQ_NO", "seqNo");
    ColumnConfig orderNo = column(id, "ORDER_NO", "orderNo");
    orderNo.setColLen(12);
    ColumnConfig regTime = column(id, "REG_TIME", "regTime");
    ColumnConfig expTime = column(id, "EXP_TIME", "expTime");
    ColumnConfig rngTime = column(id, "RNG_TIME", "rngTime");
    ColumnConfig birthday = column(id, "BIRTHDAY", "birthday");
    // All four time columns share the bounds 1990-01-01 and 2000-01-01 12:00:00. The time part of
    // the maximum reappears as max below.
    for (ColumnConfig config : Lists.newArrayList(regTime, expTime, rngTime, birthday)) {
      config.setMinTime("1990-01-01");
      config.setMaxTime("2000-01-01 12:00:00");
    }
    ColumnConfig gender = column(id, "GENDER", "enum");
    // With weight 0, "x" is never expected, so only "m" and "f" pass the GENDER check.
    gender.setEnumValues("{m:3,f:1,x:0}");
    ColumnConfig sum = column(id, "AMOUNT", "sum");
    ColumnConfig allNum = column(id, "ALL_NUM", "allNum");
    for (ColumnConfig config : Lists.newArrayList(sum, allNum)) {
      // ALL_NUM is checked against these bounds. AMOUNT is only checked for being a multiple of
      // 100 below 10000.
      config.setMinVal(1000L);
      config.setMaxVal(5000L);
    }
    ColumnConfig allStr = column(id, "ALL_STR", "allStr");
    allStr.setLength(7);
    ColumnConfig email = column(id, "EMAIL", "email");
    email.setColLen(30);
    ColumnConfig city = column(id, "CITY", "city");
    // CITY, AREA and PASTE each name another column in this table that their values depend on.
    city.setProvField("PROV");
    ColumnConfig area = column(id, "AREA", "area");
    area.setCityField("CITY");
    ColumnConfig paste = column(id, "PASTE", "paste");
    paste.setPasteField("USER_NAME");
    run(table(id, "T_TYPES", 30, "2026-01-01", "2026-01-01", seqNo, column(id, "USER_ID", "userId"),
        column(id, "CREATE_TIME", "creTime"), column(id, "UPDATE_TIME", "updTime"), regTime, expTime, rngTime,
        birthday, orderNo, column(id, "CARD_NO", "cardNo"), column(id, "ID_NO", "idNo"),
        column(id, "PHONE", "phone"), gender, sum, column(id, "USER_NAME", "name"), allNum, allStr, email,
        column(id, "UUID", "uuid"), column(id, "PROV", "prov"), city, area, column(id, "IP", "ip"),
        column(id, "MAC", "mac"), paste));

    List<Map<String, Object>> rows = rows("T_TYPES");
    assertEquals(30, rows.size());
    Set<String> seqNos = Sets.newHashSet();
    LocalDateTime min = LocalDateTime.of(1990, 1, 1, 0, 0);
    LocalDateTime max = LocalDateTime.of(2000, 1, 1, 12, 0);
    // BASIC_ISO_DATE gives yyyyMMdd. substring(4) keeps MMdd, so a run on 20260315 expects order
    // numbers starting "0315".
    String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
    // Maps province code to province name. It is searched by value further down to recover the
    // code.
    Map<String, String> regions = RegionUtils.provData();
    for (Map<String, Object> row : rows) {
      String seq = (String) row.get("SEQ_NO");
      seqNos.add(seq);
      // USER_ID must equal SEQ_NO in the same row.
      assertEquals(seq, row.get("USER_ID"));
      LocalDateTime createTime = (LocalDateTime) row.get("CREATE_TIME");
      assertEquals(LocalDate.of(2026, 1, 1), createTime.toLocalDate());
      assertFalse(((LocalDateTime) row.get("UPDATE_TIME")).isBefore(createTime));
      for (String column : Lists.newArrayList("REG_TIME", "EXP_TIME", "RNG_TIME")) {
        LocalDateTime time = (LocalDateTime) row.get(column);
        // The range is half-open: a time equal to min passes, one equal to max fails.
        assertTrue(!time.isBefore(min) && time.isBefore(max), column + " " + time);
      }
      String birth = (String) row.get("BIRTHDAY");
      assertTrue(birth.matches("19\\d{6}"), birth);
      String order = (String) row.get("ORDER_NO");
      assertTrue(order.matches("\\d{12}") && order.startsWith(today.substring(4)), order);
      assertTrue(((String) row.get("CARD_NO")).matches("(622202|622848|621700|622588|622700|621226|436742|622262"
          + "|621483|622150)\\d{13}"));
      String idNo = (String) row.get("ID_NO");
      // Characters 6 to 9 are read as a year. In 2026 it must lie between 1986 and 2006 inclusive.
      int birthYear = Integer.parseInt(idNo.substring(6, 10));
      assertTrue(idNo.matches("\\d{17}") && birthYear >= LocalDate.now().getYear() - 40
          && birthYear <= LocalDate.now().getYear() - 20, idNo);
      assertTrue(((String) row.get("PHONE")).matches("1[358]\\d{9}"));
      assertTrue(Sets.newHashSet("m", "f").contains(row.get("GENDER")));
      int amount = Integer.parseInt((String) row.get("AMOUNT"));
      assertTrue(amount % 100 == 0 && amount < 10000);
      long number = Long.parseLong((String) row.get("ALL_NUM"));
      assertTrue(number >= 1000 && number < 5000);
      assertTrue(((String) row.get("ALL_STR")).matches("[a-zA-Z0-9]{7}"));
      String mail = (String) row.get("EMAIL");
      assertTrue(mail.matches("[a-z0-9]{2,15}@[a-z0-9.]+") && mail.length() <= 30, mail);
      // fromString throws on a malformed value, and that fails the test.
      UUID.fromString((String) row.get("UUID"));
      assertTrue(((String) row.get("IP")).matches("(\\d{1,3}\\.){3}\\d{1,3}"));
      assertTrue(((String) row.get("MAC")).matches("([0-9a-f]{2}-){5}[0-9a-f]{2}"));
      assertEquals(row.get("USER_NAME"), row.get("PASTE"));
      assertEquals(2, ((String) row.get("USER_NAME")).length());
      String prov = (String) row.get("PROV");
      // If PROV is not a known province name, findFirst is empty and get throws, failing the test.
      String provCode = regions.entrySet().stream().filter(entry -> entry.getValue().equals(prov)).findFirst()
          .get().getKey();
      Map<String, String> cities = RegionUtils.cityData(provCode);
      // A province with no cities must have its own name repeated in CITY.
      assertTrue(cities.isEmpty() ? prov.equals(row.get("CITY")) : cities.containsValue(row.get("CITY")));
      Map<String, String> areas = RegionUtils.areaData((String) row.get("CITY"));
      // areaData is looked up by the CITY value. When it is empty, AREA must repeat CITY.
      assertTrue(areas.isEmpty() ? row.get("CITY").equals(row.get("AREA")) : areas.containsValue(row.get("AREA")));
    }
    // The 30 sequence numbers must be exactly "000000001" to "000000030", with none repeated.
    assertEquals(numbers(30, 9), seqNos);
  }
}
