/*
 * Carries one column's settings on top of ColumnDetail: its project and table identity, type and
 * order, time and numeric bounds, default length, enumerated values, and links to cache tables and
 * to province and city fields. It also carries working state: the current row and cache maps, the
 * date and the count. The cache, encrypt and unique switches are plain ints starting at 0, and
 * errMsg starts as an empty string rather than null.
 */
package com.privetro.core.domain;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the accessors, toString, equals and hashCode. Because callSuper is false, the
 * inherited ColumnDetail fields are left out of equals and hashCode, so two configs that differ
 * only in those fields compare equal.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class ColumnConfig extends ColumnDetail {
    /**
     * 执行ID
     */
    private String flowId;

    /**
     * 数据库类型
     */
    private String dbType;

    /**
     * 项目ID
     */
    private Integer projId;

    /**
     * 表ID
     */
    private Integer tableId;

    /**
     * 项目名
     */
    private String projName;

    /**
     * 表名
     */
    private String tableName;

    /**
     * 字段顺序
     */
    private Integer index;

    /**
     * 字段类型
     */
    private String dataType;

    /**
     * 最小时间
     */
    private String minTime;

    /**
     * 最大时间
     */
    private String maxTime;

    /**
     * 最小值
     */
    private Long minVal;

    /**
     * 最大值
     */
    private Long maxVal;

    /**
     * 默认长度
     */
    private Integer length;

    /**
     * 粘贴字段
     */
    private String pasteField;

    /**
     * 时间字段
     */
    private String timeField;

    /**
     * 枚举值
     */
    private String enumValues;

    /**
     * 是否缓存
     */
    private int cache = 0;

    /**
     * 缓存的分组字段
     */
    private Integer cacheGroup;

    /**
     * 与之关联的缓存表ID
     */
    private Integer cacheTableId;

    /**
     * 关联的缓存字段
     */
    private String cacheField;

    /**
     * 后操作逻辑
     */
    private String after;

    /**
     * 错误信息
     */
    private String errMsg = "";

    /**
     * 是否加密
     */
    private int encrypt = 0;

    /**
     * 是否唯一
     */
    private int unique = 0;

    /**
     * 对应省份字段
     */
    private String provField;

    /**
     * 对应城市字段
     */
    private String cityField;

    /**
     * 当前行缓存
     */
    private Map<String, Object> currRowMap;

    /**
     * 当前表缓存
     */
    private Map<String, Object> currCacheMap;

    /**
     * 存储表数据
     */
    private Map<Integer, Object> relateMap;

    /**
     * 当前时间
     */
    private Date currDate;

    /**
     * 当前条数
     */
    private Integer currCnt;

    /**
     * 创建时间
     */
    private String createTime;
}
