/*
 * Stateless static helpers apart from constant patterns; the YAML readers build lookup tables such
 * as the region map, and time2Stamp falls back on MyDateUtils for any text that is not a relative
 * offset.
 */
package com.privetro.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.yaml.snakeyaml.Yaml;

/**
 * 通用工具类
 */
public class ToolUtils {

  /**
   * 相对当前时间的偏移，如 -40y、+3d
   */
  private static final Pattern OFFSET = Pattern.compile("([+-]?\\d+)([yMdhms])");

  /**
   * Unit letters in the same order as FIELDS, so a unit's index here picks its Calendar field: y
   * is YEAR, and M (month) differs from m (minute).
   */
  private static final String UNITS = "yMdhms";

  private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
      Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

  /**
   * Daemon threads, so the endless queue consumers never keep a caller's JVM alive.
   */
  public static ExecutorService newFixedThreadPool(int size) {
    return Executors.newFixedThreadPool(size, new ThreadFactoryBuilder().setDaemon(true).build());
  }

  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      // Restores the interrupt flag and returns early instead of throwing.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * 数据库类型，jdbc:mysql:... 为 mysql，jdbc:oracle:... 为 oracle
   */
  public static String dbType(String url) {
    // Removes a leading jdbc: and keeps the text up to the next colon, lowercased, so a URL with
    // MySQL in capitals still gives mysql.
    return StringUtils.substringBefore(StringUtils.removeStart(url, "jdbc:"), ":").toLowerCase();
  }

  /**
   * MySQL 连接串中的库名，如 jdbc:mysql://127.0.0.1:3306/test?useSSL=false 为 test
   */
  public static String schemaName(String url) {
    // Drops the query string and keeps what follows the last slash.
    return StringUtils.substringAfterLast(StringUtils.substringBefore(url, "?"), "/");
  }

  public static String addZeros(long number, int digit) {
    // Longer numbers stay whole: (42, 5) gives 00042, and (123456, 5) gives 123456.
    return StringUtils.leftPad(String.valueOf(number), digit, '0');
  }

  public static <T> T randEle(List<T> list) {
    // An empty list throws IndexOutOfBoundsException, because the random index is then 0.
    return list.get(RandomUtils.nextInt(0, list.size()));
  }

  public static int toInt(double value) {
    // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
    return (int) Math.round(value);
  }

  public static String formatAmt(double amount) {
    // Two decimals in the JVM's default locale; for example, 12.3 gives 12.30.
    return String.format("%.2f", amount);
  }

  /**
   * 读取类路径下的 yml 列表
   */
  public static List<String> readResource2List(String path) {
    List<String> r = Lists.newArrayList();
    try (InputStream in = ToolUtils.class.getResourceAsStream(path)) {
      // The resource must hold a YAML list at its top level.
      List<?> items = new Yaml().load(in);
      items.forEach(item -> r.add(String.valueOf(item)));
    } catch (IOException e) {
      throw new IllegalStateException("读取资源失败：" + path, e);
    }
    return r;
  }

  /**
   * 读取类路径下的 yml 列表，每项按第一个出现的分隔符拆成键值，保持文件顺序
   */
  public static LinkedHashMap<String, String> readResource2Map(String path, String[] separators) {
    LinkedHashMap<String, String> r = Maps.newLinkedHashMap();
    for (String item : readResource2List(path)) {
      // Separators are tried in array order, and the item splits at the first occurrence of the
      // first one found, so a-b-c gives key a and value b-c; an item with no separator is skipped.
      for (String separator : separators) {
        if (item.contains(separator)) {
          // A repeated key overwrites the value but keeps its first position.
          r.put(StringUtils.substringBefore(item, separator).trim(), StringUtils.substringAfter(item, separator).trim());
          break;
        }
      }
    }
    return r;
  }

  /**
   * 时间戳：相对当前时间的偏移（单位 y、M、d、h、m、s），或 MyDateUtils.parseDate 可读的日期
   */
  public static long time2Stamp(String text) {
    Matcher matcher = OFFSET.matcher(text.trim());
    if (!matcher.matches()) {
      return MyDateUtils.parseDate(text).getTime();
    }
    Calendar calendar = Calendar.getInstance();
    // Calendar.add carries overflow into larger fields, so +90m from now also moves the hour.
    calendar.add(FIELDS[UNITS.indexOf(matcher.group(2))], Integer.parseInt(matcher.group(1)));
    return calendar.getTimeInMillis();
  }
}
