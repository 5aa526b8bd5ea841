/*
 * Holds shared constants and reference data for the row generators, and turns a batch of generated
 * rows into SQL text. The static block runs once when the class initializes and fills the region,
 * name, card bin, phone head and mail suffix fields that subclasses read. buildSql takes rows of
 * one table and looks up that table's FlowData through ContextUtils. When repeatCheckOrNot calls
 * for it, buildSql drops rows whose unique-field key FileEngine already reports. It then formats
 * each value for the database type and joins the row fragments with UNION ALL after a shared head,
 * one statement per group of 200.
 */
package com.privetro.core.factory.base;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.FieldData;
import com.privetro.core.domain.FlowData;
import com.privetro.core.utils.ContextUtils;
import com.privetro.utils.FileEngine;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.RegionUtils;
import com.privetro.utils.SQLUtils;
import com.privetro.utils.SplitUtils;
import com.privetro.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共参数与函数
 */
public class CommonFactory {
    /**
     * Read only in the static block: the three name files and the card bin file become lists, and
     * the area code file becomes a map.
     */
    private static final String BOY_LAST_NAME_FILE = "/file/data/name/boy_last_name.yml";
    private static final String GIRL_LAST_NAME_FILE = "/file/data/name/girl_last_name.yml";
    private static final String FIRST_NAME_FILE = "/file/data/name/first_name.yml";
    private static final String AREA_CODE_FILE = "/file/data/prov_city_area.yml";
    private static final String CARD_BIN_FILE = "/file/data/card_bin.yml";
    public static final String COLUMN_NAME = "COLUMN_NAME";
    public static final String DATA_TYPE = "DATA_TYPE";
    public static final String COMMENTS = "COMMENTS";
    public static final String NULLABLE = "NULLABLE";
    public static final String PRIMARY_KEY = "PRIMARY_KEY";
    public static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz";
    public static final String NUMBER = "0123456789";
    public static final String APP_CONFIG_FILE_NAME = "application.yml";
    public static final String CONFIG_FILE_NAME = "configFileName";
    /**
     * 需要转换的配置项及分隔符
     */
    protected static Map<String, String[]> CONFIG_MAP = new HashMap<String, String[]>() {
        {
            // Each key is a column type value, and its array lists the parameter names that type
            // reads; for example, sum reads max_val and min_val.
            put("sum", new String[] {"max_val", "min_val"});
            put("allNum", new String[] {"max_val", "min_val"});
            put("allStr", new String[] {"digit"});
            put("mixed", new String[] {"digit"});
            put("regTime", new String[] {"max_time", "min_time", "after"});
            put("rngTime", new String[] {"max_time", "min_time", "after"});
            put("expTime", new String[] {"max_time", "min_time", "after"});
            put("birthday", new String[] {"max_time", "min_time", "after"});
            put("laterThan", new String[] {"max_time", "min_time", "time_field"});
            put("paste", new String[] {"paste_field"});
            put("enum", new String[] {"enums"});
            put("cacheData", new String[] {"cache_name", "cache_field"});
        }
    };
    /**
     * 支持的类型配置项
     */
    protected static final String TYPE_CONFIG_VALUES = "seqNo,sum,allNum,allStr,mixed,creTime,updTime,"
            + "regTime,rngTime,expTime,birthday,laterTime,ip,mac,phone,cardNo,province,paste,enum,idNo,"
            + "email,uuid,name,orderNo,userId";
    /**
     * 支持的字符串字段类型配置项
     */
    protected static final String STRING_CONFIG_VALUES = "allStr,mixed";
    /**
     * 支持的数字字段类型配置项
     */
    protected static final String NUMBER_CONFIG_VALUES = "sum,allNum";
    /**
     * 依赖类型值
     */
    protected static final String DEPEND_TYPE_VALUES = "laterThan,paste,cacheData,accNo,updTime,userId,city,area";
    /**
     * 依赖参数值
     */
    protected static final String DEPEND_PARAM_VALUES = "after,cache_name,cache_field";
    /**
     * 位数限制配置项
     */
    protected static final Map<String, Integer> DIGIT_LIMIT_CONFIG_VALUES = new HashMap<String, Integer>() {
        {
            // Integer limit per type, present only for userId and orderNo; a lookup for any other
            // type returns null.
            put("userId", 8);
            put("orderNo", 17);
        }
    };
    /**
     * 需要转换的数据表配置项及分隔符
     */
    protected static final String TABLE_CONFIG_PROPS = "url,user,password,countPerDay,days,table,resource,startDate";
    /**
     * Six comma-separated numbers, parsed to Doubles by timeInterval().
     */
    private static final String TIME_INTERVAL = "6.5, 3, 7, 3, 2.5, 2";
    /**
     * Six values parsed by timeRange(); they add up to 1.00 (0.02+0.15+0.40+0.15+0.25+0.03).
     */
    private static final String TIME_RANGE = "0.02, 0.15, 0.40, 0.15, 0.25, 0.03";
    /**
     * Spaces follow the commas, so the static block trims each piece before Integer.parseInt,
     * which would reject " 131".
     */
    private static final String PHONE_HEAD_NO = "130, 131, 132, 133, 134, 135, 136, 137, 138, 139,"
            + "150, 151, 152, 155, 156, 157, 158, 159, 180, 181,"
            + "182, 183, 184, 185, 186, 187, 188, 189";
    /**
     * IP范围
     */
    protected static final List<Integer[]> IP_RANGE = new ArrayList<Integer[]>() {
        {
            add(new Integer[] {607649792, 608174079});//36.56.0.0-36.63.255.255
            add(new Integer[] {1038614528, 1039007743});//61.232.0.0-61.237.255.255 
            add(new Integer[] {1783627776, 1784676351});//106.80.0.0-106.95.255.255 
            add(new Integer[] {2035023872, 2035154943});//121.76.0.0-121.77.255.255 
            add(new Integer[] {2078801920, 2079064063});//123.232.0.0-123.235.255.255 
            add(new Integer[] {-1950089216, -1948778497});//139.196.0.0-139.215.255.255 
            add(new Integer[] {-1425539072, -1425014785});//171.8.0.0-171.15.255.255 
            add(new Integer[] {-1236271104, -1235419137});//182.80.0.0-182.92.255.255 
            add(new Integer[] {-770113536, -768606209});//210.25.0.0-210.47.255.255 
            add(new Integer[] {-569376768, -564133889});//222.16.0.0-222.95.255.255 
        }
    };
    /**
     * Split on commas with trimming in the static block into mailSuffixList; each entry starts
     * with "@".
     */
    private static final String EMAIL_SUFFIX = "@aliyun.com,@gmail.com,@yahoo.com,@msn.com,"
            + "@hotmail.com,@aol.com,@hotmail.com,@live.com,@qq.com,@0355.net,@163.com,@163.net,"
            + "@3721.net,@yeah.net,@googlemail.com,@126.net,@sina.com,@sohu.net,@yahoo.com";
    protected static final int ORDER_SEQ_LIMIT = 100000000;
    protected static volatile int orderSeq = 0;
    /**
     * These fields are filled once by the static block below and then only read by code in this
     * class and its subclasses.
     */
    protected static List<String> binList;
    protected static Map<String, String> areaCodeMap;
    protected static List<String> provData;
    protected static Map<String, List<String>> cityData;
    protected static Map<String, List<String>> areaData;
    protected static List<String> firstNames;
    protected static List<String> lastNames;
    protected static List<String> bLastNames;
    protected static List<String> gLastNames;
    protected static List<Integer> phoneHeadNos;
    protected static List<String> mailSuffixList;
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonFactory.class);

    static {
        // Each line of the area code resource is split on "-" to form key and value.
        areaCodeMap = ToolUtils.readResource2Map(AREA_CODE_FILE, new String[] {"-"});
        LinkedHashMap<String, String> provDataMap = RegionUtils.provData();
        provData = Lists.newArrayListWithExpectedSize(provDataMap.size());
        // These sizes are only capacity hints; the maps grow as needed.
        cityData = Maps.newHashMapWithExpectedSize(1000);
        areaData = Maps.newHashMapWithExpectedSize(5000);
        // Cities are fetched by province code, but areas are fetched by city name; cityData is
        // keyed by province name and areaData by city name. provData follows the iteration order
        // of the LinkedHashMap from RegionUtils.
        for (String provCode : provDataMap.keySet()) {
            String provName = provDataMap.get(provCode);
            LinkedHashMap<String, String> cityDataMap = RegionUtils.cityData(provCode);
            for (String cityCode : cityDataMap.keySet()) {
                String cityName = cityDataMap.get(cityCode);
                LinkedHashMap<String, String> areaDataMap = RegionUtils.areaData(cityName);
                // areaData is keyed by city name alone, so a later city with an equal name
                // replaces the earlier city's list.
                areaData.put(cityName, Lists.newArrayList(areaDataMap.values()));
            }
            cityData.put(provName, Lists.newArrayList(cityDataMap.values()));
            provData.add(provName);
        }
        firstNames = ToolUtils.readResource2List(FIRST_NAME_FILE);
        bLastNames = ToolUtils.readResource2List(BOY_LAST_NAME_FILE);
        gLastNames = ToolUtils.readResource2List(GIRL_LAST_NAME_FILE);
        // Boy entries go in first, then girl entries, so indexes below bLastNames.size() hold the
        // boy names.
        lastNames = Lists.newArrayListWithCapacity(bLastNames.size() + gLastNames.size());
        lastNames.addAll(bLastNames);
        lastNames.addAll(gLastNames);
        binList = ToolUtils.readResource2List(CARD_BIN_FILE);
        List<String> tempList = Splitter.on(",").trimResults().splitToList(PHONE_HEAD_NO);
        phoneHeadNos = Lists.newArrayListWithCapacity(tempList.size());
        for (String phoneHead : tempList) {
            phoneHeadNos.add(Integer.parseInt(phoneHead));
        }
        mailSuffixList = Splitter.on(",").trimResults().splitToList(EMAIL_SUFFIX);
    }


    /**
     * 间隔范围
     *
     * @return
     */
    protected static List<Double> timeInterval() {
        // Yields six Doubles in string order: 6.5, 3.0, 7.0, 3.0, 2.5, 2.0.
        return format(TIME_INTERVAL, Double.class);
    }

    /**
     * 时间范围
     *
     * @return
     */
    protected static List<Double> timeRange() {
        return format(TIME_RANGE, Double.class);
    }

    /**
     * Splits on commas without trimming and parses each piece as JSON into clazz. Lists.transform
     * returns a lazy view, so newArrayList copies it into a mutable list and parses each item
     * once.
     */
    private static <T> List<T> format(final String text, final Class<T> clazz) {
        return Lists.newArrayList(Lists.transform(Splitter.on(",").splitToList(text), item -> JSON.parseObject(item, clazz)));
    }


    /**
     * 构建sql
     *
     * @param dataList
     * @return
     */
    public static List<String> buildSql(List<FieldData> dataList) {
        // dataList must not be empty: iterator().next() throws NoSuchElementException on an empty
        // list.
        List<String> result = Lists.newArrayListWithCapacity(dataList.size());
        // The table id, and with it the table name, db type and key fields, comes from the first
        // row; every row is taken to belong to that table.
        int tableId = dataList.iterator().next().getTableId();
        FlowData flowData = ContextUtils.getContext(tableId);
        String tableName = flowData.getTableName();
        //判断有没有必要去数据库判重
        boolean needRepeatCheck = repeatCheckOrNot(flowData);
        List<FieldData> sqlDataList;
        if (needRepeatCheck) {
            //有主键，判重并剔除重复数据
            sqlDataList = repeatCheck(flowData, dataList);
        } else {
            // Copied so the list used below is separate from the caller's list.
            sqlDataList = Lists.newArrayList(dataList);
        }
        // If every row was dropped as a repeat, no statement is built and an empty list is
        // returned.
        if (sqlDataList.size() > 0) {
            String dbType = flowData.getDbType();
            List<Map<String, Object>> valueDataList = Lists.newArrayListWithExpectedSize(sqlDataList.size());
            for (FieldData fieldData : sqlDataList) {
                // A linked map keeps each row's column order, so the values line up with the
                // column list taken from the first row.
                Map<String, Object> tempMap = Maps.newLinkedHashMapWithExpectedSize(fieldData.getData().size());
                Map<String, Object> dataMap = fieldData.getData();
                for (String key : dataMap.keySet()) {
                    // Each value is rendered as a SQL literal for this db type: NULL, a quoted
                    // string, or a date function call.
                    String formatVal = formatSqlVal(dataMap.get(key), dbType);
                    tempMap.put(key, formatVal);
                }
                valueDataList.add(tempMap);
            }
            // Column names come from the first input row, not from the filtered list, so every
            // row's map must have the same keys in the same order.
            FieldData fieldData = dataList.get(0);
            List<String> colNameList = Lists.newArrayList(fieldData.getData().keySet());
            String headSql = SQLUtils.buildHeadSql(colNameList, tableName);
            List<String> contSqlList = SQLUtils.buildContSql(valueDataList);
            // Each group of 200 fragments becomes one statement: the fragments are joined with
            // UNION ALL and appended to the shared head.
            List<List<String>> splitList = SplitUtils.split(contSqlList, 200);
            for (List<String> sqlList : splitList) {
                String sqlStr = Joiner.on(" UNION ALL ").join(sqlList);
                result.add(headSql + sqlStr);
            }
        }
        return result;
    }

    /**
     * 无主键，或者单一主键且不是关联其他数据表的数据时不判重
     * 其他情况均判重
     *
     * @param flowData 上下文参数
     * @return true判重，false不判重
     */
    private static boolean repeatCheckOrNot(FlowData flowData) {
        // With no key field the result is false; with one key field it is false if any column
        // config with that name has a type other than cacheData; with two or more key fields it
        // stays true.
        boolean result = true;
        List<String> pkFieldList = flowData.getPkFields();
        if (pkFieldList.isEmpty()) {
            result = false;
        } else if (pkFieldList.size() == 1) {
            String field = pkFieldList.get(0);
            List<ColumnConfig> columnConfigs = flowData.getColumnConfigs();
            for (ColumnConfig config : columnConfigs) {
                String colName = config.getColName();
                String dataType = config.getDataType();
                //判断唯一键是否关联了其他数据表生成器
                if (field.equals(colName) && !"cacheData".equals(dataType)) {
                    // Example: a single key "id" configured as seqNo gives false and skips the
                    // lookup; the same key configured as cacheData keeps true.
                    result = false;
                }
            }
        }
        return result;
    }

    private static List<FieldData> repeatCheck(FlowData flowData, List<FieldData> dataList) {
        // total is passed through to FileEngine.query together with the table id.
        int tableId = flowData.getTableId();
        int total = flowData.getTotal();
        List<String> uniqueFields = flowData.getUniqueFields();
        List<String> queryList = Lists.newArrayListWithCapacity(dataList.size());
        Map<String, FieldData> dataMap = Maps.newLinkedHashMapWithExpectedSize(dataList.size());
        // With an empty uniqueFields list, no keys are built, dataMap stays empty, and an empty
        // list comes back, so buildSql emits nothing.
        if (uniqueFields.size() > 0) {
            for (FieldData fieldData : dataList) {
                Map<String, Object> tempMap = fieldData.getData();
                List<String> tempList = Lists.newArrayListWithCapacity(uniqueFields.size());
                for (String field : uniqueFields) {
                    tempList.add(MapUtils.getString(tempMap, field));
                }
                // Unique-field values are joined with "-" into one key, a null part as "null".
                // Rows in the same batch with equal keys collapse into one entry, and the later
                // row is kept.
                String key = Joiner.on("-").useForNull("null").join(tempList);
                queryList.add(key);
                dataMap.put(key, fieldData);
            }
        }
        if (queryList.size() > 0) {
            long startTime = System.currentTimeMillis();
            // FileEngine.query takes the batch keys, including keys repeated within the batch, and
            // returns the ones it reports as already present.
            List<String> existKeyList = FileEngine.query(tableId, queryList, total);
            LOGGER.info("查询耗时：" + (System.currentTimeMillis() - startTime) + "ms");
            // Rows whose key was reported are removed; a key that is not in the map is ignored.
            existKeyList.forEach(dataMap::remove);
        }
        // LinkedHashMap keeps the first-insert position of a key even after its value is replaced,
        // so the output follows the order in which each key first appeared.
        return Lists.newArrayList(dataMap.values());
    }

    private static String checkSql(String tableName, List<String> pkFieldList, List<FieldData> dataList) {
        //SELECT pk FROM (SELECT pk, COUNT(1) AS COUNT FROM table WHERE () OR () GROUP BY pk)T WHERE COUNT > 0
        String fieldSql = Joiner.on(",").join(pkFieldList);
        String selectSql = "SELECT " + fieldSql + " FROM (SELECT " + fieldSql + ", COUNT(1) AS COUNT FROM "
                + tableName + " WHERE ";
        List<String> condList = Lists.newArrayListWithExpectedSize(dataList.size());
        for (FieldData fieldData : dataList) {
            List<String> tempList = Lists.newArrayListWithExpectedSize(pkFieldList.size());
            for (String field : pkFieldList) {
                Map<String, Object> tempMap = fieldData.getData();
                tempList.add(field + "=\'" + tempMap.get(field) + "\'");
            }
            String condSql = Joiner.on(" AND ").join(tempList);
            condList.add("(" + condSql + ")");
        }
        String condSql = Joiner.on(" OR ").join(condList);
        String tailSql = " GROUP BY " + fieldSql + ")T WHERE COUNT > 0";
        return selectSql + condSql + tailSql;
    }

    private static List<FieldData> checkData(List<FieldData> dataList, List<Map<String, Object>> queryList,
                                             List<String> pkFieldList) {
        List<FieldData> result = Lists.newArrayListWithCapacity(1);
        if (queryList.size() != dataList.size()) {
            List<String> dataKeyList = Lists.newArrayListWithCapacity(dataList.size());
            LinkedHashMap<String, FieldData> dataMap = Maps.newLinkedHashMapWithExpectedSize(dataList.size());
            for (FieldData fieldData : dataList) {
                Map<String, Object> tempMap = fieldData.getData();
                List<String> valList = Lists.newArrayListWithExpectedSize(pkFieldList.size());
                for (String pkField : pkFieldList) {
                    valList.add(String.valueOf(tempMap.get(pkField)));
                }
                String key = Joiner.on("-").join(valList);
                dataKeyList.add(key);
                dataMap.put(key, fieldData);
            }
            List<String> checkKeyList = Lists.newArrayListWithCapacity(queryList.size());
            for (Map<String, Object> map : queryList) {
                List<String> valList = Lists.newArrayListWithExpectedSize(pkFieldList.size());
                for (String pkField : pkFieldList) {
                    valList.add(String.valueOf(map.get(pkField)));
                }
                String key = Joiner.on("-").join(valList);
                checkKeyList.add(key);
            }
            for (String dataKey : dataKeyList) {
                if (checkKeyList.indexOf(dataKey) > -1) {
                    //删除重复数据
                    dataMap.remove(dataKey);
                }
            }
            result = Lists.newArrayList(dataMap.values());
        }
        return result;
    }

    /**
     * 按照数据库类型转化成入库格式
     *
     * @param rawVal   原始值
     * @param dbType   数据库类型
     * @return
     */
    private static String formatSqlVal(Object rawVal, String dbType) {
        // A null becomes NULL; any other value that is neither a Date nor a String becomes an empty
        // string.
        String result = null == rawVal ? "NULL" : "";
        // Dates depend on dbType. A null dbType makes the string switch throw
        // NullPointerException.
        if (rawVal instanceof Date) {
            Date date = (Date) rawVal;
            switch (dbType) {
                case "mysql":
                    result = "DATE_FORMAT('" + MyDateUtils.format(date) + "','%Y-%m-%d %H%:%i:%s')";
                    break;
                case "oracle":
                    result = "TO_TIMESTAMP('" + MyDateUtils.formatTimeStamp(date) + "'," +
                            "'yyyy-mm-dd hh24:mi:ss.ff6')";
                    break;
                // An unsupported dbType only logs an error, and the result stays the empty string
                // set above.
                default:
                    LOGGER.error("数据类型：" + dbType + "解析失败");
                    break;
            }
        } else if (rawVal instanceof String) {
            //单引号转义后拼入sql
            result = "'" + rawVal.toString().trim().replace("'", "''") + "'";
        }
        // Example: the String "O'Brien " is trimmed and its quote doubled, giving 'O''Brien'; an
        // Integer 5 gives "".
        return result;
    }
}
