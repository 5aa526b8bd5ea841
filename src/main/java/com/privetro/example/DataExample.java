/*
 * Runnable example that uses the application.yml database as both the system store and the target.
 * It runs the SYS_DATA script, creates a user table and an order table, and configures their
 * columns. It then starts DataExecutor and polls ContextUtils.currState until the run ends. The
 * order table takes USER_ID and USER_NAME from the user table's cached rows, so both columns of an
 * order come from one generated user. Each table gets its SYS_DATA row before its TableInfo is
 * built, because table() reads CURR_IDX back from that row.
 */
package com.privetro.example;

import com.google.common.collect.Lists;
import com.privetro.core.common.DataExecutor;
import com.privetro.core.domain.ColumnConfig;
import com.privetro.core.domain.TableInfo;
import com.privetro.core.utils.ContextUtils;
import com.privetro.core.utils.DBUtils;
import com.privetro.utils.PropUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 调用方示例：用户表（USER_ID、USER_NAME 缓存为一组）与引用它的订单表，各生成 3 天、每天 100 条
 */
public class DataExample {

    private static final String USER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS T_USER (USER_ID varchar(9) NOT NULL,"
            + " USER_NAME varchar(10), ID_NO varchar(20), PHONE varchar(11), CARD_NO varchar(20), EMAIL varchar(40),"
            + " PROV varchar(20), CITY varchar(20), AREA varchar(20), GENDER varchar(2), CREATE_TIME datetime,"
            + " UPDATE_TIME datetime, PRIMARY KEY (USER_ID)) DEFAULT CHARSET=utf8mb4";

    private static final String ORDER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS T_ORDER (ORDER_NO varchar(16) NOT NULL,"
            + " USER_ID varchar(9), USER_NAME varchar(10), AMOUNT varchar(10), ORDER_TIME datetime, PAY_TIME datetime)"
            + " DEFAULT CHARSET=utf8mb4";

    public static void main(String[] args) throws Exception {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(PropUtils.read("system.jdbc.url"),
                PropUtils.read("system.jdbc.user"), PropUtils.read("system.jdbc.password"));
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // DBUtils reads the system database through this static field, so it is set before
        // DataExecutor starts; here the system database and the target share one connection.
        DBUtils.sysJdbcTemplate = jdbcTemplate;
        // Runs the SYS_DATA script first, since table() inserts into and reads SYS_DATA.
        jdbcTemplate.execute(resource("/sql/sys_data.sql"));
        // IF NOT EXISTS leaves the tables and their rows from an earlier run in place, so a rerun
        // adds to them.
        jdbcTemplate.execute(USER_TABLE_SQL);
        jdbcTemplate.execute(ORDER_TABLE_SQL);

        List<ColumnConfig> userColumns = Lists.newArrayList(
                column(1, "USER_ID", "seqNo"), column(1, "USER_NAME", "name"), column(1, "ID_NO", "idNo"),
                column(1, "PHONE", "phone"), column(1, "CARD_NO", "cardNo"), column(1, "EMAIL", "email"),
                column(1, "PROV", "prov"), column(1, "CITY", "city"), column(1, "AREA", "area"),
                column(1, "GENDER", "enum"), column(1, "CREATE_TIME", "creTime"), column(1, "UPDATE_TIME", "updTime"));
        // USER_ID is both the key and cached, and USER_NAME is cached too; these two cached
        // columns are what the order table draws from.
        userColumns.get(0).setIsPk(1);
        userColumns.get(0).setCache(1);
        userColumns.get(1).setCache(1);
        userColumns.get(5).setColLen(40);
        // CITY takes PROV as its province field and AREA takes CITY as its city field, which links
        // the region columns of one row.
        userColumns.get(7).setProvField("PROV");
        userColumns.get(8).setCityField("CITY");
        userColumns.get(9).setEnumValues("{男:50,女:50}");

        List<ColumnConfig> orderColumns = Lists.newArrayList(
                column(2, "ORDER_NO", "orderNo"), column(2, "USER_ID", "cacheData"), column(2, "USER_NAME", "cacheData"),
                column(2, "AMOUNT", "sum"), column(2, "ORDER_TIME", "creTime"), column(2, "PAY_TIME", "updTime"));
        orderColumns.get(0).setColLen(16);
        // subList(1, 3) covers USER_ID and USER_NAME; the same cache table and cache group make
        // both take one cached user row, and cacheField names the source column, spelled the same
        // here.
        for (ColumnConfig config : orderColumns.subList(1, 3)) {
            config.setCacheTableId(1);
            config.setCacheGroup(1);
            config.setCacheField(config.getColName());
        }
        orderColumns.get(3).setMinVal(10000L);
        orderColumns.get(3).setMaxVal(99999999L);

        // Three inclusive days at 100 rows a day gives 300 rows per table on a first run.
        List<TableInfo> tables = Lists.newArrayList(table(jdbcTemplate, 1, "T_USER", userColumns),
                table(jdbcTemplate, 2, "T_ORDER", orderColumns));
        new DataExecutor(tables).exec();
        // The do-while sleeps 500 ms before its first look at currState, then keeps polling until
        // the run sets it back to 0.
        do {
            Thread.sleep(500);
        } while (ContextUtils.currState != 0);

        for (TableInfo table : tables) {
            // getCount is the generator's tally for this run, while COUNT(*) also includes rows
            // kept from earlier runs, so the two can differ.
            System.out.println(table.getTableName() + ": generated " + ContextUtils.getCount(table.getTableId())
                    + " rows, table holds " + jdbcTemplate.queryForObject("SELECT COUNT(*) FROM " + table.getTableName(), Long.class));
            jdbcTemplate.queryForList("SELECT * FROM " + table.getTableName() + " LIMIT 3").forEach(System.out::println);
        }
    }

    private static ColumnConfig column(int tableId, String colName, String dataType) {
        ColumnConfig config = new ColumnConfig();
        config.setTableId(tableId);
        config.setColName(colName);
        config.setDataType(dataType);
        return config;
    }

    private static TableInfo table(JdbcTemplate jdbcTemplate, int tableId, String tableName, List<ColumnConfig> columns) {
        // INSERT IGNORE adds the progress row only when TABLE_ID has none, so a rerun keeps the
        // CURR_IDX reached before, and the TableInfo below picks it up.
        jdbcTemplate.update("INSERT IGNORE INTO SYS_DATA (TABLE_ID, CURR_IDX) VALUES (?, 0)", tableId);
        TableInfo tableInfo = new TableInfo();
        tableInfo.setTableId(tableId);
        tableInfo.setProjName("example");
        tableInfo.setTableName(tableName);
        tableInfo.setUrl(PropUtils.read("system.jdbc.url"));
        tableInfo.setJdbcTemplate(jdbcTemplate);
        tableInfo.setStartTime("2026-01-01");
        tableInfo.setEndTime("2026-01-03");
        tableInfo.setCountPerDay(100);
        tableInfo.setCurrIdx(jdbcTemplate.queryForObject("SELECT CURR_IDX FROM SYS_DATA WHERE TABLE_ID = ?", Long.class, tableId));
        tableInfo.setConfigList(columns);
        return tableInfo;
    }

    /**
     * A missing resource gives a null stream, and readAllBytes then throws NullPointerException.
     */
    private static String resource(String path) throws IOException {
        try (InputStream in = DataExample.class.getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
