/*
 * Supplies column values from rows of cached tables, so that several columns can share one source
 * row. cacheData first checks the config's relateMap, which maps a table id to a map of group to
 * row. If the table and group have no row yet, get removes a random row from the static cacheData
 * pool and binds it there, refilling the pool through loadData when it is empty.
 */
package com.privetro.core.factory;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.factory.base.CommonFactory;
import com.privetro.core.utils.CacheUtils;
import com.privetro.utils.ToolUtils;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Description	: 缓存表数据获取</p>
 */
public class CacheFactory extends CommonFactory {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CacheFactory.class);
	
	/**
	 * Static pool shared by all calls, mapping a cache table id to the rows not yet handed out;
	 * each draw removes one row.
	 */
	private static volatile Map<Integer, List<Map<String, Object>>> cacheData = Maps.newHashMapWithExpectedSize(100);
	
	/**
	 *<p>Description : 缓存表数据获取</p>
	 * @param columnConfig
	 * @return
	 */
	public static Object cacheData(ColumnConfig columnConfig){
		Object r = null;
		// 关联的缓存表ID
		Integer cacheTableId = columnConfig.getCacheTableId();
		// 关联的缓存表字段名称
		String cacheField = columnConfig.getCacheField();
		// 关联的缓存组号
		Integer cacheGroup = columnConfig.getCacheGroup();
		
		Map<Integer, Object> relateMap = columnConfig.getRelateMap();
		
		// 同一缓存表、同一缓存组已取过数据时，直接从 relateMap 中取值
		if(relateMap.containsKey(cacheTableId) && ((Map<?, ?>) relateMap.get(cacheTableId)).containsKey(cacheGroup)){
			Map<String, Object> relateCache = (Map<String, Object>) relateMap.get(cacheTableId);
			if(relateCache.containsKey(cacheGroup) && ((Map<?, ?>) relateCache.get(cacheGroup)).containsKey(cacheField)){
				r = ((Map<?, ?>) relateCache.get(cacheGroup)).get(cacheField);
			}
		}
		// 否则从缓存中随机获取一条数据，并绑定到 relateMap
		else{
			Map<String, Object> cacheRow = get(cacheTableId);
			// A row without the field binds nothing, so the method returns null.
			if(cacheRow.containsKey(cacheField)){
				r = cacheRow.get(cacheField);
				// 记住本组取到的数据，供同组其他字段使用
				Map<Integer, Object> tempMap = Maps.newHashMapWithExpectedSize(1);
				tempMap.put(cacheGroup, cacheRow);
				// Groups already bound for this table are copied into tempMap, so binding a new
				// group keeps the rows of the other groups.
				if(relateMap.containsKey(cacheTableId)){
					tempMap.putAll((Map<? extends Integer, ? extends Object>) relateMap.get(cacheTableId));
				}
				relateMap.put(cacheTableId, tempMap);
				columnConfig.setRelateMap(relateMap);
			}
		}
		return r;
	}
	
	/**
	 *<p>Description : 缓存数据随机获取一条</p>
	 * @param cacheTableId
	 * @return
	 */
	private static Map<String, Object> get(Integer cacheTableId){
		// 从缓存中获取数据
		List<Map<String, Object>> cacheDataList ;
		if(cacheData.containsKey(cacheTableId)){
			cacheDataList = cacheData.get(cacheTableId);
		}else{
			cacheDataList = Lists.newArrayListWithCapacity(1);
		}
		// 如果是空的，则需要加载数据
		if(cacheDataList.isEmpty()){
			cacheDataList = loadData(cacheTableId);
		}
		// Still empty after loading: no row to draw, so the caller's columns get no value.
		if(cacheDataList.isEmpty()){
			return Maps.newHashMapWithExpectedSize(1);
		}
		// 从随机位置将列表轮转，然后从中获取一组数据
		int size = cacheDataList.size();
		int rndIdx = RandomUtils.nextInt(0, size) ;
		// Rotation example: four rows r0..r3 with rndIdx 1 give r1, r2, r3, r0; a second random
		// index then picks the row that is removed and returned.
		List<Map<String, Object>> leftList = cacheDataList.subList(0, rndIdx);
		List<Map<String, Object>> rightList = cacheDataList.subList(rndIdx, size);
		rightList.addAll(leftList);
		cacheDataList = rightList;
		// 随机获取一条，获取完删除，并缓存剩余数据
		rndIdx = RandomUtils.nextInt(0, size) ;
		Map<String, Object> dataMap = cacheDataList.get(rndIdx);
		cacheDataList.remove(rndIdx);
		// The shortened list is stored back, so the next call draws from the remaining rows and
		// only reloads once the list is empty.
		cacheData.put(cacheTableId, cacheDataList);
		return dataMap;
	}

	/**
	 *<p>Description : 当缓存数据不存在时，尝试加载数据</p>
	 */
	private static List<Map<String, Object>> loadData(Integer cacheTableId) {
		List<Map<String, Object>> r = Lists.newArrayListWithExpectedSize(1);
		long startTime = System.currentTimeMillis();
		int execIdx = 0;
		// Makes up to five attempts with a 2000 ms pause after each empty result, about ten
		// seconds at most; setting execIdx to 5 ends the loop on the first non-empty result, and
		// an empty list can still be returned.
		while(execIdx < 5){
			r = CacheUtils.get(cacheTableId);
			if(r.isEmpty()){
				execIdx++;
				LOGGER.info("缓存数据加载中。。。");
				ToolUtils.sleep(2000);
			}else{
				execIdx = 5;
			}
		}
		LOGGER.info("缓存数据加载完毕，耗时：" + (System.currentTimeMillis() - startTime) + "ms");
		return r;
	}
	
}
