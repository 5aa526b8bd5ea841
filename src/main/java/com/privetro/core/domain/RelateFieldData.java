/*
 * Built from a generated row, keeping its table id and its getRelateData map, the fields cached
 * for other tables.
 */
package com.privetro.core.domain;

import java.util.Map;

import lombok.Data;

/**
 * 一行数据中供其他表使用的缓存字段
 */
@Data
public class RelateFieldData {

    private int tableId;

    private Map<String, Object> data;

    public RelateFieldData(FieldData fieldData) {
        this.tableId = fieldData.getTableId();
        this.data = fieldData.getRelateData();
    }
}
