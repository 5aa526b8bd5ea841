/*
 * Generates single column values of many kinds: increasing padded keys, names, numbers, amounts,
 * random strings, IPs, MAC addresses, UUIDs, e-mail addresses, places, and values copied from the
 * row being built. Each public method takes the column's config and returns one value, and most
 * draw from shared lists such as provData and mailSuffixList. primaryKey keeps its counter in
 * static fields. city and area read earlier columns of the current row so that places can match.
 */
package com.privetro.core.factory;

import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FlowData;
import com.privetro.core.factory.base.CommonFactory;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.ToolUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>Title : ExtraFactory</p>
 * <p>Description : 附加类型数值获取</p>
 */
public class ExtraFactory extends CommonFactory {

	/**
	 * 邮箱头名称最大长度
	 */
	private static final int MAIL_HEAD_MAX_LENGTH = 15;
	
	/**
	 * 邮箱头名称最短长度
	 */
	private static final int MAIL_HEAD_MIN_LENGTH = 6;

	/**
	 * 当前表最大主键ID
	 */
	private static volatile long currPkMaxVal;

	/**
	 * 当前表的表名
	 */
	private static volatile String currTableName;

	/**
	 * 当前表编号
	 */
	private static volatile int currTableId;
	
	/**
	 * <p>Description : 获取自动递增的主键，补足9位数字</p>
	 * @param colConfig
	 * @return
	 */
	public static String primaryKey(ColumnConfig colConfig){
		// 当前要获取的列的表编号
		int tableId = colConfig.getTableId();
		FlowData flowData = ContextUtils.getContext(tableId);
		// 如果遇到新表，则刷新id缓存
		if(tableId != currTableId){
			currTableId = tableId;
			currTableName = flowData.getTableName();
			currPkMaxVal = ContextUtils.getCurrIdx(tableId);
		}
		// The counter is shared across calls. When the table id differs from the last call's, the
		// counter is reloaded from ContextUtils.getCurrIdx, and each call advances it by one
		// before padding to 9 digits; for example, a current index of 41 yields 42, then 43.
		currPkMaxVal++;
		return ToolUtils.addZeros(currPkMaxVal, 9);
	}
	
	/**
	 *<p>Description : 获取随机姓名</p>
	 * @param colConfig
	 * @return
	 */
	public static String rndName(ColumnConfig colConfig){
		// 随机选择名字来源列表
		int randNum = RandomUtils.nextInt(0, 3);
		String firstName = firstNames.get(RandomUtils.nextInt(0, firstNames.size()));
		String lastName = "";
		// Each of the three surname lists has an equal chance of being chosen, and the two parts
		// are joined with no separator.
		switch (randNum) {
			case 0:
				lastName = gLastNames.get(RandomUtils.nextInt(0, gLastNames.size()));
				break;
			case 1:
				lastName = bLastNames.get(RandomUtils.nextInt(0, bLastNames.size()));
				break;
			case 2:
				lastName = lastNames.get(RandomUtils.nextInt(0, lastNames.size()));
				break;
		}
		return firstName + lastName;
	}
	
	/**
	 *<p>Description : 获取随机数值</p>
	 * @param colConfig
	 * @return
	 */
	public static String rndNum(ColumnConfig colConfig){
		Long maxVal = colConfig.getMaxVal();
		Long minVal = colConfig.getMinVal();
		// commons-lang3 nextLong includes minVal and excludes maxVal, and it throws
		// IllegalArgumentException if minVal is negative or greater than maxVal.
		return String.valueOf(RandomUtils.nextLong(minVal, maxVal));
	}
	
	/**
	 *<p>Description : 获取随机金钱数</p>
	 * @param colConfig
	 * @return
	 */
	public static String rndAmt(ColumnConfig colConfig) {
		String randNumStr = rndNum(colConfig);
		// The first and last characters of the number are dropped before parsing. For example,
		// 12345 gives 234, then 34 after modulo 100, so 3400; results run from 0 to 9900 in steps
		// of 100.
		long rndNum = Long.parseLong(randNumStr.substring(1, randNumStr.length() - 1));
		// 取模后放大为整百
		return String.valueOf((rndNum % 100) * 100);
	}
	
