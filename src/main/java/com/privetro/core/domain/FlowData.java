/*
 * Holds one table's import plan: project and table identity, column and key lists, a JdbcTemplate,
 * and a daily record quota over a date range. setTableInfo copies these details from a TableInfo,
 * derives dbType from its URL, and sets total and leftCnt from the number of days in the range
 * times countPerDay.
 */
package com.privetro.core.domain;

import com.google.common.collect.Lists;
import com.privetro.utils.MyDateUtils;
import com.privetro.utils.ToolUtils;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Lombok generates accessors, equals, hashCode and toString for every field; setTableInfo is a
 * separate method, not a generated setter.
 */
@Data
public class FlowData {

    /*------------------ 表结构信息  -----------------------*/

    /**
     * 递增流水号字段名称
     */
    private String seqField;

    /**
     * 创建时间字段名称
     */
    private String creField;

    /*------------------ 项目、表、数据源信息  -----------------------*/

    private Integer projId;

    private Integer tableId;

    /**
     * 总共要导入的记录数
     */
    private Integer total;

    /**
     * 剩余待导入的记录数
     */
    private Integer leftCnt;

    /**
     * 当前处理日期
     */
    private Date currDate;

    /**
     * 下一处理的日期
     */
    private Date nextDate;

    /**
     * cache数据更新时间
     */
    private Date cacheTime;

    /**
     * 每天记录数
     */
    private Integer countPerDay;

    /**
     * 开始日期
     */
    private Date startDate;

    /**
     * 结束日期
     */
    private Date endDate;

    /**
     * 项目名称
     */
    private String projName;

    /**
     * 数据表名
     */
    private String tableName;

    /**
     * 数据库类型
     */
    private String dbType;

    private List<ColumnConfig> columnConfigs;

    /**
     * 主键列表
     */
    private List<String> pkFields = Lists.newArrayListWithCapacity(1);

    /**
     * 唯一键列表
     */
    private List<String> uniqueFields = Lists.newArrayListWithCapacity(1);

    /**
     * cache列表
     */
    private List<String> cacheFields = Lists.newArrayListWithCapacity(1);

    private JdbcTemplate jdbcTemplate;

    public void setTableInfo(TableInfo tableInfo) {
        this.tableId = tableInfo.getTableId();
        this.tableName = tableInfo.getTableName();

        this.projId = tableInfo.getProjId();
        this.projName = tableInfo.getProjName();

        this.countPerDay = tableInfo.getCountPerDay();
        String startTime = tableInfo.getStartTime();
        this.startDate = MyDateUtils.parseDate(startTime);
        String endTime = tableInfo.getEndTime();
        this.endDate = MyDateUtils.parseDate(endTime);

        this.dbType = ToolUtils.dbType(tableInfo.getUrl());

        Date tempDate = this.startDate;
        int days = 0;
        // Counts calendar days inclusively: start on the 1st and end on the 3rd gives days = 3. An
        // end date before the start leaves days at 0.
        while (!tempDate.after(this.endDate)) {
            days += 1;
            tempDate = DateUtils.addDays(tempDate, 1);
        }

        // With 3 days and countPerDay 100, total is 300. leftCnt starts equal to it. A null
        // countPerDay fails here on unboxing.
        this.total = days * this.countPerDay;
        this.leftCnt = this.total;
    }
}
