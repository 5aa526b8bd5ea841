/*
 * Logs a message with its elapsed milliseconds only when the time since startTimeStamp exceeds
 * overTime.
 */
package com.privetro.core.utils;

import org.slf4j.Logger;

public class LogUtils {

  public static void info(Logger logger, String message, long startTimeStamp, int overTime) {
    long cost = System.currentTimeMillis() - startTimeStamp;
    if (cost > overTime) {
      logger.info(message + "，耗时：" + cost + " ms");
    }
  }


}
