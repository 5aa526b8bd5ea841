/*
 * One generation job for a target table: the JdbcTemplate to write through, the connection URL
 * that only tells the database type, an inclusive date range, rows per day, the column configs,
 * and how many rows SYS_DATA already counts.
 */
package com.privetro.core.domain;

import java.util.List;

import lombok.Data;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 一张目标表的生成任务：表、数据源、日期范围、每天条数与字段配置
 */
@Data
public class TableInfo {

    private Integer tableId;

    private Integer projId;

    private String projName;

    private String tableName;

    /**
     * 目标库连接串，用于判断数据库类型
     */
    private String url;

    /**
     * 每天记录数
     */
    private Integer countPerDay;

    /**
     * 开始日期，如 2026-01-01
     */
    private String startTime;

    /**
     * 结束日期（含）
     */
    private String endTime;

    /**
     * 已生成的记录数（SYS_DATA.CURR_IDX）
     */
    private Long currIdx;

    private JdbcTemplate jdbcTemplate;

    private List<ColumnConfig> configList;
}
