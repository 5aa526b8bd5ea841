/*
 * Draws count random timestamps in the half-open range from currTimeStamp to currTimeStamp plus
 * duration and counts how many land in each minute bucket. Each timestamp is reduced to a bucket
 * key by a format and reparse round trip through MyDateUtils and tallied in a hash map. The keys
 * are then sorted so that the returned LinkedHashMap iterates in ascending time.
 */
package com.privetro.core.task;

import com.google.common.collect.Maps;
import com.privetro.utils.MyDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStampTask implements Callable<LinkedHashMap<Long, Integer>> {

  private static final Logger LOGGER = LoggerFactory.getLogger(TimeStampTask.class);

  private Integer count;
  private Long currTimeStamp;
  private Long duration;

  public TimeStampTask(Integer count, Long currTimeStamp, Long duration) {
    this.count = count;
    this.currTimeStamp = currTimeStamp;
    this.duration = duration;
  }

  @Override
  public LinkedHashMap<Long, Integer> call() {
    Map<Long, Integer> dataMap = Maps.newHashMapWithExpectedSize(count);
    for (int i = 0; i < count; i++) {
      // The upper bound is exclusive. For example, curr 1,000,000 and duration 60,000 give values
      // from 1,000,000 to 1,059,999.
      long rndTimeStamp = RandomUtils.nextLong(currTimeStamp, (currTimeStamp + duration));
      Date tempDate = new Date(rndTimeStamp);
      // Timestamps that format to the same minute string map to the same key and therefore share
      // one counter.
      long rndMinStamp = MyDateUtils.parseMinute(MyDateUtils.formatMinute(tempDate)).getTime();
      if (dataMap.containsKey(rndMinStamp)) {
        dataMap.put(rndMinStamp, dataMap.get(rndMinStamp) + 1);
      } else {
        dataMap.put(rndMinStamp, 1);
      }
    }

    List<Long> minTimeList = new ArrayList<>(dataMap.keySet());

    Collections.sort(minTimeList);

    // Copying entries in sorted key order fixes the iteration order, and a count of zero yields an
    // empty map.
    LinkedHashMap<Long, Integer> sortedMap = Maps.newLinkedHashMapWithExpectedSize(minTimeList.size());
    for (Long time : minTimeList) {
      sortedMap.put(time, dataMap.get(time));
    }

    return sortedMap;
  }

}
