/*
 * Runs DataExecutor end to end against the test database. It covers full runs across tables and
 * days, the pause, resume and stop values of ContextUtils.currState, and queue consumers that
 * survive batches for tables with no context.
 */
package com.privetro.core.common;

import static com.privetro.core.DbSupport.MYSQL;
import static com.privetro.core.DbSupport.await;
import static com.privetro.core.DbSupport.column;
import static com.privetro.core.DbSupport.currIdx;
import static com.privetro.core.DbSupport.row;
import static com.privetro.core.DbSupport.rows;
import static com.privetro.core.DbSupport.run;
import static com.privetro.core.DbSupport.table;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Lists;

import com.privetro.core.domain.CheckData;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.queue.CheckDataQueue;
import com.privetro.core.queue.FieldDataQueue;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.FileEngine;
import com.privetro.utils.ToolUtils;

import org.junit.jupiter.api.Test;

class DataExecutorTest {

  @Test
  void generatesEveryDayOfEveryTableAndKeepsProgress() {
    ColumnConfig seqNo = column(101, "ID", "seqNo");
    seqNo.setIsPk(1);
    // The shares of the day's six time ranges round to 100 of 101 rows and to 152 of 150.
    TableInfo first = table(101, "T_FIRST", 101, "2026-01-01", "2026-01-03", seqNo,
        column(101, "CREATE_TIME", "creTime"), column(101, "USER_NAME", "name"));
    TableInfo second = table(102, "T_SECOND", 150, "2026-02-01", "2026-02-03",
        column(102, "ID", "seqNo"), column(102, "CREATE_TIME", "creTime"));

    run(first, second);

    assertEquals(0, ContextUtils.currState);
    // Three days each: 3 × 101 = 303 and 3 × 150 = 450.
    assertEquals(303, rows("T_FIRST"));
    assertEquals(450, rows("T_SECOND"));
    assertEquals(303, ContextUtils.getCount(101));
    assertEquals(450, ContextUtils.getCount(102));
    // CURR_IDX is polled rather than asserted at once, since the test does not count on SYS_DATA
    // being written by the time currState is 0.
    await(() -> currIdx(101) == 303 && currIdx(102) == 450);
    // Days are counted from CREATE_TIME: the middle day of the first table and the last day of the
    // second each hold exactly their daily count.
    assertEquals(101L, MYSQL.queryForObject(
        "SELECT COUNT(*) FROM T_FIRST WHERE CREATE_TIME >= '2026-01-02' AND CREATE_TIME < '2026-01-03'", Long.class));
    assertEquals(150L, MYSQL.queryForObject(
        "SELECT COUNT(*) FROM T_SECOND WHERE CREATE_TIME >= '2026-02-03' AND CREATE_TIME < '2026-02-04'", Long.class));
  }

  @Test
  void pauseHoldsResumeGoesOnStopEnds() {
    // Two rows a day over 60 inclusive days would be 120 rows, the bound the stopped count must
    // stay under.
    TableInfo tableInfo = table(103, "T_PAUSE", 2, "2026-01-01", "2026-03-01", column(103, "ID", "seqNo"));
    new DataExecutor(Lists.newArrayList(tableInfo)).exec();
    await(() -> ContextUtils.currState == 1 && ContextUtils.getContextMap().containsKey(103)
        && ContextUtils.getCount(103) > 0);

    // 2 pauses the run: after two seconds for in-flight rows to land, the count must not move for
    // three more.
    ContextUtils.currState = 2;
    ToolUtils.sleep(2000);
    int paused = ContextUtils.getCount(103);
    ToolUtils.sleep(3000);
    assertEquals(paused, ContextUtils.getCount(103));

    ContextUtils.currState = 1;
    await(() -> ContextUtils.getCount(103) > paused);

    // 0 stops the run; the count settles and then stays put.
    ContextUtils.currState = 0;
    ToolUtils.sleep(2000);
    int stopped = ContextUtils.getCount(103);
    ToolUtils.sleep(2000);
    assertEquals(stopped, ContextUtils.getCount(103));
    assertTrue(stopped < 120);
  }

  @Test
  void batchesOfATableWithoutContextStopNeitherQueue() {
    // Table 199 has no context; a row put and then cleared, and a check batch left for it, must
    // stop neither consumer.
    FieldDataQueue.put(row(199, "ID", "1"));
    FieldDataQueue.clear();
    CheckDataQueue.put(Lists.newArrayList(new CheckData(199, "1")));

    run(table(104, "T_AFTER_STALE", 5, "2026-01-01", "2026-01-01", column(104, "ID", "seqNo")));

    assertEquals(5, rows("T_AFTER_STALE"));
    // Written twice by the check consumer, k counts 2, so query reports it; await is used because
    // the consumer runs on its own thread.
    CheckDataQueue.put(Lists.newArrayList(new CheckData(104, "k"), new CheckData(104, "k")));
    await(() -> FileEngine.query(104, Lists.newArrayList("k"), 5).size() == 1);
  }
}
