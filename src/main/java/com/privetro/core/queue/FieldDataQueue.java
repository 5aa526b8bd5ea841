/*
 * Batches generated FieldData rows and inserts them into the table's database as SQL on a
 * background thread. put buffers each row and, at every 800 buffered rows, moves a copy of the
 * buffer onto the queue. clear flushes the remainder. The worker started by the static block polls
 * the queue and looks up the FlowData of the batch's first row to get its JdbcTemplate and table
 * name. It splits the batch with SplitUtils and builds SQL through CommonFactory.buildSql, then
 * executes each statement. Each chunk's size and success are reported to ContextUtils.setCount.
 */
package com.privetro.core.queue;

import com.google.common.collect.Lists;
import com.privetro.core.domain.FieldData;
import com.privetro.core.domain.FlowData;
import com.privetro.core.factory.base.CommonFactory;
import com.privetro.core.queue.domain.QueueCache;
import com.privetro.core.utils.ContextUtils;
import com.privetro.core.utils.LogUtils;
import com.privetro.utils.SplitUtils;
import com.privetro.utils.ToolUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SQL数据队列
 */
public class FieldDataQueue {

    /** 日志工具 */
    private static final Logger LOGGER = LoggerFactory.getLogger(FieldDataQueue.class);

    /** 队列名称 */
    private static final String queueName = "SQL数据";

    /** 最大数量 */
    private static final int maxNum = 800;

    private static final boolean flag = true;

    /** 线程池 */
    private static final ExecutorService EXECUTOR_SERVICE = ToolUtils.newFixedThreadPool(1);

    /** SQL处理线程池 */
    private static final ExecutorService SQL_EXEC_SERVICE = ToolUtils.newFixedThreadPool(8);

    /** 消息队列 */
    private static final Queue<List<FieldData>> queue = new LinkedBlockingQueue<>();

    /** 待处理数据 */
    private static final QueueCache<FieldData> QUEUE_CACHE = new QueueCache<>();

    static {
        exec();
    }

    /**
     * 数据存入缓存
     * @param fieldData 消息主体对象
     */
    public static void put(FieldData fieldData) {
        QUEUE_CACHE.addData(fieldData);

        // The buffer is cleared after each flush, so a batch is queued at every 800th row.
        if (QUEUE_CACHE.size() > 0 && QUEUE_CACHE.size() % maxNum == 0) {
            List<FieldData> dataList = Lists.newArrayList(QUEUE_CACHE.getData());

            QUEUE_CACHE.clear();

            queue.offer(dataList);
        }

    }

    /** 数据清空 */
    public static void clear() {
        if (QUEUE_CACHE.size() > 0) {
            // Rows left below the 800 threshold reach the database only after clear is called.
            List<FieldData> dataList = Lists.newArrayList(QUEUE_CACHE.getData());

            QUEUE_CACHE.clear();

            queue.offer(dataList);
        }
    }

    /** 监听队列 */
    private static void exec() {
        EXECUTOR_SERVICE.execute(() -> {
            while (true) {
                // poll does not block. A null result on an empty queue is skipped by the
                // isNotEmpty check.
                List<FieldData> dataList = queue.poll();

                try {
                    if (CollectionUtils.isNotEmpty(dataList)) {
                        long startTimeStamp = System.currentTimeMillis();

                        // The first row's table id selects the connection and table name for the
                        // whole batch.
                        FieldData fieldData = dataList.get(0);
                        int tableId = fieldData.getTableId();
                        FlowData flowData = ContextUtils.getContext(tableId);
                        JdbcTemplate jdbcTemplate = flowData.getJdbcTemplate();

                        String tableName = flowData.getTableName();

                        // SplitUtils breaks the batch using size 200, and each resulting list is
                        // built, executed and counted as one unit.
                        List<List<FieldData>> splitList = SplitUtils.split(dataList, 200);

                        for (List<FieldData> fieldDataList : splitList) {
                            // Tracks success per chunk, so one failed chunk does not mark the
                            // others as failed.
                            boolean execFlag = true;

                            List<String> sqlList = CommonFactory.buildSql(fieldDataList);

                            for (String sql : sqlList) {
                                try {
                                    jdbcTemplate.execute(sql);
                                } catch (Exception e) {
                                    // A failing statement is logged and marks the chunk as failed,
                                    // but the remaining statements of the chunk still run.
                                    LOGGER.error("SQL执行错误", e);

                                    execFlag = false;
                                }
                            }

                            // The chunk's size is reported together with execFlag even when a
                            // statement failed. The logged total is read back from ContextUtils
                            // afterwards.
                            ContextUtils.setCount(tableId, fieldDataList.size(), execFlag);
                            int currCount = ContextUtils.getCount(tableId);
                            LOGGER.info("表：" + tableName + "，生成数据：" + currCount);
                        }

                        LogUtils.info(LOGGER, dataList.size() + "条数据存储完毕", startTimeStamp, 2000);
                    }
                } catch (Exception e) {
                    // An error outside statement execution, such as a failed context lookup, drops
                    // the whole batch, and the loop continues.
                    LOGGER.error(queueName + "队列处理错误", e);
                }
            }
        });
    }

}
