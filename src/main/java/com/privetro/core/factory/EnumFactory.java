/*
 * Picks one label from a weighted enum config such as {a:10,b:20}, where each label's chance is
 * proportional to its integer weight.
 */
package com.privetro.core.factory;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.factory.base.CommonFactory;

import java.text.DecimalFormat;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;

/**
 * <p>Title : EnumFactory</p>
 * <p>Description : 枚举数值获取</p>
 */
public class EnumFactory extends CommonFactory {

	private static final DecimalFormat DF = new DecimalFormat("#");

	public static String enumValue(ColumnConfig columnConfig) {
		String r = "";
		String enumStr = columnConfig.getEnumValues();
		// enum的配置格式应该为{value1:10,value2:20}
		enumStr = enumStr.substring(1, enumStr.length() - 1);
		List<String> enumList = Splitter.on(",").trimResults().splitToList(enumStr);
		// 用于存放标签
		List<String> valueList = Lists.newArrayListWithCapacity(enumList.size());
		// 用于存放累积枚举出现概率，用于取值
		List<Integer> probList = Lists.newArrayListWithCapacity(enumList.size());
		int total = 0;
		for (String enumConfig : enumList) {
			List<String> tempList = Splitter.on(":").trimResults().splitToList(enumConfig);
			String value = tempList.get(0);
			int prob = Integer.parseInt(tempList.get(1));
			valueList.add(value);
			// 取到累计值
			total += prob;
			probList.add(total);
		}
		// probList holds running totals: for {a:10,b:20} it is [10,30], randNum lies in 0..29, 0–9
		// selects a and 10–29 selects b. The ranges do not overlap, so at most one index matches;
		// with a total of 0 none matches and "" is returned.
		int randNum = RandomUtils.nextInt(0, total);
		boolean[] checkArr = new boolean[2];
		for (int i = 0; i < probList.size(); i++) {
			checkArr[0] = (i == 0 && randNum < probList.get(i));
			checkArr[1] = (i > 0 && randNum >= probList.get(i - 1) && randNum < probList.get(i));
			if (checkArr[0] || checkArr[1]) {
				r = valueList.get(i);
			}
		}
		return r;
	}
}
