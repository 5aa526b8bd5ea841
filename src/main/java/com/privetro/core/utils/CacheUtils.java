/*
 * Stores and reads cached row sets as compressed blobs in a SYS_CACHE table through
 * DBUtils.sysJdbcTemplate. put inserts a caller-supplied byte array under a table ID. get picks
 * one random row for that ID, uncompresses it with Snappy and deserializes it back into a list of
 * row maps. The static block creates SYS_CACHE when the configured schema lacks it, and
 * clearCacheData deletes all rows for the given table IDs.
 */
package com.privetro.core.utils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.privetro.utils.PropUtils;
import com.privetro.utils.SerializeUtils;
import com.privetro.utils.ToolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

public class CacheUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(CacheUtils.class);

  private static final String INSERT_SQL = "INSERT INTO SYS_CACHE (TABLE_ID, DATA) VALUES (?, ?)";

  /**
   * The subquery picks one random ID for the table with ORDER BY RAND() LIMIT 1, and the join
   * returns that row's DATA, so repeated calls can return different cached batches.
   */
  private static final String SELECT_SQL = "SELECT DATA FROM SYS_CACHE T1, (SELECT ID FROM SYS_CACHE WHERE TABLE_ID = ? ORDER BY RAND() LIMIT 1)T2 WHERE T1.ID = T2.ID";

  private static final String CREATE_TABLE_SQL = "CREATE TABLE SYS_CACHE (ID int(12) NOT NULL AUTO_INCREMENT COMMENT '主键ID',"
      + "  TABLE_ID int(8) NOT NULL COMMENT '表ID',"
      + "  DATA longblob NOT NULL COMMENT '数据（二进制）',"
      + "  PRIMARY KEY (ID, TABLE_ID)"
      + ") ENGINE=InnoDB AUTO_INCREMENT=1 DEFAULT CHARSET=utf8 COMMENT='数据缓存表';";

  private static final String QUERY_TABLE_SQL = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='%s' AND TABLE_NAME = 'SYS_CACHE'";

  private static final String DEL_TABLE_SQL = "DELETE FROM SYS_CACHE WHERE TABLE_ID IN ";

  static {
    // The cache table is checked and created when the class first loads, so
    // DBUtils.sysJdbcTemplate must be set before then.
    String url = PropUtils.read("system.jdbc.url");
    createTable(url);
  }


  public static List<Map<String, Object>> get(Integer tableId) {
    List<Map<String, Object>> queryList = DBUtils.sysJdbcTemplate.queryForList(SELECT_SQL, tableId);
    // When the table has no cached row, or uncompressing throws IOException, this empty list is
    // what gets returned.
    List<Map<String, Object>> r = Lists.newArrayListWithCapacity(1);
    if (queryList.size() > 0) {
      try {
        Map<String, Object> dataMap = queryList.iterator().next();
        Object cacheData = dataMap.get("DATA");
        r = (List<Map<String, Object>>) SerializeUtils.deserialize(Snappy.uncompress((byte[]) cacheData));
      } catch (IOException e) {
        LOGGER.error("缓存数据解压出错", e);
      }
    }

    return r;
  }

  /**
   * get expects these bytes to be a Snappy-compressed, serialized list of row maps.
   */
  public static void put(Integer tableId, byte[] data) {
    DBUtils.sysJdbcTemplate.update(INSERT_SQL, tableId, data);
  }


  private static void createTable(String url) {
    String schemaName = ToolUtils.schemaName(url);
    // The schema name parsed from the JDBC URL limits the lookup, so a SYS_CACHE table in another
    // schema does not count as existing.
    String selectTableSql = String.format(QUERY_TABLE_SQL, schemaName);
    LOGGER.info("查询缓存表是否存在，SQL:" + selectTableSql);
    List<Map<String, Object>> queryList = DBUtils.sysJdbcTemplate.queryForList(selectTableSql);
    if (queryList.isEmpty()) {
      long start = System.currentTimeMillis();
      LOGGER.info("配置的数据库中没有缓存表，开始执行缓存表建表语句！");
      DBUtils.sysJdbcTemplate.execute(CREATE_TABLE_SQL);
      LOGGER.info("缓存表建表语句执行完毕，耗时：" + (System.currentTimeMillis() - start) + "ms");
    } else {
      LOGGER.info("配置的数据库中的缓存表已存在，不执行建表操作！");
    }
  }

  public static void clearCacheData(List<Integer> tableIdList) {
    long startTimeStamp = System.currentTimeMillis();
    // An empty list is skipped because it would produce an invalid IN () clause.
    if (tableIdList.size() > 0) {
      // For example, table IDs 3 and 7 give DELETE FROM SYS_CACHE WHERE TABLE_ID IN (3,7).
      String delSql = DEL_TABLE_SQL + "(" + Joiner.on(",").join(tableIdList) + ")";
      LOGGER.info("开始执行清空缓存操作，执行SQL:" + delSql);
      DBUtils.sysJdbcTemplate.execute(delSql);
      LOGGER.info("缓存数据清除完毕，耗时：" + (System.currentTimeMillis() - startTimeStamp) + "ms");
    }
  }

}
