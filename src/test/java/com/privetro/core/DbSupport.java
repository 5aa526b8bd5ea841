package com.privetro.core;

import com.google.common.collect.Lists;
import com.privetro.core.common.DataExecutor;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.utils.ContextUtils;
import com.privetro.core.utils.DBUtils;
import com.privetro.utils.PropUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The MariaDB of application.yml as the system database and the target, as a caller sets it up.
 */
public class DbSupport {

  public static final JdbcTemplate MYSQL = new JdbcTemplate(new DriverManagerDataSource(
      PropUtils.read("system.jdbc.url"), PropUtils.read("system.jdbc.user"), PropUtils.read("system.jdbc.password")));

  private static final List<String> TIME_TYPES = Lists.newArrayList("creTime", "updTime", "regTime", "expTime",
      "rngTime", "laterThan");

  static {
    DBUtils.sysJdbcTemplate = MYSQL;
    try (InputStream in = DbSupport.class.getResourceAsStream("/sql/sys_data.sql")) {
      MYSQL.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static ColumnConfig column(int tableId, String colName, String dataType) {
    ColumnConfig config = new ColumnConfig();
    config.setTableId(tableId);
    config.setColName(colName);
    config.setDataType(dataType);
    return config;
  }

  /**
   * A new target table of varchar(64) columns, its SYS_DATA row at 0, and its TableInfo.
   */
  public static TableInfo table(int tableId, String tableName, int countPerDay, String start, String end,
      ColumnConfig... columns) {
    StringBuilder ddl = new StringBuilder("CREATE TABLE " + tableName + " (");
    for (ColumnConfig column : columns) {
      ddl.append(column.getColName()).append(TIME_TYPES.contains(column.getDataType()) ? " datetime," : " varchar(64),");
    }
    MYSQL.execute("DROP TABLE IF EXISTS " + tableName);
    MYSQL.execute(ddl.substring(0, ddl.length() - 1) + ") DEFAULT CHARSET=utf8mb4");
    MYSQL.update("REPLACE INTO SYS_DATA (TABLE_ID, CURR_IDX) VALUES (?, 0)", tableId);
    TableInfo tableInfo = new TableInfo();
    tableInfo.setTableId(tableId);
    tableInfo.setTableName(tableName);
    tableInfo.setUrl(PropUtils.read("system.jdbc.url"));
    tableInfo.setJdbcTemplate(MYSQL);
    tableInfo.setCountPerDay(countPerDay);
    tableInfo.setStartTime(start);
    tableInfo.setEndTime(end);
    tableInfo.setCurrIdx(currIdx(tableId));
    tableInfo.setConfigList(Lists.newArrayList(columns));
    return tableInfo;
  }

  public static long currIdx(int tableId) {
    return MYSQL.queryForObject("SELECT CURR_IDX FROM SYS_DATA WHERE TABLE_ID = ?", Long.class, tableId);
  }

  public static long rows(String tableName) {
    return MYSQL.queryForObject("SELECT COUNT(*) FROM " + tableName, Long.class);
  }

  /**
   * Starts the run and waits until currState is back at 0.
   */
  public static void run(TableInfo... tables) {
    new DataExecutor(Lists.newArrayList(tables)).exec();
    await(() -> ContextUtils.currState != 0);
    await(() -> ContextUtils.currState == 0);
  }

  public static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 120_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
