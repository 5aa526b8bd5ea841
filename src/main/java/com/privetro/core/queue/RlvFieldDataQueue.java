/*
 * Collects RelateFieldData rows into batches, serialises and Snappy-compresses each batch's data
 * maps, and stores the bytes under the table id through CacheUtils.put on a background thread.
 * put(RelateFieldData) buffers rows and moves a copy of the buffer onto the queue at every 1000
 * rows. clear flushes the rest, and put(List) enqueues a batch directly. The worker started by the
 * static block polls the queue continuously. For each batch it also measures the JSON size to log
 * a compression rate.
 */
package com.privetro.core.queue;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.privetro.core.domain.RelateFieldData;
import com.privetro.core.queue.domain.QueueCache;
import com.privetro.core.utils.CacheUtils;
import com.privetro.utils.SerializeUtils;
import com.privetro.utils.ToolUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xerial.snappy.Snappy;

/**
 * 相关字段数据队列
 */
public class RlvFieldDataQueue {

    /** 日志工具 */
    private static final Logger LOGGER = LoggerFactory.getLogger(RlvFieldDataQueue.class);

    /** 队列名称 */
    private static final String queueName = "缓存数据";

    /** 最大数量 */
    private static final int maxNum = 1000;

    private static final boolean flag = true;

    /** 线程池 */
    private static final ExecutorService EXECUTOR_SERVICE = ToolUtils.newFixedThreadPool(1);

    /** 消息队列 */
    private static final Queue<List<RelateFieldData>> queue = new LinkedBlockingQueue<>();

    /** 待处理数据 */
    private static final QueueCache<RelateFieldData> QUEUE_CACHE = new QueueCache<>();

    static {
        exec();
    }

    /**
     * 数据压入消息队列
     * @param dataList 数据列表
     */
    public static void put(List<RelateFieldData> dataList) {
        queue.offer(dataList);
    }

    /**
     * 数据存入缓存
     * @param relateFieldData 消息主体对象
     */
    public static void put(RelateFieldData relateFieldData) {
        QUEUE_CACHE.addData(relateFieldData);

        // The buffer is cleared on each flush, so a batch is queued at every 1000th row.
        if (QUEUE_CACHE.size() > 0 && QUEUE_CACHE.size() % maxNum == 0) {
            push();
        }

    }

    /** 数据清空 */
    public static void clear() {
        // Rows below the 1000 threshold stay buffered until clear is called.
        if (QUEUE_CACHE.size() > 0) {
            push();
        }
    }

    /** 数据压入队列 */
    private static void push() {
        // A copy is taken before the buffer is cleared, so the queued batch keeps its rows.
        List<RelateFieldData> dataList = Lists.newArrayList(QUEUE_CACHE.getData());

        QUEUE_CACHE.clear();
        queue.offer(dataList);
    }

    /** 监听队列 */
    private static void exec() {
        EXECUTOR_SERVICE.execute(() -> {
            while (true) {
                // poll returns null when the queue is empty. Null and empty batches are skipped.
                List<RelateFieldData> dataList = queue.poll();

                if (CollectionUtils.isNotEmpty(dataList)) {
                    // The whole batch is cached under the table id of its first row.
                    int tableId = dataList.iterator().next().getTableId();

                    List<Map<String, Object>> cacheValueList = Lists.newArrayListWithCapacity(dataList.size());

                    for (RelateFieldData relateFieldData : dataList) {
                        cacheValueList.add(relateFieldData.getData());
                    }

                    // The JSON byte length serves only as the baseline for the logged rate. The
                    // stored form is the serialised, compressed list.
                    int rawSize = JSON.toJSONString(cacheValueList).getBytes().length;

                    try {
                        byte[] compressData = Snappy.compress(SerializeUtils.serialize(cacheValueList));
                        int dealSize = compressData.length;

                        // The rate is the share of bytes saved. For example, a raw size of 10000
                        // and a compressed size of 2500 give (1 - 0.25) * 100 = 75, formatted by
                        // formatAmt with "%" appended.
                        String rate = ToolUtils.formatAmt((1 - ((double) dealSize) / rawSize) * 100) + "%";

                        LOGGER.info("表关联数据【压缩】比率：" + rate);

                        CacheUtils.put(tableId, compressData);
                    } catch (IOException e) {
                        // Only IOException from serialising or compressing is caught here. The
                        // batch is then not cached and the loop continues.
                        LOGGER.error("缓存数据存储错误，", e);
                    }
                }

            }
        });
    }

}
