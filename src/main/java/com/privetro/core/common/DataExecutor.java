/*
 * Runs a data-generation job for a list of tables on a background worker thread. exec resets
 * shared state in ContextUtils, clears each table's cached and check data, builds one FlowData per
 * table with formatFlowData and registers it in the context. It then generates rows table by table
 * through sqlData, which walks the flow's dates one day at a time and pushes rows onto the field,
 * related-field and check queues. ContextUtils.currState is the shared control flag that every
 * loop polls: exec sets it to 1, 2 holds generation in a sleep loop, and 0 makes the loops break.
 */
package com.privetro.core.common;

import com.google.common.collect.Lists;
import com.privetro.core.domain.CheckData;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FieldData;
import com.privetro.core.domain.FlowData;
import com.privetro.core.domain.RelateFieldData;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.factory.base.DataCacheFactory;
import com.privetro.core.queue.CheckDataQueue;
import com.privetro.core.queue.FieldDataQueue;
import com.privetro.core.queue.RlvFieldDataQueue;
import com.privetro.core.utils.CacheUtils;
import com.privetro.core.utils.ContextUtils;
import com.privetro.core.utils.EtlUtils;
import com.privetro.core.utils.LogUtils;
import com.privetro.utils.FileEngine;
import com.privetro.utils.ToolUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class DataExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataExecutor.class);

    /**
     * Static, so every DataExecutor submits its job to this one pool, created with a size argument
     * of 1 through ToolUtils.
     */
    private static final ExecutorService MAIN_EXEC_SERVICE = ToolUtils.newFixedThreadPool(1);

    /**
     * Sets the order in which tables are formatted and generated, because the id list below is
     * derived from it in the same order.
     */
    private List<TableInfo> tableInfoList;

    public DataExecutor(List<TableInfo> tableInfoList) {
        this.tableInfoList = tableInfoList;
    }

    /**
     * Returns as soon as the job is handed to the pool; the catch covers only the submission,
     * since the lambda body runs later on the worker thread.
     */
    public void exec() {
        try {
            MAIN_EXEC_SERVICE.execute(() -> {
                // 设置工作状态开工
                ContextUtils.currState = 1;
                // 清理字段配置缓存表
                ContextUtils.FIELD_CACHE_DATA.clear();
                // 获取tableId列表
                List<Integer> tableIdList = Lists.transform(tableInfoList, tableInfo -> tableInfo.getTableId());
                // 清除缓存历史数据
                LOGGER.info("开始执行历史缓存数据清除操作！");
                // Lists.transform gives a view over tableInfoList, so tableIdList keeps the list's
                // order and is reused for clearing, generating and the final poll.
                CacheUtils.clearCacheData(tableIdList);
                // 清除历史校验数据
                LOGGER.info("开始执行校验数据清除操作！");
                long startTime = System.currentTimeMillis();
                tableIdList.forEach(tableId -> FileEngine.clear(tableId));
                LOGGER.info("校验数据清除完毕，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
                // 开始生成数据
                LOGGER.info("开始执行数据生成操作！");
                // 初始化SQL消费者队列
                LOGGER.info("开始初始化SQL数据消费者队列！");
                long tempTimeStamp = System.currentTimeMillis();
                LOGGER.info("SQL数据消费者队列初始化完毕，耗时：[" + (System.currentTimeMillis() - tempTimeStamp) + "]:ms！");
                // 初始化上下文映射
                ContextUtils.initContextMap(tableInfoList);
                // 格式化表数据执行流
                for (TableInfo tableInfo : tableInfoList) {
                    // The return value is not needed here: formatFlowData registers each FlowData
                    // with setContext, and the loop below reads it back with getContext. Every
                    // table is formatted before any rows are generated, and initContextMap runs
                    // first.
                    formatFlowData(tableInfo);
                }
                // 生成表数据
                LOGGER.info("开始生成表数据！");
                // Tables are generated one after another. ContextUtils.init runs before each
                // table, and EtlUtils.query recomputes the remaining count before sqlData runs.
                for (Integer tableId : tableIdList) {
                    // 初始化各类容器
                    ContextUtils.init();
                    FlowData flowData = ContextUtils.getContext(tableId);
                    // 首先对剩余数量进行计算更新
                    EtlUtils.query(flowData);
                    // 执行数据生成
                    sqlData(flowData);
                    // 适时停止线程
                    if (ContextUtils.currState == 0) {
                        // Reached only after sqlData has returned, so a stop ends generation at a
                        // table boundary and skips the remaining tables.
                        break;
                    }
                }
                // 判断是否终止程序
                while (ContextUtils.currState > 0) {
                    boolean flag = true;
                    for (Integer tableId : tableIdList) {
                        FlowData flowData = ContextUtils.getContext(tableId);
                        Integer leftCnt = flowData.getLeftCnt();
                        if (leftCnt > 0) {
                            flag = false;
                        }
                    }
                    if (flag) {
                        ContextUtils.currState = 0;
                    }
                }
            });
        }
        catch (Exception e) {
            LOGGER.error("任务执行错误", e);
        }
    }

    /**
     * 数据生成
     */
    private void sqlData(FlowData flowData) {
        // 获取流程数据
        int tableId = flowData.getTableId();
        // Unboxed on every pass of the row loop below. A value of 0 produces the date loop but no
        // rows.
        Integer countPerDay = flowData.getCountPerDay();
        Date startDate = flowData.getStartDate();
        Date endDate = flowData.getEndDate();
        String projName = flowData.getProjName();
        String tableName = flowData.getTableName();
        List<String> pkFieldList = flowData.getPkFields();

        // Only a warning is logged; generation goes ahead with several key columns.
        if (pkFieldList.size() > 1) {
            LOGGER.info("项目：" + projName + " 表：" + tableName + " 包含多个主键，生成数据由于需要进行重复性校验，校验操作可能导致一定量的数据丢失！");
        }

        // 解析数据生成逻辑
        while (!startDate.after(endDate)) {
            setDate(flowData, startDate, endDate);
            for (int i = 0; i < countPerDay; i++) {
                long startTimeStamp = System.currentTimeMillis();
                // Builds one row from the flow's column setup. The tableId is stamped on it next
                // so that queue consumers can tell which table it belongs to.
                FieldData fieldData = DataCacheFactory.values(flowData);
                LogUtils.info(LOGGER, "生产数据", startTimeStamp, 1);
                fieldData.setTableId(tableId);
                // 延时控制逻辑
                delayControl(flowData, fieldData);
                // 指标关联逻辑
                Map<String, Object> cacheData = fieldData.getRelateData();
                // The RelateFieldData is built from fieldData before clearCache runs, so it is
                // created while the relate data is still present.
                if (MapUtils.isNotEmpty(cacheData)) {
                    RelateFieldData relateFieldData = new RelateFieldData(fieldData);
                    RlvFieldDataQueue.put(relateFieldData);
                    // 清理缓存数据
                    fieldData.clearCache();
                }
                // 将结果存放进入队列中
                FieldDataQueue.put(fieldData);
                // 存入校验数据
                String checkData = fieldData.getCheckData();
                // Blank check strings are not queued, so only rows with check data reach
                // CheckDataQueue.
                if (StringUtils.isNotBlank(checkData)) {
                    CheckDataQueue.put(new CheckData(tableId, checkData));
                }
                // 适时停止线程
                if (ContextUtils.currState == 0) {
                    // Leaves only the per-day loop. The row built in this pass has already been
                    // queued, and the queue clears and date advance below still run before the
                    // check under them ends the date loop.
                    break;
                }
                // 适时暂停线程
                while (ContextUtils.currState == 2) {
                    LOGGER.info("任务暂停中。。。。。。");
                    // Polls once a second and generates no further rows while the state stays 2.
                    ToolUtils.sleep(1000L);
                }
            }
            // 清理校验数据队列
            CheckDataQueue.clear();
            // 清理关联数据队列
            RlvFieldDataQueue.clear();
            // 清理SQL数据队列
            FieldDataQueue.clear();
            // 日期+1
            startDate = DateUtils.addDays(startDate, 1);
            // 适时停止线程
            if (ContextUtils.currState == 0) {
                // Ends the date loop. exec then sees state 0 and stops going through tables.
                break;
            }
        }
    }

    /**
     * 生产及消费数据结构
     */
    private FlowData formatFlowData(TableInfo tableInfo) {
        // One FlowData per table, stored in the context under the table id for exec and sqlData.
        FlowData flowData = new FlowData();
        // SQL生成预处理
        flowData.setProjName(tableInfo.getProjName());
        flowData.setTableInfo(tableInfo);
        // SQL数据预处理
        JdbcTemplate jdbcTemplate = tableInfo.getJdbcTemplate();
        flowData.setJdbcTemplate(jdbcTemplate);
        List<ColumnConfig> configList = tableInfo.getConfigList();
        flowData.setColumnConfigs(configList);

        List<String> pkFieldList = Lists.newArrayListWithExpectedSize(1);
        List<ColumnConfig> uniqueConfigList = Lists.newArrayListWithExpectedSize(10);
        List<String> uniqueFieldList = Lists.newArrayListWithExpectedSize(10);

        // 获取其他配置信息及字段顺序
        for (ColumnConfig colConfig : configList) {
            String colName = colConfig.getColName();
            String dataType = colConfig.getDataType();
            // Only the value 1 counts as set for isPk and unique; any other value leaves the
            // column out of both lists.
            int isPk = colConfig.getIsPk();
            int unique = colConfig.getUnique();
            if (isPk == 1) {
                pkFieldList.add(colName);
            }
            if (unique == 1) {
                uniqueConfigList.add(colConfig);
                // The match is case-insensitive here, and it only records that a unique column has
                // the cacheData type.
                if ("cacheData".equalsIgnoreCase(dataType)) {
                    uniqueFieldList.add(colName);
                }
            }
            // seqNo and creTime are matched case-sensitively; if several columns match, the last
            // one in configList wins.
            if ("seqNo".equals(dataType)) {
                flowData.setSeqField(colName);
            }
            if ("creTime".equals(dataType)) {
                flowData.setCreField(colName);
            }
        }
        flowData.setPkFields(pkFieldList);
        // 唯一性校验
        if (uniqueFieldList.size() > 0) {
            // When any unique column has the cacheData type, the names of all unique columns
            // become the unique fields. For unique columns a (cacheData) and b (phone) this gives
            // [a, b]; with only b unique, setUniqueFields is not called.
            uniqueFieldList = Lists.transform(uniqueConfigList, colConfig -> colConfig.getColName());
            flowData.setUniqueFields(uniqueFieldList);
        }
        ContextUtils.setContext(tableInfo.getTableId(), flowData);
        return flowData;
    }

    /**
     * 设置当前日期与下一日期
     */
    private void setDate(FlowData flowData, Date currDate, Date endDate) {
        flowData.setCurrDate(currDate);
        Date nextDate = DateUtils.addDays(currDate, 1);
        // nextDate stays set only while the following day is still within range. On the last day,
        // where currDate equals endDate, it is null.
        if (!nextDate.after(endDate)) {
            flowData.setNextDate(nextDate);
        }
        else {
            flowData.setNextDate(null);
        }
    }

    /**
     * 延时控制，当前为空实现
     */
    private void delayControl(FlowData flowData, FieldData fieldData) {
    }

}
