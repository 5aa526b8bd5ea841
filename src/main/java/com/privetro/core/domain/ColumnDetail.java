package com.privetro.core.domain;

import lombok.Data;

/**
 * 数据库字段信息
 */
@Data
public class ColumnDetail {

    /**
     * 字段名
     */
    private String colName;

    /**
     * 字段类型
     */
    private String colType;

    /**
     * 字段长度
     */
    private int colLen;

    /**
     * 是否主键
     */
    private int isPk;
}
