/*
 * Builds the column head and the per-row SELECT parts of a batched INSERT, which the caller joins.
 */
package com.privetro.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * 插入语句拼接：INSERT INTO t (a,b) SELECT 1,2 FROM DUAL UNION ALL SELECT ...
 */
public class SQLUtils {

  public static String buildHeadSql(List<String> colNameList, String tableName) {
    // The trailing space lets the first SELECT be appended straight after.
    return "INSERT INTO " + tableName + " (" + Joiner.on(",").join(colNameList) + ") ";
  }

  /**
   * 每行一条 SELECT，值已是 SQL 格式，顺序为行的键顺序（各行键相同）
   */
  public static List<String> buildContSql(List<Map<String, Object>> dataList) {
    List<String> r = Lists.newArrayListWithCapacity(dataList.size());
    for (Map<String, Object> dataMap : dataList) {
      // Guava's Joiner throws on a null element, so an SQL NULL must already arrive as text.
      r.add("SELECT " + Joiner.on(",").join(dataMap.values()) + " FROM DUAL");
    }
    return r;
  }
}
