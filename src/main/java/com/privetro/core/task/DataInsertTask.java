/*
 * Runs as a Callable that turns its FieldData list into SQL statements through
 * CommonFactory.buildSql, executes each statement in order on the given JdbcTemplate, and returns
 * the elapsed milliseconds.
 */
package com.privetro.core.task;

import com.privetro.core.domain.FieldData;
import com.privetro.core.factory.base.CommonFactory;

import java.util.List;
import java.util.concurrent.Callable;

import org.springframework.jdbc.core.JdbcTemplate;

public class DataInsertTask implements Callable<Long> {

  private List<FieldData> dataList;

  private JdbcTemplate jdbcTemplate;

  public DataInsertTask(List<FieldData> dataList, JdbcTemplate jdbcTemplate) {
    this.dataList = dataList;
    this.jdbcTemplate = jdbcTemplate;
  }

  @Override
  public Long call() {
    long startTimeStamp = System.currentTimeMillis();

    execInsert(this.dataList);

    // The time covers both building and running the SQL, so an empty statement list still returns
    // a small value.
    return System.currentTimeMillis() - startTimeStamp;
  }

  /**
   * 执行插入
   */
  private void execInsert(List<FieldData> dataList) {
    List<String> sqlList = CommonFactory.buildSql(dataList);
    int size = sqlList.size();

    if (size > 0) {
      for (String sql : sqlList) {
        jdbcTemplate.execute(sql);
      }
    }
  }

}
