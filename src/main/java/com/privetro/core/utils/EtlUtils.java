/*
 * Reads a flow's unique-key columns from its source table in pages of 1000 rows and hands them to
 * FileEngine as check data. query builds each page's SELECT with formatSql for MySQL or Oracle,
 * joins each row's key values with a dash, and writes every non-empty page with the table ID and
 * its cached currIdx. The loop stops at the first empty page, which also clears CheckDataQueue and
 * RlvFieldDataQueue.
 */
package com.privetro.core.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.privetro.core.domain.FlowData;
import com.privetro.core.queue.CheckDataQueue;
import com.privetro.core.queue.RlvFieldDataQueue;
import com.privetro.utils.FileEngine;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class EtlUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(EtlUtils.class);

  private static final int QUERY_LIMIT = 1000;

  public static void query(FlowData flowData) {
    int start = 0;
    JdbcTemplate jdbcTemplate = flowData.getJdbcTemplate();
    List<String> uniqueFields = flowData.getUniqueFields();
    String tableName = flowData.getTableName();
    int tableId = flowData.getTableId();
    String dbType = flowData.getDbType();
    // Unboxing throws if initContextMap has not loaded a currIdx for this table.
    long total = ContextUtils.getCurrIdx(tableId);
    // A table without unique fields skips loading entirely.
    if (uniqueFields.size() > 0) {
      LOGGER.info("开始加载表：" + tableName + "的缓存和校验数据！");
      long startTime = System.currentTimeMillis();
      boolean execFlag = true;
      while (execFlag) {
        String sql = formatSql(uniqueFields, tableName, dbType, start);
        List<Map<String, Object>> queryList = jdbcTemplate.queryForList(sql);
        List<String> dataList = Lists.newArrayListWithCapacity(queryList.size());
        if (queryList.isEmpty()) {
          execFlag = false;
          CheckDataQueue.clear();
          RlvFieldDataQueue.clear();
        }
        for (Map<String, Object> map : queryList) {
          List<String> tempList = Lists.newArrayListWithCapacity(uniqueFields.size());
          for (String field : uniqueFields) {
            tempList.add(MapUtils.getString(map, field));
          }
          // For example, fields a and b with values 1 and x give "1-x"; a null value counts as "null".
          dataList.add(Joiner.on("-").useForNull("null").join(tempList));
        }
        if (dataList.size() > 0) {
          FileEngine.write(tableId, dataList, total);
        }
        LOGGER.info("表：" + tableName + "，" + queryList.size()
            + "条校验数据加载完毕!");
        // start grows by the page size, so the third query reads from offset 2000.
        start += QUERY_LIMIT;
      }
      LOGGER.info("表：" + tableName + "的校验数据加载完毕，耗时：" + (System.currentTimeMillis() - startTime)
          + "ms");
    }
  }

  private static String formatSql(List<String> uniqueFields, String tableName, String dbType, int start) {
    String querySql = "SELECT " + Joiner.on(",").join(uniqueFields) + " FROM " + tableName;
    if ("mysql".equalsIgnoreCase(dbType)) {
      // MySQL paging uses LIMIT offset,count; for example, start 2000 gives LIMIT 2000,1000.
      querySql = querySql + " LIMIT " + start + "," + QUERY_LIMIT;
    } else if ("oracle".equalsIgnoreCase(dbType)) {
      // Oracle paging filters on rownum; for example, start 2000 keeps rows 2001 through 3000.
      querySql = "select * from ( select row_.*, rownum rownum_ from ( "
          + querySql
          + " ) row_ ) where rownum_ > " + start + " and rownum_ <= "
          + (start + QUERY_LIMIT);
    } else {
      // An unknown dbType logs and cannot page: the first call reads every row, later calls none.
      LOGGER.error("数据类型：" + dbType + "错误！");
      querySql = querySql + " WHERE " + start + " = 0";
    }

    return querySql;
  }


}
