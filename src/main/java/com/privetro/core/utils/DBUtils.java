/*
 * Holds shared JdbcTemplate references; CacheUtils and ContextUtils use sysJdbcTemplate.
 */
package com.privetro.core.utils;

import org.springframework.jdbc.core.JdbcTemplate;

public class DBUtils {

  public static JdbcTemplate sysJdbcTemplate;

  public static JdbcTemplate h2JdbcTemplate;

}
