/*
 * Holds process-wide static state for running flows: a lock-guarded map from table ID to FlowData,
 * a cache of each table's currIdx, and shared fields such as the current table name and state.
 * Callers load currIdx values with initContextMap and register flows with setContext. As batches
 * are produced they call setCount, which lowers the flow's leftCnt and can add the batch size to
 * CURR_IDX in SYS_DATA. getCount reports total minus leftCnt.
 */
package com.privetro.core.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.core.domain.FieldCacheData;
import com.privetro.core.domain.FlowData;
import com.privetro.core.domain.TableInfo;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下文工具类
 */
public class ContextUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContextUtils.class);

  public static volatile int currState = 0;

  /* 全局字段缓存数据 */
  public static volatile Map<String, FieldCacheData> FIELD_CACHE_DATA = Maps.newHashMapWithExpectedSize(20);

  /* 连接池最大值 */
  public static final int POOL_SIZE = 4;
  /* 字段缓存最大值 */
  public static final int CACHE_DATA_LIMIT = 800;

  /* 当前表名 */
  public static String currTableName;

  /* 配置表的数据最后更新时间 */
  public static volatile Date currDate;

  /* 全局缓存，键值是表ID，值是该表的currIdx */
  private static volatile Map<Integer, Long> CURR_IDX_CACHE = Maps.newHashMapWithExpectedSize(20);

  private static final Lock LOCK = new ReentrantLock();

  /**
   * Because the map keeps insertion order, tableIdList returns table IDs in the order they were
   * first registered, and later puts do not reorder them.
   */
  private static volatile LinkedHashMap<Integer, FlowData> contextMap = Maps.newLinkedHashMapWithExpectedSize(20);

  public static void init() {
    currTableName = "";
    currDate = null;
  }

  /**
   * Overwrites each table's currIdx in CURR_IDX_CACHE, then empties contextMap so flows must be
   * registered again.
   */
  public static void initContextMap(List<TableInfo> tableInfoList) {
    tableInfoList.forEach(tableInfo -> CURR_IDX_CACHE.put(tableInfo.getTableId(), tableInfo.getCurrIdx()));

    contextMap.clear();
  }

  public static List<Integer> tableIdList() {
    return Lists.newArrayList(contextMap.keySet());
  }

  public static LinkedHashMap<Integer, FlowData> getContextMap() {
    return contextMap;
  }

  /**
   * Subtracts count from leftCnt and refreshes cacheTime. With execFlag it also advances CURR_IDX
   * in SYS_DATA, while CURR_IDX_CACHE is left unchanged.
   */
  public static void setCount(Integer tableId, Integer count, boolean execFlag) {
    // The tableId must already be registered, since the FlowData that getContext returns is
    // dereferenced immediately.
    FlowData flowData = getContext(tableId);
    Integer leftCnt = flowData.getLeftCnt();
    flowData.setLeftCnt(leftCnt - count);
    setContext(tableId, flowData);

    // execFlag 为 true 时才累加 currIdx
    if (execFlag) {
      updateCurrIdx(tableId, count);
    }
  }

  public static Integer getCount(Integer tableId) {
    FlowData flowData = getContext(tableId);
    Integer leftCnt = flowData.getLeftCnt();
    Integer total = flowData.getTotal();

    // For example, a total of 1000 and a leftCnt of 250 give 750.
    return total - leftCnt;
  }

  public static FlowData getContext(Integer key) {
    LOCK.lock();
    try {
      FlowData flowData = contextMap.get(key);
      contextMap.put(flowData.getTableId(), flowData);

      return flowData;
    } finally {
      LOCK.unlock();
    }
  }

  public static void setContext(Integer key, FlowData flowData) {
    LOCK.lock();
    try {
      flowData.setCacheTime(new Date());
      contextMap.put(key, flowData);
    } finally {
      LOCK.unlock();
    }
  }


  public static Long getCurrIdx(Integer tableId) {
    // Returns null for a table that initContextMap has not loaded.
    return CURR_IDX_CACHE.get(tableId);
  }

  public static void updateCurrIdx(Integer tableId, Integer currIdx) {
    // The increment is applied inside SQL, so successive calls add up in the database row rather
    // than overwriting it.
    String sql = "UPDATE SYS_DATA SET CURR_IDX = CURR_IDX + " + currIdx + " WHERE TABLE_ID = " + tableId;
    DBUtils.sysJdbcTemplate.execute(sql);
  }


  public static void clear(Integer key) {
    if (contextMap.containsKey(key)) {
      contextMap.remove(key);
    }
  }

}
