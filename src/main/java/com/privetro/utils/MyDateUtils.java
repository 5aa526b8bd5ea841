/*
 * Formats and parses dates with shared FastDateFormat instances in the JVM's default time zone;
 * parsing is strict and turns a failure into an IllegalArgumentException carrying the text.
 */
package com.privetro.utils;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * 日期工具类（FastDateFormat 线程安全，供多线程的时间任务使用）
 */
public class MyDateUtils {

  private static final FastDateFormat DATE = FastDateFormat.getInstance("yyyy-MM-dd");

  private static final FastDateFormat TIME = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

  private static final FastDateFormat TIME_STAMP = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

  private static final FastDateFormat NUMBER_TIME = FastDateFormat.getInstance("yyyyMMddHHmmssSSS");

  private static final FastDateFormat MINUTE = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");

  /**
   * 解析 yyyy-MM-dd 或 yyyy-MM-dd HH:mm:ss
   */
  public static Date parseDate(String text) {
    // The full date-time pattern is tried first, then the date-only one; strict parsing needs the
    // whole text consumed and valid field values, so text with only hours and minutes, or a
    // thirteenth month, is rejected.
    return parse(text, TIME.getPattern(), DATE.getPattern());
  }

  public static String formatDate(Date date) {
    return DATE.format(date);
  }

  public static String format(Date date) {
    return TIME.format(date);
  }

  public static String formatTimeStamp(Date date) {
    return TIME_STAMP.format(date);
  }

  public static String formatNumberTime(Date date) {
    // Seventeen digits with no separators, down to milliseconds.
    return NUMBER_TIME.format(date);
  }

  public static String formatMinute(Date date) {
    return MINUTE.format(date);
  }

  public static Date parseMinute(String text) {
    return parse(text, MINUTE.getPattern());
  }

  private static Date parse(String text, String... patterns) {
    try {
      return DateUtils.parseDateStrictly(text, patterns);
    } catch (ParseException e) {
      throw new IllegalArgumentException("日期格式错误：" + text, e);
    }
  }
}
