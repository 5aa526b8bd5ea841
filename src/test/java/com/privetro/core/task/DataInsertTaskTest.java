/*
 * Registers table 501's configuration through context without generating any rows, then builds
 * three rows by hand. It gives them to a DataInsertTask with the MYSQL template and calls call()
 * directly on the test thread. The assertions expect rows to report three stored records and the
 * returned elapsed time to be non-negative.
 */
package com.privetro.core.task;

import static com.privetro.core.DbSupport.MYSQL;
import static com.privetro.core.DbSupport.column;
import static com.privetro.core.DbSupport.context;
import static com.privetro.core.DbSupport.row;
import static com.privetro.core.DbSupport.rows;
import static com.privetro.core.DbSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import org.junit.jupiter.api.Test;

class DataInsertTaskTest {

  @Test
  void insertsTheBatchOnce() {
    context(table(501, "T_INSERT_TASK", 3, "2026-01-01", "2026-01-01", column(501, "ID", "seqNo"),
        column(501, "NAME", "name")));

    long elapsed = new DataInsertTask(Lists.newArrayList(row(501, "ID", "1", "NAME", "a"),
        row(501, "ID", "2", "NAME", "b"), row(501, "ID", "3", "NAME", "c")), MYSQL).call();

    assertEquals(3, rows("T_INSERT_TASK"));
    assertTrue(elapsed >= 0);
  }
}
