/*
 * Batches CheckData items and writes their content to files on a background thread. put(CheckData)
 * adds to QUEUE_CACHE, and each time the buffer reaches 2000 items a copy of it is moved onto the
 * queue. clear flushes whatever remains, and put(List) enqueues a ready batch directly. The static
 * block starts exec once, at class initialisation. Its single worker polls the queue in an endless
 * loop and passes each batch's content strings to FileEngine.write.
 */
package com.privetro.core.queue;

import com.google.common.collect.Lists;
import com.privetro.core.domain.CheckData;
import com.privetro.core.domain.FlowData;
import com.privetro.core.queue.domain.QueueCache;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.FileEngine;
import com.privetro.utils.ToolUtils;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 校验数据队列
 */
public class CheckDataQueue {

    /** 日志工具 */
    private static final Logger LOGGER = LoggerFactory.getLogger(CheckDataQueue.class);

    /** 队列名称 */
    private static final String queueName = "校验数据";

    /** 最大数量 */
    private static final int maxNum = 2000;

    private static final boolean flag = true;

    /** 线程池 */
    private static final ExecutorService EXECUTOR_SERVICE = ToolUtils.newFixedThreadPool(1);

    /** 消息队列 */
    private static final Queue<List<CheckData>> queue = new LinkedBlockingQueue<>();

    /** 待处理数据 */
    private static final QueueCache<CheckData> QUEUE_CACHE = new QueueCache<>();

    static {
        exec();
    }

    /**
     * 存入消息队列
     * @param dataList 消息主体对象
     */
    public static void put(List<CheckData> dataList) {
        queue.offer(dataList);
    }

    /**
     * 数据存入缓存
     * @param checkData 消息主体对象
     */
    public static void put(CheckData checkData) {
        QUEUE_CACHE.addData(checkData);

        // The buffer is emptied on each flush, so the size starts again from 0 and a flush happens
        // at every 2000th item.
        if (QUEUE_CACHE.size() > 0 && QUEUE_CACHE.size() % maxNum == 0) {
            push();
        }

    }

    /** 数据清空 */
    public static void clear() {
        // Items below the 2000 threshold stay buffered until clear is called.
        if (QUEUE_CACHE.size() > 0) {
            push();
        }
    }

    /** 数据压入队列 */
    private static void push() {
        // A copy is enqueued before the buffer is cleared, so clearing does not empty the batch
        // handed to the worker.
        List<CheckData> dataList = Lists.newArrayList(QUEUE_CACHE.getData());

        QUEUE_CACHE.clear();
        queue.offer(dataList);
    }

    /** 监听队列 */
    private static void exec() {
        EXECUTOR_SERVICE.execute(() -> {
            while (true) {
                // poll returns null at once when the queue is empty. Null and empty batches are
                // skipped by the isNotEmpty check.
                List<CheckData> dataList = queue.poll();

                try {
                    if (CollectionUtils.isNotEmpty(dataList)) {
                        long startTime = System.currentTimeMillis();

                        // The whole batch is written under the table id of its first item.
                        int tableId = dataList.iterator().next().getTableId();
                        FlowData flowData = ContextUtils.getContext(tableId);
                        int total = flowData.getTotal();

                        List<String> tempList = Lists.newArrayListWithCapacity(dataList.size());

                        dataList.forEach(checkData -> tempList.add(checkData.getContent()));

                        FileEngine.write(tableId, tempList, total);

                        LOGGER.info("存储耗时：" + (System.currentTimeMillis() - startTime));
                    }
                } catch (Exception e) {
                    // A failing batch is logged and dropped, and the loop continues with the next
                    // one.
                    LOGGER.error(queueName + "队列处理错误", e);
                }

            }
        });
    }

}