	/**
	 *<p>Description : 随机可变长度字符串获取</p>
	 * @param colConfig
	 * @return
	 */
	public static String rndStr(ColumnConfig colConfig) {
		String r = "";
		String alphabet = "";
		String abcType = "_";
		// abcType is set to "_", so characters come from the lowercase letters, their uppercase
		// forms and NUMBER.
		switch (abcType) {
			case "abc":
				alphabet = ALPHABET + ALPHABET.toUpperCase();
				break;
			case "lowerAbc":
				alphabet = ALPHABET;
				break;
			case "upperAbc":
				alphabet = ALPHABET.toUpperCase();
				break;
			case "number":
				alphabet = NUMBER;
				break;
			case "_":
				alphabet = ALPHABET + ALPHABET.toUpperCase() + NUMBER;
				break;
		}
		int length = colConfig.getLength();
		int strLen = alphabet.length();
		// One uniformly chosen character is added for each unit of the configured length, so a
		// length of zero returns an empty string.
		for (int i = 0; i < length; i++) {
			r += alphabet.charAt(RandomUtils.nextInt(0, strLen) % (alphabet.length()));
		}
		return r;
	}
	
	/**
	 *<p>Description : 获取随机ip</p>
	 * @param colConfig
	 * @return
	 */
	public static String ip(ColumnConfig colConfig) {
		int calcNum = ipCalcNum();
		// Splits the int into four bytes, most significant first; 0x0A000001 would print as
		// 10.0.0.1.
		return ((calcNum >> 24) & 0xff) + "." + ((calcNum >> 16) & 0xff) + "." + ((calcNum >> 8) & 0xff) + "."
				+ (calcNum & 0xff);
	}
	
	/**
	 * <p>Description : 随机ip生成算法</p>
	 * @return
	 */
	private static int ipCalcNum(){
		// Picks one of the first ten IP_RANGE entries, then a value from its start up to, but not
		// including, its end.
		int randomNum = RandomUtils.nextInt(0, 10);
		return IP_RANGE.get(randomNum)[0]
				+ RandomUtils.nextInt(0, IP_RANGE.get(randomNum)[1] - IP_RANGE.get(randomNum)[0]);
	}
	
