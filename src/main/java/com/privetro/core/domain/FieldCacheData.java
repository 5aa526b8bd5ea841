/*
 * Double-buffers cached row maps: rows are staged in secData, moved into data by setCacheData,
 * then handed out one at a time by getCacheData. currCount totals the rows staged since currDate
 * last changed. It starts null, so setCurrDate must run before setSecData adds to it.
 */
package com.privetro.core.domain;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.collections.CollectionUtils;

public class FieldCacheData {

    @Getter
    @Setter
    private Integer currCount;

    @Getter
    @Setter
    private Date currDate;

    private volatile Integer index = 0;

    private volatile List<Map<String, Object>> data = Lists.newArrayListWithCapacity(1);

    private volatile List<Map<String, Object>> secData = Lists.newArrayListWithCapacity(1);

    /**
     * Returns the row at index and advances. After the last row, index goes back to 0 and data is
     * emptied, so later calls yield an empty map until setCacheData runs again. With two rows the
     * calls return row 0, then row 1, then an empty map.
     */
    public Map<String, Object> getCacheData() {
        Map<String, Object> r = Maps.newHashMapWithExpectedSize(1);

        if (CollectionUtils.isNotEmpty(data)) {

            r = data.get(index);
            index++;

            if (index == data.size()) {
                index = 0;
                data = Lists.newArrayListWithCapacity(1);
            }
        }

        return r;
    }

    /**
     * Unread rows in data are dropped, and reading starts again at the first new row.
     */
    public void setCacheData() {
        index = 0;
        data = Lists.newArrayListWithExpectedSize(secData.size());

        data.addAll(secData);

        secData = Lists.newArrayListWithExpectedSize(1);
    }

    public List<Map<String, Object>> getData() {
        return data;
    }

    public void setData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public List<Map<String, Object>> getSecData() {
        return secData;
    }

    public void setSecData(List<Map<String, Object>> secData) {
        this.secData = secData;
        this.currCount += secData.size();
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public void setCurrDate(Date currDate) {
        // This replaces Lombok's setter. Only a different date, or null after a date, resets the
        // count to 0; the same date keeps accumulating.
        if (null == this.currDate || !this.currDate.equals(currDate)) {
            this.currDate = currDate;
            //清零
            currCount = 0;
        }
    }
}
