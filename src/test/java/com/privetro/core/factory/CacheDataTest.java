/*
 * Runs source tables whose ID and NAME are cached, with targets whose cacheData columns draw from
 * them, then checks both the drawn values and the FileEngine duplicate rule for key columns. Some
 * tests run DataExecutor through DbSupport.run. Others register a context by hand, then clear
 * FileEngine, load existing keys with EtlUtils.query and write the generated keys. Only after
 * those steps do they call CommonFactory.buildSql.
 */
package com.privetro.core.factory;

import static com.privetro.core.DbSupport.MYSQL;
import static com.privetro.core.DbSupport.column;
import static com.privetro.core.DbSupport.context;
import static com.privetro.core.DbSupport.loadedKeys;
import static com.privetro.core.DbSupport.row;
import static com.privetro.core.DbSupport.run;
import static com.privetro.core.DbSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FlowData;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.factory.base.CommonFactory;
import com.privetro.core.utils.CacheUtils;
import com.privetro.core.utils.EtlUtils;
import com.privetro.utils.FileEngine;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Values from another table through SYS_CACHE, and the duplicate check of their keys.
 */
class CacheDataTest {

  private static TableInfo source(int tableId, String tableName) {
    ColumnConfig id = column(tableId, "ID", "seqNo");
    id.setCache(1);
    ColumnConfig name = column(tableId, "NAME", "name");
    name.setCache(1);
    // 50 rows on a single day, every one of them cached.
    return table(tableId, tableName, 50, "2026-01-01", "2026-01-01", id, name);
  }

  private static ColumnConfig cacheData(int tableId, String colName, int cacheTableId, String cacheField, int key) {
    ColumnConfig config = column(tableId, colName, "cacheData");
    config.setCacheTableId(cacheTableId);
    config.setCacheField(cacheField);
    config.setCacheGroup(1);
    // key, 1 or 0, sets isPk and unique together.
    config.setIsPk(key);
    config.setUnique(key);
    return config;
  }

  private static List<List<Object>> pairs(String sql) {
    // Each row's values in the SELECT's column order.
    return MYSQL.queryForList(sql).stream().map(row -> Lists.newArrayList(row.values())).collect(Collectors.toList());
  }

  @Test
  void columnsOfOneGroupComeFromOneCachedRow() {
    run(source(301, "T_CACHE_SRC"), table(302, "T_CACHE_DST", 20, "2026-01-01", "2026-01-01",
        cacheData(302, "X", 301, "ID", 0), cacheData(302, "Y", 301, "NAME", 0)));

    Set<List<Object>> sourcePairs = Sets.newHashSet(pairs("SELECT ID, NAME FROM T_CACHE_SRC"));
    assertEquals(50, sourcePairs.size());
    // The cache holds exactly the 50 pairs written to the source table.
    assertEquals(sourcePairs, CacheUtils.get(301).stream()
        .map(cached -> Lists.newArrayList(cached.get("ID"), cached.get("NAME"))).collect(Collectors.toSet()));
    List<List<Object>> targetPairs = pairs("SELECT X, Y FROM T_CACHE_DST");
    assertEquals(20, targetPairs.size());
    // Every target pair is a real source pair, so X and Y, sharing group 1, came from the same
    // cached row.
    assertTrue(sourcePairs.containsAll(targetPairs), targetPairs.toString());
  }

  @Test
  void keysDrawnOnceAreNotDroppedAsTheirOwnDuplicates() {
    run(source(303, "T_LINK_SRC"), table(304, "T_LINK", 40, "2026-01-01", "2026-01-01",
        cacheData(304, "USER_ID", 303, "ID", 1), cacheData(304, "USER_NAME", 303, "NAME", 1)));

    // All 40 rows are present and distinct: a key stored once in FileEngine does not count as a
    // duplicate of itself.
    assertEquals(40, Sets.newHashSet(pairs("SELECT USER_ID, USER_NAME FROM T_LINK")).size());
  }

  @Test
  void keyFromATableWithNoCachedRowsLandsAsNull() {
    run(table(308, "T_NO_CACHE", 1, "2026-01-01", "2026-01-01", column(308, "ID", "seqNo"),
        cacheData(308, "USER_ID", 399, "ID", 1)));

    // The nine-digit seqNo still lands, with USER_ID NULL because table 399 has no cached rows.
    assertEquals(Collections.singletonList(Lists.newArrayList("000000001", null)), pairs("SELECT ID, USER_ID FROM T_NO_CACHE"));
  }