	/**
	 *<p>Description : mac地址获取</p>
	 * @param colConfig
	 * @return
	 */
	public static String mac(ColumnConfig colConfig) {
		String r = "";
		String sourceStr = "0123456789abcdef";
		int length = sourceStr.length();
		// Builds six groups of two lowercase hex digits joined by dashes, for example
		// 3f-a0-07-c2-19-be.
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				r += "-";
			}
			for (int j = 0; j < 2; j++) {
				r += sourceStr.charAt(RandomUtils.nextInt(0, length));
			}
		}
		return r;
	}
	
	/**
	 *<p>Description : uuid字符串获取</p>
	 * @param colConfig
	 * @return
	 */
	public static String uuid(ColumnConfig colConfig) {
		return String.valueOf(UUID.randomUUID());
	}
	
	/**
	 *<p>Description : 获取随机邮箱地址</p>
	 * @param colConfig
	 * @return
	 */
	public static String email(ColumnConfig colConfig) {
		String r = "";
		// 获取邮箱后缀
		String suffix = mailSuffixList.get(RandomUtils.nextInt(0, mailSuffixList.size()));
		String dbType = colConfig.getDbType();
		int colLen = colConfig.getColLen();
		if ("oracle".equalsIgnoreCase(dbType)) {
			colLen = colLen / 3;
		}
		// digit is the room left for the part before the suffix. For example, a length of 30 with
		// a 10-character suffix gives 20, and an oracle column of 60 first counts as 20.
		int digit = colLen - suffix.length();
		String randomChar = ALPHABET + NUMBER;
		String rndStr = "";
		for (int i = 0; i < digit; i++) {
			rndStr += randomChar.charAt(RandomUtils.nextInt(0, randomChar.length()));
		}
		
		int rndNum;
		// The head length is chosen from the room left: under 6 gives 2 up to digit−1, over 15
		// gives 6 to 14, and otherwise it is 6 up to digit−1. For example, a room of 20 gives 6 to
		// 14 characters.
		if (digit < MAIL_HEAD_MIN_LENGTH) {
			rndNum = RandomUtils.nextInt(2, digit);
		}else if (digit > MAIL_HEAD_MAX_LENGTH) {
			rndNum = RandomUtils.nextInt(MAIL_HEAD_MIN_LENGTH, MAIL_HEAD_MAX_LENGTH);
		} else {
			rndNum = RandomUtils.nextInt(MAIL_HEAD_MIN_LENGTH, digit);
		}
		// Head characters are drawn, with repetition, from the pool of digit random characters
		// built above.
		for (int i = 0; i < rndNum; i++) {
			r += rndStr.charAt(RandomUtils.nextInt(0, digit));
		}
		r += suffix;
		return r;
	}
	
	/**
	 *<p>Description : 获取省级名称</p>
	 * @param colConfig
	 * @return
	 */
	public static String prov(ColumnConfig colConfig){
		return ToolUtils.randEle(provData);
	}
	
	/**
	 *<p>Description : 获取城市名称</p>
	 * @param colConfig
	 * @return
	 */
	public static String city(ColumnConfig colConfig){
		String provField = colConfig.getProvField();
		String provName = "";
		if(StringUtils.isNotBlank(provField)) {
			Map<String, Object> currRowMap = colConfig.getCurrRowMap();
			provName = MapUtils.getString(currRowMap, provField);
		}
		// 如果没有有效字段，或者取出为空，既随机产生
		if(StringUtils.isBlank(provName)) {
			provName = ToolUtils.randEle(provData);
		}
		String city;
		List<String> cityNameList = cityData.get(provName);
		// 可能存在直辖市，既没下级，直接是自己
		if(cityNameList.isEmpty()) {
			city = provName;
		}else {
			city = ToolUtils.randEle(cityNameList);
		}
		return city;
	}
	
	/**
	 *<p>Description : 获取区县名称</p>
	 * @param colConfig
	 * @return
	 */
	public static String area(ColumnConfig colConfig){
		String cityField = colConfig.getCityField();
		String cityName = "";
		// cityName comes from the row or, if blank, from a random province's city; when areaData
		// has no list or an empty one for it, the district is the city name itself.
		if(StringUtils.isNotBlank(cityField)) {
			Map<String, Object> currRowMap = colConfig.getCurrRowMap();
			cityName = MapUtils.getString(currRowMap, cityField);
		}
		// 如果没有有效字段，或者取出为空，既随机产生
		if(StringUtils.isBlank(cityName)) {
			String provName = ToolUtils.randEle(provData);
			List<String> cityNameList = cityData.get(provName);
			if(cityNameList.isEmpty()) {
				cityName = provName;
			}else {
				cityName = ToolUtils.randEle(cityNameList);
			}
		}
		String area;
		List<String> areaNameList = areaData.get(cityName);
		// 没有下级区县时，直接是自己
		if(CollectionUtils.isEmpty(areaNameList)) {
			area = cityName;
		}else {
			area = ToolUtils.randEle(areaNameList);
		}
		return area;
	}
	
	/**
	 *<p>Description : 直接粘贴同一行的数值</p>
	 * @param colConfig
	 * @return
	 */
	public static Object pasteValue(ColumnConfig colConfig) {
		Object r = "";
		Map<String, Object> currRow = colConfig.getCurrRowMap();
		String pasteField = colConfig.getPasteField();
		// Only a key already present in the current row map is copied; otherwise an empty string
		// is returned.
		if(currRow.containsKey(pasteField)) {
			r = currRow.get(pasteField);
		}
		return r;
	}
	
	/**
	 *<p>Description : 数据库字段默认值</p>
	 * @param columnConfig
	 * @return
	 */
	public static Object defaultValue(ColumnConfig columnConfig) {
		// Always returns an empty string and does not read the config.
		Object r = "";
		return r;
	}
	
}
