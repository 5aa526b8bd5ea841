/*
 * Generates Date values and date strings for table columns, either spread evenly between a
 * column's min and max times or, for create times, following a per-minute schedule built for each
 * table and date. When createTime sees a new table name or date, timeData splits the row count
 * across time ranges, corrects the total, and has pooled TimeStampTask jobs turn each range into
 * per-minute counts, which are merged into the static minuteList and cntList. rndTimeStamp then
 * walks those lists with listIdx, handing out one timestamp per call. laterTime and updateTime
 * read an earlier field of the current row map, so that field must already be filled.
 */
package com.privetro.core.factory;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FlowData;
import com.privetro.core.factory.base.CommonFactory;
import com.privetro.core.task.TimeStampTask;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.SplitUtils;
import com.privetro.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于生成时间类型数据
 * 
 */
public class TimeFactory extends CommonFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(TimeFactory.class);
	
	/**
	 * Shared pool on which timeStampData runs one TimeStampTask per time range.
	 */
	private static final ExecutorService TIME_TASK_EXECUTOR = ToolUtils.newFixedThreadPool(10);
	
	/**
	 * minuteList and cntList are parallel: index i in both refers to the same minute, and
	 * loadTimeData replaces both together.
	 */
	private volatile static List<Long> minuteList = Lists.newArrayListWithCapacity(1);	//每分钟时间戳数据
    
	private volatile static List<Integer> secondList = Lists.newArrayListWithCapacity(1);	//当前分钟内的毫秒偏移数据
	
	protected volatile static List<Integer> cntList = Lists.newArrayListWithCapacity(1);//每分钟插入数量
    
    /**
     * Cursor into minuteList and cntList for the minute now handing out timestamps; rndTimeStamp
     * advances it and sets it back to 0 once the last minute is empty.
     */
    private  volatile static int listIdx = 0;
    
    
    public static Date createTime(ColumnConfig columnConfig) {
        Date currDate = columnConfig.getCurrDate();
        int tableId = columnConfig.getTableId();
        FlowData flowData = ContextUtils.getContext(tableId);
        String tableName = flowData.getTableName();
        // The schedule is rebuilt only when the table or date differs from the values stored in
        // ContextUtils, so consecutive rows of one table and date draw from the same schedule.
        if (!tableName.equals(ContextUtils.currTableName) || !currDate.equals(ContextUtils.currDate)) {
            ContextUtils.currTableName = tableName;
            ContextUtils.currDate = currDate;
            timeData(columnConfig);
        }
        return rndTimeStamp();
    }

	/**
	 * 随机生成某一时间点 
	 */
	public static Date rndTime(ColumnConfig columnConfig){		
		String minTime = columnConfig.getMinTime();
		String maxTime = columnConfig.getMaxTime();
		
		long minTimeStamp = MyDateUtils.parseDate(minTime).getTime();
		long maxTimeStamp = MyDateUtils.parseDate(maxTime).getTime();
		
		// RandomUtils.nextLong returns a value in [min, max), so maxTime itself is never produced,
		// and it throws if max is below min.
		long rndTimeStamp = RandomUtils.nextLong(minTimeStamp, maxTimeStamp);
		return new Date(rndTimeStamp);
	}
	
	 public static String birthTime(ColumnConfig columnConfig) { 
		Date date = rndTime(columnConfig);
		String timeStr = MyDateUtils.formatDate(date);
		// Keeps the first ten characters and drops dashes; a formatted value starting 1990-05-17
		// yields 19900517.
		return timeStr.substring(0, 10).replace("-", ""); 
	}
	
    public static Date registTime(ColumnConfig columnConfig) {
        return rndTime(columnConfig);
    }
    
    public static Date expireTime(ColumnConfig columnConfig) {
        return rndTime(columnConfig);
    }
    
    public static Date laterTime(ColumnConfig columnConfig) {
        String afterField = columnConfig.getAfter();
        Map<String, Object>  currRowMap = columnConfig.getCurrRowMap();
        // The after field must already hold a Date in the current row, or the cast or getTime
        // fails.
        Date compValue = (Date) currRowMap.get(afterField);
        long compTimeStamp = compValue.getTime();
        
        //未指定范围时，生成的时间在当前时间点以前
        long maxTimeStamp;
        String maxTime = columnConfig.getMaxTime();
        if (null != maxTime) {
            maxTimeStamp = ToolUtils.time2Stamp(maxTime);
        } else {
            maxTimeStamp = System.currentTimeMillis();    
        }
        
        // The result lies in [compTimeStamp, maxTimeStamp).
        long randTimeStamp = RandomUtils.nextLong(compTimeStamp, maxTimeStamp);
        return new Date(randTimeStamp);
    }
    
    //update_time有50%的概率与create_time相同
	public static Date updateTime(ColumnConfig columnConfig) {
	    int tableId = columnConfig.getTableId();
	    FlowData flowData = ContextUtils.getContext(tableId);
    	String creField = flowData.getCreField();
		
	    Map<String, Object>  currRowMap = columnConfig.getCurrRowMap();
		Date createTime = (Date) currRowMap.get(creField);
		long creTimeStamp = createTime.getTime();
		
		//未指定最大时间时：create_time早于当前时间则以当前时间为上限，否则以create_time为上限
		long maxTimeStamp;
		String maxTime = columnConfig.getMaxTime();
		if (null == maxTime) {
			// Round-trips the current time through MyDateUtils format and parse to get the
			// comparison point.
			Date currDate = MyDateUtils.parseDate(MyDateUtils.formatDate(new Date()));
			Date createDate = new Date(creTimeStamp);
			if (createDate.before(currDate)) {
				maxTimeStamp = System.currentTimeMillis();
			} else {
				// With create time at or after that point the range collapses to one value, so
				// both branches below return the create time.
				maxTimeStamp = creTimeStamp;
			}
		} else {
			maxTimeStamp = ToolUtils.time2Stamp(maxTime);
		}
		
		// nextInt(0, 100) yields 0 to 99, so the values 0 to 49 give the even split.
		int rndNum = RandomUtils.nextInt(0, 100);
		Date r = null;
	    if (rndNum < 50) {
	        r = new Date(creTimeStamp);
	    } else {
	        r = new Date(RandomUtils.nextLong(creTimeStamp, maxTimeStamp));
	    }
		    
		return r;
	}
    
	
	private static void timeData(ColumnConfig columnConfig) {
	    Date currDate = columnConfig.getCurrDate();
        Integer currCount = columnConfig.getCurrCnt();
		List<Double> timeInterval = timeInterval();
    	List<Double> timeRange = timeRange();
    	// timeInterval holds each range's length in hours and timeRange its share of rows; both
    	// are indexed by range.
    	int rangeSize = timeInterval.size();
    	
    	List<Integer> timeCntList = Lists.newArrayListWithCapacity(rangeSize);		//每个时段插入量
        List<Long> timeStampList = Lists.newArrayListWithCapacity(rangeSize);		//每个时段时长（毫秒）
        
        //初始化时间戳数据
        initData(currCount, timeInterval, timeRange, timeCntList, timeStampList);
        
        //数据精确化
        accurate(currCount, rangeSize, timeCntList);
        
        //生成数据
        loadTimeData(rangeSize, currDate, timeCntList, timeStampList);
	}


    private static void initData(Integer currCount, List<Double> timeInterval, List<Double> timeRange, 
            List<Integer> timeCntList, List<Long> timeStampList) {
        int rangeSize = timeInterval.size();
        for (int i = 0; i < rangeSize; i++) {
        	// From 100 rows up, each range gets its share times the row count; smaller counts are
        	// drawn at random below instead.
        	if (currCount >= 100) {
        		timeCntList.add(ToolUtils.toInt(timeRange.get(i)*currCount));
        	} else {
        		double rndNum;
        		if (i == 0) {
        			rndNum = timeRange.get(i)*100;
        		} else {
        			// timeRange.get(i-1) was already overwritten with the running bound, so shares
        			// 0.2, 0.3, 0.5 become bounds 20, 50, 100.
        			rndNum = timeRange.get(i)*100+timeRange.get(i-1);
        		}
        		
        		timeRange.set(i, rndNum);
        		timeCntList.add(0);
        	}
        	
        	// Interval hours become milliseconds, e.g. 1.5 hours gives 5,400,000.
        	timeStampList.add((long) (timeInterval.get(i) * DateUtils.MILLIS_PER_HOUR));
        }
        if (currCount < 100) {
        	boolean[] checkArr = new boolean[2];
        	for (int j = 0; j < currCount; j++) {
        		// Each row draws 1 to 99 and lands in the range whose bound interval holds it;
        		// with bounds 20, 50, 100 a draw of 35 counts for range 1.
        		int randNum = RandomUtils.nextInt(1, 100);
        		for (int k = 0; k < rangeSize; k++) {
        			checkArr[0] = k == 0 && randNum < timeRange.get(0);
        			checkArr[1] = k > 0 && randNum >= timeRange.get(k-1) && randNum < timeRange.get(k);
        			if (checkArr[0] || checkArr[1]) {
        				timeCntList.set(k, timeCntList.get(k)+1);
        			}
        		}
        	}
        }
    }


    private static void accurate(Integer currCount, Integer rangeSize, List<Integer> timeCntList) {
        int total = 0;
        for (int i = 0; i < rangeSize; i++) {
        	total = total + timeCntList.get(i);
        }
        
        // Per-range counts may not sum to currCount after conversion or random drawing; the
        // shortfall or excess is split with SplitUtils.groupAvg and added or subtracted per range.
        if (total < currCount) {
            int[] avgCntArr = SplitUtils.groupAvg(currCount-total, rangeSize);
            for (int i = 0; i < avgCntArr.length; i++) {
                timeCntList.set(i, timeCntList.get(i)+avgCntArr[i]);
            }
        } else if (total > currCount) {
            int[] avgCntArr = SplitUtils.groupAvg(total-currCount, rangeSize);
            for (int i = 0; i < avgCntArr.length; i++) {
                timeCntList.set(i, timeCntList.get(i)-avgCntArr[i]);
            }
        }
    }


    private static void loadTimeData(Integer rangeSize, Date currDate, List<Integer> timeCntList, List<Long> timeStampList) {
        long currTimeStamp = currDate.getTime();
        
        Map<Long, Integer> timeDataMap = timeStampData(rangeSize, timeCntList, currTimeStamp, timeStampList);
        // The map keeps insertion order, so the key and value lists stay aligned by index.
        minuteList = new ArrayList<>(timeDataMap.keySet());
        cntList = new ArrayList<>(timeDataMap.values());
		secondList = Lists.newArrayListWithExpectedSize(1);
		listIdx = 0;
    }
	

	private static Date rndTimeStamp() {
		//获取当前分钟剩余数量
		int currCnt = cntList.get(listIdx);
        
        // An emptied minute moves the cursor one step and clears the offsets so they are redrawn
        // for the new minute's count.
        if (currCnt == 0) {
            listIdx++;
            currCnt = cntList.get(listIdx);
            secondList = Lists.newArrayListWithCapacity(1);
        }
        
        if (secondList.isEmpty()) {
        	// Offsets are drawn once per minute, one per remaining row, as milliseconds within
        	// that minute, then sorted ascending.
        	for (int i = 0; i < currCnt; i++) {
                int rndSecondTime = RandomUtils.nextInt(0, 60000);
                secondList.add(rndSecondTime);
            }
            Collections.sort(secondList);
        } 
        
        // The remaining count doubles as the index, so offsets are used from the largest down as
        // the count falls.
        long rndTimeStamp = minuteList.get(listIdx) + secondList.get(currCnt-1);
        cntList.set(listIdx, currCnt-1);
        
        // Once the last minute is used up, every list is emptied and the cursor reset.
        if (listIdx+1 == cntList.size() && cntList.get(listIdx) == 0) {
			minuteList = Lists.newArrayListWithCapacity(1);
			secondList = Lists.newArrayListWithCapacity(1);
			cntList = Lists.newArrayListWithCapacity(1);
			listIdx = 0;
        } 
        
		return new Date(rndTimeStamp);
	}


	private static LinkedHashMap<Long, Integer> timeStampData(Integer rangeSize, List<Integer> timeCountList, Long currTimeStamp, List<Long> timeStampList) {
	    LinkedHashMap<Long, Integer> r = Maps.newLinkedHashMapWithExpectedSize(200);
	    
	    List<TimeStampTask> tasklist = Lists.newArrayListWithCapacity(rangeSize);
		// Each task starts where the previous range ended; from a start of T, intervals of 2 and 3
		// hours give starts T and T plus 7,200,000 ms.
		Long timeStamp = currTimeStamp;
		for (int i = 0; i < rangeSize; i++) {
			tasklist.add(new TimeStampTask(timeCountList.get(i), timeStamp, timeStampList.get(i)));
			timeStamp = timeStamp + timeStampList.get(i);
		}
		
		Map<Long, LinkedHashMap<Long, Integer>> dataMap = Maps.newHashMapWithExpectedSize(rangeSize);
		try {
			// invokeAll blocks until every task is done, and the futures come back in task order.
			List<Future<LinkedHashMap<Long, Integer>>> execList = TIME_TASK_EXECUTOR.invokeAll(tasklist);
			for (Future<LinkedHashMap<Long, Integer>> future : execList) {
				LinkedHashMap<Long, Integer> tempMap = future.get();
				// A range that drew no rows adds nothing.
				if (tempMap.isEmpty()) {
					continue;
				}
				// The first minute of a task's map keys that range, so sorting these keys below
				// restores range order.
				Long timestamp = tempMap.keySet().iterator().next();
				dataMap.put(timestamp, tempMap);
			}
 		} catch (Exception e) {
 			// On failure the error is logged, and whatever was collected before it is still
 			// merged.
 			LOGGER.error("时间点生成错误", e);
 		} 
		
		List<Long> rangeList = new ArrayList<Long>(dataMap.keySet());
		Collections.sort(rangeList);
		for (Long timestamp : rangeList) {
			Map<Long, Integer> tempMap = dataMap.get(timestamp);
			for (Long minTimeStamp : tempMap.keySet()) {
				int count = tempMap.get(minTimeStamp);
				// Ranges that share a boundary minute have their counts added together.
				if (r.containsKey(minTimeStamp)) {						//合并数据
					r.put(minTimeStamp, r.get(minTimeStamp)+count);
				} else {
					r.put(minTimeStamp, count);	
				}
			}
		}

		return r;
    }
    

}
