/*
 * Lombok-accessed holder pairing a table ID with related data, row data and a check string.
 */
package com.privetro.core.domain;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;

@Data
public class FieldData {

    private int tableId;

    private Map<String, Object> relateData;

    private Map<String, Object> data;

    private String checkData;

    /**
     * Only relateData is replaced; data and checkData stay.
     */
    public void clearCache() {
        relateData = Maps.newHashMapWithExpectedSize(1);
    }
}
