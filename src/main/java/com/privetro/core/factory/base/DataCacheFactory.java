/*
 * Generates one row of values per call from a per-table cache kept in
 * ContextUtils.FIELD_CACHE_DATA, and refills that cache in batches on a background thread. values
 * first runs loadCacheData. That method creates the table's FieldCacheData if it is missing. It
 * also starts loadSecCacheData on a single-thread executor when no load is running, the secondary
 * list is empty and fewer than countPerDay rows have been counted. The loader splits the column
 * configs into independent and dependent ones, generates up to CACHE_DATA_LIMIT rows through
 * Distributor.value and stores them as secondary data with setCacheData. values then reads one row
 * map through getCacheData and copies the cached columns and unique-key values out of it. The
 * static isLoading and suspending flags coordinate the calling threads with the loader thread.
 */
package com.privetro.core.factory.base;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.core.common.Distributor;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FieldCacheData;
import com.privetro.core.domain.FieldData;
import com.privetro.core.domain.FlowData;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.ToolUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据缓存管理工厂
 */
public class DataCacheFactory extends CommonFactory {

    /** 日志对象 */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataCacheFactory.class);

    /** 次级缓存加载标识 */
    private static volatile boolean isLoading = false;

    /** 数据提交标识 */
    private static volatile boolean suspending = false;

    /** 线程池 */
    private static final ExecutorService EXECUTOR_SERVICE = ToolUtils.newFixedThreadPool(1);

    /**
     * 生成每行数据
     * @param flowData 环境对象
     * @return 行信息
     */
    public static FieldData values(FlowData flowData) {
        // The result's check data and relate data are set only when there is something to put in
        // them, so either may stay unset.
        FieldData r = new FieldData();

        List<ColumnConfig> configs = flowData.getColumnConfigs();
        String tableName = flowData.getTableName();
        List<String> uniqueFields = flowData.getUniqueFields();

        // 初始化缓存数据
        loadCacheData(flowData);

        // Blocks while another thread holds the suspending flag, then returns the row map that
        // FieldCacheData currently hands out.
        Map<String, Object> dataMap = getCacheData(tableName);

        // An empty map is only logged. Processing goes on, so every column reads as null below.
        if (dataMap.isEmpty()) {
            LOGGER.info("call police !!!");
        }

        //关系对象数据
        Map<String, Object> relateDataMap = Maps.newHashMapWithExpectedSize(configs.size());
        List<String> uniqueValList = Lists.newArrayListWithCapacity(uniqueFields.size());

        // The same dataMap is set on the result at each pass, so the result carries the whole
        // cached row. With no configs at all, setData is never called.
        for (ColumnConfig config : configs) {
            String colName = config.getColName();

            Object tempObj = dataMap.get(colName);

            //取值
            if (config.getCache() == 1) {
                // Only columns with cache == 1 go into the relate data, and a null value is still
                // stored under its name.
                relateDataMap.put(colName, tempObj);
            }

            //唯一标识
            if (uniqueFields.indexOf(colName) > -1) {
                // Values are collected in config order, not uniqueFields order. With uniqueFields
                // [b, a], configs [a, b], a=1 and b=2, the check data is "1-2". A missing value
                // becomes the text "null".
                uniqueValList.add(String.valueOf(tempObj));
            }

            r.setData(dataMap);
        }

        if (uniqueValList.size() > 0) {
            r.setCheckData(Joiner.on("-").join(uniqueValList));
        }

        //相关数据
        if (!relateDataMap.isEmpty()) {
            // With no cache == 1 columns, relate data stays unset rather than empty.
            r.setRelateData(relateDataMap);
        }

        return r;
    }

    /**
     * 初始化缓存数据
     * @param flowData 环境对象
     */
    private static void loadCacheData(FlowData flowData) {
        String tableName = flowData.getTableName();

        FieldCacheData fieldCacheData;

        // The first call for a table registers an empty FieldCacheData under its name, so later
        // lookups by tableName find it.
        if (ContextUtils.FIELD_CACHE_DATA.containsKey(tableName)) {
            fieldCacheData = ContextUtils.FIELD_CACHE_DATA.get(tableName);
        } else {
            fieldCacheData = new FieldCacheData();
            ContextUtils.FIELD_CACHE_DATA.put(tableName, fieldCacheData);
        }

        List<Map<String, Object>> secData = fieldCacheData.getSecData();
        Date currDate = flowData.getCurrDate();
        // The date is refreshed from flowData on every call, before any load is decided.
        fieldCacheData.setCurrDate(currDate);

        int currCount = fieldCacheData.getCurrCount();
        int countPerDay = flowData.getCountPerDay();

        // Starts a load only when none is running, the secondary list is exhausted and the daily
        // target has not been reached. Once currCount reaches countPerDay, no further batches are
        // requested.
        if (!isLoading && secData.isEmpty() && currCount < countPerDay) {
            loadSecCacheData(flowData, fieldCacheData);
        }

        // While a load is running and the primary data list is empty, the caller polls once a
        // second. It re-reads the entry from the shared map on each pass.
        while (isLoading && ContextUtils.FIELD_CACHE_DATA.get(tableName).getData().isEmpty()) {
            LOGGER.info("次级缓存数据加载中！");
            ToolUtils.sleep(1000);
        }

    }

    /**
     * 次级缓存数据加载
     * @param flowData 环境数据
     * @param fieldCacheData 缓存数据
     */
    private static void loadSecCacheData(FlowData flowData, FieldCacheData fieldCacheData) {
        // The flag is set on the calling thread before the task is submitted, so callers arriving
        // before the task starts do not submit a second load.
        isLoading = true;

        EXECUTOR_SERVICE.execute(() -> {
            long startTimeStamp = System.currentTimeMillis();

            try {
                String tableName = flowData.getTableName();
                // currCount is read when the task runs, not when it was scheduled.
                int currCount = fieldCacheData.getCurrCount();
                int countPerDay = flowData.getCountPerDay();
                Date currDate = flowData.getCurrDate();
                List<ColumnConfig> configs = flowData.getColumnConfigs();

                Map<String, List<ColumnConfig>> dealConfigs = divideConfig(configs);

                List<ColumnConfig> dependList = dealConfigs.get("depend");
                List<ColumnConfig> indepList = dealConfigs.get("indep");

                List<Map<String, Object>> dataList = loadFieldData(dependList, indepList, currDate, currCount, countPerDay);

                setCacheData(tableName, dataList);
            } catch (Exception e) {
                LOGGER.error("SQL数据缓存失败，", e);
            } finally {
                // The flag is cleared even when generation or storing failed, so a later call can
                // start a new load.
                isLoading = false;
            }

            LOGGER.info("次级缓存加载完毕，耗时：" + (System.currentTimeMillis() - startTimeStamp) + "ms");
        });
    }

    /**
     * 将配置对象拆分成依赖和独立两个部分
     * @param configs 配置对象
     * @return 拆分结果
     */
    private static Map<String, List<ColumnConfig>> divideConfig(List<ColumnConfig> configs) {
        // Configs with a blank dataType land in neither list and get no generated value. A config
        // counts as dependent when its type is in DEPEND_TYPE_VALUES or its after value is
        // non-blank.
        Map<String, List<ColumnConfig>> r = Maps.newHashMapWithExpectedSize(2);
        List<ColumnConfig> indepList = Lists.newArrayListWithExpectedSize(configs.size());
        List<ColumnConfig> dependList = Lists.newArrayListWithExpectedSize(configs.size());

        for (ColumnConfig config : configs) {
            String dataType = config.getDataType();

            if (StringUtils.isNotBlank(dataType)) {
                if (DEPEND_TYPE_VALUES.contains(dataType) || StringUtils.isNotBlank(config.getAfter())) {
                    dependList.add(config);
                    continue;
                }

                indepList.add(config);
            }
        }

        r.put("depend", dependList);
        r.put("indep", indepList);

        return r;
    }

    /**
     * 加载数据
     * @param dependList    相关依赖字段
     * @param indepList     独立字段
     * @param currDate      当前日期
     * @param currCount     当前数据量
     * @param countPerDay   共需生成数据量
     * @return 处理后的数据
     */
    private static List<Map<String, Object>> loadFieldData(List<ColumnConfig> dependList, List<ColumnConfig> indepList, Date currDate, int currCount, int countPerDay) {
        List<Map<String, Object>> r = Lists.newArrayListWithExpectedSize(1);

        int startIdx = currCount;
        // endIdx is the smaller of currCount + CACHE_DATA_LIMIT and countPerDay. For example,
        // currCount 900, limit 200 and countPerDay 1000 produce rows 900 to 999, which is 100
        // rows. If currCount is already at or past countPerDay, the list comes back empty.
        int endIdx = (startIdx + ContextUtils.CACHE_DATA_LIMIT > countPerDay) ? countPerDay : startIdx + ContextUtils.CACHE_DATA_LIMIT;

        for (; startIdx < endIdx; startIdx++) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(indepList.size() + dependList.size());

            // Independent columns are filled first, so dependent columns can read them from the
            // row map handed over as currRowMap.
            for (ColumnConfig config : indepList) {
                // The index is 1-based: startIdx 900 gives index 901. setCurrCnt receives the
                // daily total, not the running count. The config objects are shared, so they are
                // mutated for every row.
                config.setIndex(startIdx + 1);
                config.setCurrDate(currDate);
                config.setCurrCnt(countPerDay);
                tempMap.put(config.getColName(), Distributor.value(config));
            }

            // A fresh relate map is made for each row. After each dependent value it is re-read
            // from the config, so the next config receives whatever the previous one left in it.
            Map<Integer, Object> relateMap = Maps.newHashMapWithExpectedSize(1);
            for (ColumnConfig config : dependList) {
                config.setIndex(startIdx + 1);
                config.setCurrDate(currDate);
                config.setCurrCnt(countPerDay);
                config.setRelateMap(relateMap);
                config.setCurrRowMap(tempMap);
                tempMap.put(config.getColName(), Distributor.value(config));
                relateMap = config.getRelateMap();
            }

            r.add(tempMap);
        }

        return r;
    }

    /**
     * 缓存数据提交
     * @param tableName 表名
     * @param secData 次级缓存数据
     */
    private static synchronized void setCacheData(String tableName, List<Map<String, Object>> secData) {
        // Waits until no other getCacheData or setCacheData holds the suspending flag, then holds
        // it while the secondary list is replaced.
        while (suspending) {
            LOGGER.info("缓存数据处理中！");
            ToolUtils.sleep(1000);
        }

        suspending = true;

        FieldCacheData fieldCacheData = ContextUtils.FIELD_CACHE_DATA.get(tableName);
        // The new batch replaces the secondary list as a whole instead of being appended to it.
        fieldCacheData.setSecData(secData);

        ContextUtils.FIELD_CACHE_DATA.put(tableName, fieldCacheData);

        suspending = false;
    }

    /**
     * 缓存数据获取
     * @param tableName 表名
     * @return 缓存数据
     */
    private static synchronized Map<String, Object> getCacheData(String tableName) {
        while (suspending) {
            LOGGER.info("缓存数据处理中！");
            ToolUtils.sleep(1000);
        }

        suspending = true;

        FieldCacheData fieldCacheData = ContextUtils.FIELD_CACHE_DATA.get(tableName);

        List<Map<String, Object>> firDataList = fieldCacheData.getData();

        // When the primary list is empty, FieldCacheData.setCacheData() is called before the row
        // is read.
        if (firDataList.isEmpty()) {
            fieldCacheData.setCacheData();
        }

        Map<String, Object> dataMap = fieldCacheData.getCacheData();

        ContextUtils.FIELD_CACHE_DATA.put(tableName, fieldCacheData);
        // The flag is released before returning, so the next waiting caller can proceed.
        suspending = false;

        return dataMap;
    }

}
