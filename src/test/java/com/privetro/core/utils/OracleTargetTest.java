/*
 * Runs generation against an in-memory H2 database in Oracle mode, which ORACLE connects to, with
 * URL handed to table alongside it. One test checks that every generated row's CREATE_TIME falls
 * on the configured day. The other fills a key column straight through SQL and checks how many
 * existing keys loadedKeys reports.
 */
package com.privetro.core.utils;

import static com.privetro.core.DbSupport.column;
import static com.privetro.core.DbSupport.context;
import static com.privetro.core.DbSupport.loadedKeys;
import static com.privetro.core.DbSupport.run;
import static com.privetro.core.DbSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privetro.core.domain.FlowData;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Oracle targets, with H2 in Oracle mode standing in for an Oracle server.
 */
class OracleTargetTest {

  /**
   * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close.
   * DriverManagerDataSource opens a new connection each time, so tables created through one
   * connection stay visible to the next.
   */
  private static final JdbcTemplate ORACLE = new JdbcTemplate(
      new DriverManagerDataSource("jdbc:h2:mem:oracle;MODE=Oracle;DB_CLOSE_DELAY=-1"));

  /**
   * Only passed to table. Every statement in this file goes through ORACLE.
   */
  private static final String URL = "jdbc:oracle:thin:@localhost:1521/XE";

  @Test
  void rowsLandWithTheirCreationTime() {
    run(table(ORACLE, URL, 401, "T_ORACLE", 20, "2026-01-01", "2026-01-01", column(401, "ID", "seqNo"),
        column(401, "CREATE_TIME", "creTime")));

    // The window is half-open, covering only 2026-01-01, and all 20 rows must land inside it.
    assertEquals(20, ORACLE.queryForObject("SELECT COUNT(*) FROM T_ORACLE WHERE CREATE_TIME >= TIMESTAMP"
        + " '2026-01-01 00:00:00' AND CREATE_TIME < TIMESTAMP '2026-01-02 00:00:00'", Integer.class));
  }

  @Test
  void everyPageOfExistingKeysIsLoaded() {
    FlowData flowData = context(table(ORACLE, URL, 402, "T_ORACLE_KEYS", 1, "2026-01-01", "2026-01-01",
        column(402, "K", "cacheData")));
    // SYSTEM_RANGE(1, 1500) yields the values 1 to 1500, one inserted row each.
    ORACLE.execute("INSERT INTO T_ORACLE_KEYS (K) SELECT X FROM SYSTEM_RANGE(1, 1500)");

    // All 1500 inserted keys must be counted.
    assertEquals(1500, loadedKeys(flowData));
  }
}
