/*
 * Builds numeric identifiers for generated rows: account numbers from the row index, order numbers
 * from the date and a wrapping counter, card numbers, user ids, phone numbers and identity
 * numbers. orderNo and userId carry state between calls. orderNo uses the shared orderSeq counter,
 * and userId uses ExtraFactory.primaryKey when the table has no sequence column.
 */
package com.privetro.core.factory;

import com.google.common.collect.Lists;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FlowData;
import com.privetro.core.factory.base.CommonFactory;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.ToolUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Title : NumberFactory</p>
 * <p>Description : 数字类型创建</p>
 */
public class NumberFactory extends CommonFactory{
	
	/**
	 *<p>Description : 账号获取，使用当前行序号</p>
	 * @param columnConfig
	 * @return
	 */
	public static String accNo(ColumnConfig columnConfig){
		// 当前行序号，不足10位则补零
		int index = columnConfig.getIndex();
		int digit = 10;
		return ToolUtils.addZeros(index, digit);
	}
	
	/**
	 *<p>Description : 订单编号，日期前8位加8位循环递增序号</p>
	 * @param columnConfig
	 * @return
	 */
	public static String orderNo(ColumnConfig columnConfig){
		int valLen = columnConfig.getColLen();
		String timeStr = MyDateUtils.formatNumberTime(new Date()).substring(0, 8);
		// orderSeq is shared by every call and goes back to 0 once it reaches ORDER_SEQ_LIMIT.
		orderSeq++;
		if(orderSeq >= ORDER_SEQ_LIMIT){
			orderSeq = 0;
		}
		timeStr += ToolUtils.addZeros(orderSeq, 8);
		// 超出字段长度时保留末尾部分
		if(valLen > 0) {
			int length = timeStr.length();
			if(length > valLen) {
				timeStr = timeStr.substring(length - valLen);
			}
		}
		return timeStr;
	}
	
	/**
	 * <p>Description : 银行卡号获取，卡BIN加随机数字</p>
	 * @param columnConfig
	 * @return
	 */
	public static String cardNo(ColumnConfig columnConfig){
		// The random part is below 10^13, so it fits the 13 digits appended after the BIN.
		long rndNum = RandomUtils.nextLong(0l, (long) 1e13);
		String rndBin = binList.get(RandomUtils.nextInt(0, binList.size()));
		// 随机部分补足13位
		int digit = 13;
		return rndBin + ToolUtils.addZeros(rndNum, digit);
	}
	
	/**
	 *<p>Description : 用户id生成，有序列字段时使用其值，否则使用自增主键</p>
	 * @param columnConfig
	 * @return
	 */
	public static String userId(ColumnConfig columnConfig){
		int tableId = columnConfig.getTableId();
		FlowData flowData = ContextUtils.getContext(tableId);
		// 当前id依附的序列列
		String seqField = flowData.getSeqField();
		String r = "";
		// With a sequence column, the current row's value of that column is parsed as an int and
		// padded to 9 digits; otherwise the id comes from the primaryKey counter, which this call
		// advances.
		if(StringUtils.isNoneBlank(seqField)) {
			// 获取当前行数据
			Map<String, Object> currRowMap = columnConfig.getCurrRowMap();
			int currIdx = Integer.parseInt(currRowMap.get(seqField).toString());
			// 默认数据长度
			int valLen = 9;
			r = ToolUtils.addZeros(currIdx, valLen);
		}else {
			r = ExtraFactory.primaryKey(columnConfig);
		}
		return r;
	}
	
	/**
	 *<p>Description : 手机号获取，号段加随机8位数字</p>
	 * @param columnConfig
	 * @return
	 */
	public static String phone(ColumnConfig columnConfig) {
		int headNumLength = phoneHeadNos.size();
		int rndHeadNum = phoneHeadNos.get(RandomUtils.nextInt(0, headNumLength));
		// nextInt(0, 9999) excludes its upper bound, so each four-digit block runs from 0000 to
		// 9998.
		String midNum = ToolUtils.addZeros(RandomUtils.nextInt(0,9999), 4);
		String tailNum = ToolUtils.addZeros(RandomUtils.nextInt(0,9999), 4);
		return rndHeadNum + midNum + tailNum;
	}
	
	/**
	 *<p>Description : 身份证号获取，合理随机</p>
	 * @param columnConfig
	 * @return
	 */
	public static String idNo(ColumnConfig columnConfig) {
		List<String> keys = Lists.newArrayList(areaCodeMap.keySet());
		String rndAreaCode = ToolUtils.randEle(keys);
		
		long minTimeStamp = ToolUtils.time2Stamp("-40y");
		long maxTimeStamp = ToolUtils.time2Stamp("-20y");
		// The birth date is a random instant between the stamps for "-40y" and "-20y", written
		// without dashes and followed by three random digits from 000 to 999.
		long rndTimeStamp = RandomUtils.nextLong(minTimeStamp, maxTimeStamp);
		String birthDate = MyDateUtils.formatDate(new Date(rndTimeStamp)).replace("-", "");
		String rndCode = ToolUtils.addZeros(RandomUtils.nextInt(0, 1000), 3);
		return rndAreaCode + birthDate + rndCode;
	}
}
