/*
 * Test helpers that build fresh target tables on the application.yml database, register run
 * context the way DataExecutor does, start runs and poll for their end. Loading the class points
 * DBUtils.sysJdbcTemplate at MYSQL and runs the SYS_DATA script once, so any test using these
 * helpers has the system tables ready. Each table() call drops and recreates its table and resets
 * its SYS_DATA row, so every test starts from zero rows and CURR_IDX 0. rows and currIdx always
 * query MYSQL, whatever the table's target.
 */
package com.privetro.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.core.common.DataExecutor;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FieldData;
import com.privetro.core.domain.FlowData;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.utils.ContextUtils;
import com.privetro.core.utils.DBUtils;
import com.privetro.core.utils.EtlUtils;
import com.privetro.utils.FileEngine;
import com.privetro.utils.PropUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The MariaDB of application.yml as the system database and the target, as a caller sets it up.
 */
public class DbSupport {

  public static final JdbcTemplate MYSQL = new JdbcTemplate(new DriverManagerDataSource(
      PropUtils.read("system.jdbc.url"), PropUtils.read("system.jdbc.user"), PropUtils.read("system.jdbc.password")));

  /**
   * Data types whose columns get datetime; every other column gets varchar(64).
   */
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

  public static TableInfo table(int tableId, String tableName, int countPerDay, String start, String end,
      ColumnConfig... columns) {
    // Targets MYSQL itself, with the system URL as the table's url.
    return table(MYSQL, PropUtils.read("system.jdbc.url"), tableId, tableName, countPerDay, start, end, columns);
  }

  /**
   * A new target table of datetime and varchar(64) columns, its SYS_DATA row at 0, and its TableInfo.
   */
  public static TableInfo table(JdbcTemplate target, String url, int tableId, String tableName, int countPerDay,
      String start, String end, ColumnConfig... columns) {
    StringBuilder ddl = new StringBuilder("CREATE TABLE " + tableName + " (");
    for (ColumnConfig column : columns) {
      // For example, ID as seqNo and CREATE_TIME as creTime build CREATE TABLE T (ID
      // varchar(64),CREATE_TIME datetime, and the last comma is then replaced by the closing
      // bracket.
      ddl.append(column.getColName()).append(TIME_TYPES.contains(column.getDataType()) ? " datetime," : " varchar(64),");
    }
    target.execute("DROP TABLE IF EXISTS " + tableName);
    target.execute(ddl.substring(0, ddl.length() - 1) + ")");
    // REPLACE resets CURR_IDX to 0 even when an earlier test left a row behind.
    MYSQL.update("REPLACE INTO SYS_DATA (TABLE_ID, CURR_IDX) VALUES (?, 0)", tableId);
    TableInfo tableInfo = new TableInfo();
    tableInfo.setTableId(tableId);
    tableInfo.setTableName(tableName);
    tableInfo.setUrl(url);
    tableInfo.setJdbcTemplate(target);
    tableInfo.setCountPerDay(countPerDay);
    tableInfo.setStartTime(start);
    tableInfo.setEndTime(end);
    // Read back after the reset, so it is 0.
    tableInfo.setCurrIdx(currIdx(tableId));
    tableInfo.setConfigList(Lists.newArrayList(columns));
    return tableInfo;
  }

  /**
   * Registers the table's context as DataExecutor does before it generates: currIdx, then FlowData.
   */
  public static FlowData context(TableInfo tableInfo) {
    ContextUtils.initContextMap(Lists.newArrayList(tableInfo));
    FlowData flowData = new FlowData();
    flowData.setTableInfo(tableInfo);
    flowData.setJdbcTemplate(tableInfo.getJdbcTemplate());
    flowData.setColumnConfigs(tableInfo.getConfigList());
    ContextUtils.setContext(tableInfo.getTableId(), flowData);
    return flowData;
  }

  /**
   * One generated row: column, value, column, value ...
   */
  public static FieldData row(int tableId, String... columnValues) {
    // Arguments are taken two at a time; with an odd count, the last column's value index runs
    // past the array.
    Map<String, Object> data = Maps.newHashMapWithExpectedSize(columnValues.length / 2);
    for (int i = 0; i < columnValues.length; i += 2) {
      data.put(columnValues[i], columnValues[i + 1]);
    }
    FieldData fieldData = new FieldData();
    fieldData.setTableId(tableId);
    fieldData.setData(data);
    return fieldData;
  }

  /**
   * Loads the keys of column K already in the table (EtlUtils.query), stores them again as generated
   * ones, and counts those FileEngine then holds twice: every key that EtlUtils loaded.
   */
  public static int loadedKeys(FlowData flowData) {
    int tableId = flowData.getTableId();
    flowData.setUniqueFields(Lists.newArrayList("K"));
    // Cleared first so the count covers only this load; with keys.size() as the total, 1500 rows
    // in K give 1500.
    FileEngine.clear(tableId);
    EtlUtils.query(flowData);
    List<String> keys = flowData.getJdbcTemplate().queryForList("SELECT K FROM " + flowData.getTableName(), String.class);
    FileEngine.write(tableId, keys, keys.size());
    return FileEngine.query(tableId, keys, keys.size()).size();
  }

  public static long currIdx(int tableId) {
    // Spring throws EmptyResultDataAccessException when the table has no SYS_DATA row.
    return MYSQL.queryForObject("SELECT CURR_IDX FROM SYS_DATA WHERE TABLE_ID = ?", Long.class, tableId);
  }

  public static long rows(String tableName) {
    return MYSQL.queryForObject("SELECT COUNT(*) FROM " + tableName, Long.class);
  }

  /**
   * Starts the run and waits until its tables are registered and currState is back at 0 (a short run
   * can start and end between two looks at currState).
   */
  public static void run(TableInfo... tables) {
    List<Integer> tableIds = Lists.newArrayList();
    for (TableInfo table : tables) {
      // Dropping each table's old context stops an earlier run's registration from meeting the
      // wait condition before this run registers.
      ContextUtils.clear(table.getTableId());
      tableIds.add(table.getTableId());
    }
    new DataExecutor(Lists.newArrayList(tables)).exec();
    await(() -> ContextUtils.currState == 0 && ContextUtils.tableIdList().containsAll(tableIds));
  }

  public static void await(BooleanSupplier condition) {
    // Waits two minutes at most, checking every 50 ms; the condition is checked before the first
    // sleep, so a condition that is already true returns at once.
    long deadline = System.currentTimeMillis() + 120_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // An interrupt also fails the test, as an AssertionError.
        throw new AssertionError(e);
      }
    }
  }
}
