/*
 * Buffers items in a list and remembers when it was last stamped. getData returns a copy of the
 * buffer and swaps in a fresh list, so each call drains everything added before it.
 */
package com.privetro.core.queue.domain;

import com.google.common.collect.Lists;

import java.util.List;

public class QueueCache<T> {

  private volatile long lastPutTime;

  private volatile List<T> cacheData;

  public QueueCache() {
    lastPutTime = 0;
    cacheData = Lists.newArrayListWithCapacity(1);
  }

  public long getLastPutTime() {
    return lastPutTime;
  }

  public void setLastPutTime() {
    this.lastPutTime = System.currentTimeMillis();
  }

  public List<T> getData() {
    List<T> dataList = Lists.newArrayList(cacheData);
    // Replacing the list rather than clearing it leaves the returned copy unaffected by later
    // addData calls.
    this.cacheData = Lists.newArrayListWithCapacity(1);
    return dataList;
  }

  public void addData(T t) {
    this.cacheData.add(t);
  }

  public int size() {
    return this.cacheData.size();
  }

  public void clear() {
    this.lastPutTime = 0;
    this.cacheData = Lists.newArrayListWithCapacity(1);
  }

}