  @Test
  void keyInTheTableAndGeneratedAgainIsLeftOut() {
    TableInfo tableInfo = table(305, "T_DUP", 10, "2026-01-01", "2026-01-01",
        cacheData(305, "K1", 303, "ID", 1), cacheData(305, "K2", 303, "NAME", 1));
    MYSQL.update("INSERT INTO T_DUP (K1, K2) VALUES (?, ?)", "1", "a");
    FlowData flowData = context(tableInfo);
    flowData.setPkFields(Lists.newArrayList("K1", "K2"));
    flowData.setUniqueFields(Lists.newArrayList("K1", "K2"));
    FileEngine.clear(305);
    // Loads the existing 1-a once; the write below stores 1-a and 2-b as generated, so only 1-a
    // counts twice.
    EtlUtils.query(flowData);
    FileEngine.write(305, Lists.newArrayList("1-a", "2-b"), flowData.getTotal());

    CommonFactory.buildSql(Lists.newArrayList(row(305, "K1", "1", "K2", "a"), row(305, "K1", "2", "K2", "b")))
        .forEach(MYSQL::execute);

    // Only 2-b was inserted; had the regenerated 1-a row gone in, 1 and a would appear twice.
    assertEquals(Lists.newArrayList(Lists.newArrayList("1", "a"), Lists.newArrayList("2", "b")),
        pairs("SELECT K1, K2 FROM T_DUP ORDER BY K1"));
  }

  @Test
  void singleKeyOfItsOwnIsNotChecked() {
    ColumnConfig key = column(306, "K", "seqNo");
    key.setIsPk(1);
    key.setUnique(1);
    FlowData flowData = context(table(306, "T_OWN_KEY", 10, "2026-01-01", "2026-01-01", key));
    flowData.setPkFields(Lists.newArrayList("K"));
    flowData.setUniqueFields(Lists.newArrayList("K"));
    FileEngine.clear(306);
    // 1 now counts twice, so query would report it as a duplicate.
    FileEngine.write(306, Lists.newArrayList("1", "1"), flowData.getTotal());

    // Still one statement: the table's own single key column is not checked against FileEngine.
    assertEquals(1, CommonFactory.buildSql(Lists.newArrayList(row(306, "K", "1"))).size());
  }

  @Test
  void everyPageOfExistingKeysIsLoaded() {
    FlowData flowData = context(table(307, "T_MYSQL_KEYS", 1, "2026-01-01", "2026-01-01",
        column(307, "K", "cacheData")));
    // 1500 rows from the MariaDB sequence table seq_1_to_1500.
    MYSQL.execute("INSERT INTO T_MYSQL_KEYS (K) SELECT seq FROM seq_1_to_1500");

    assertEquals(1500, loadedKeys(flowData));
  }

  @Test
  void keysOfAnUnpagedDialectAndNullKeysAreLoadedOnce() {
    // The mariadb prefix makes dbType give mariadb rather than mysql, while the rows still live on
    // MYSQL.
    FlowData flowData = context(table(MYSQL, "jdbc:mariadb://localhost:3306/privetro", 309, "T_OTHER_KEYS", 1,
        "2026-01-01", "2026-01-01", column(309, "K", "cacheData")));
    MYSQL.execute("INSERT INTO T_OTHER_KEYS (K) VALUES ('a'), (NULL)");
    flowData.setUniqueFields(Lists.newArrayList("K"));
    FileEngine.clear(309);
    // The timeout fails the test, rather than letting it hang, if loading never ends.
    assertTimeoutPreemptively(Duration.ofSeconds(30), () -> EtlUtils.query(flowData));

    List<String> keys = Lists.newArrayList("a", "null");
    // Zero means each loaded key, including the NULL stored as the text null, counts only once.
    assertEquals(0, FileEngine.query(309, keys, 2).size());
    FileEngine.write(309, keys, 2);
    // Written once more, both count 2 and come back in the given order.
    assertEquals(keys, FileEngine.query(309, keys, 2));
  }
}
