/*
 * Describes one column to add to a table and builds two SQL strings for the active data source: a
 * query that yields a row of 1 when the column already exists, and the ALTER TABLE statement that
 * adds it. Both methods read the database type from DynamicDataSource at call time, so the text
 * follows whichever data source is reported then. Both throw UnsupportedOperationException for a
 * dialect outside the Oracle, PostgreSQL, MySQL and SQL Server families; getSearchSql handles the
 * OpenGauss family itself before checking the dialect.
 */
package com.af.v4.system.runtime.dto;

import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.datasource.dialects.Dialect;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.runtime.utils.DataTypeUtils;

/**
 * 升级字段
 *
 */
public record UpgradeField(String tableName, String field, String type, String defaultValue) {
    /**
     * 当前时间
     */
    public static final String DEFAULT_NOW_DATE = "now";

    /**
     * Leaves defaultValue null, so getAddSql emits no default clause.
     */
    public UpgradeField(String tableName, String field, String type) {
        this(tableName, field, type, null);
    }

    /**
     * 获取查询表列是否存在的语句
     *
     * @return SQL语句
     */
    public String getSearchSql() {
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.getDialect();

        // OpenGauss 使用小写的表名和列名进行匹配
        if (dbType.isOpenGaussFamily()) {
            // Tested on dbType before any dialect branch, so OpenGauss names bypass DataTypeUtils
            // casing and are simply lowercased.
            String t = tableName().toLowerCase();
            String f = field().toLowerCase();
            return "select 1 from information_schema.columns where table_name = '" + t + "' and column_name = '" + f + "'";
        }

        // 根据数据库方言获取正确大小写的表名和列名
        String tableName = DataTypeUtils.getTableNameWithCase(tableName(), dialect);
        String fieldName = DataTypeUtils.getFieldNameWithCase(field(), dialect);

        // Oracle is checked in user_tab_columns, so only tables of the current user are seen.
        // PostgreSQL and MySQL query information_schema.columns, and SQL Server queries syscolumns
        // by object_id. Names come from DataTypeUtils with dialect-specific case, because catalog
        // values are compared as stored.
        if (dialect.isOracleFamily()) {
            return "select 1 from user_tab_columns where table_name = '" + tableName + "' and column_name = '" + fieldName + "'";
        } else if (dialect.isPostgresFamily()) {
            return "select 1 from information_schema.columns where table_name = '" + tableName + "' and column_name = '" + fieldName + "'";
        } else if (dialect.isMySqlFamily()) {
            return "select 1 from information_schema.columns where table_name = '" + tableName + "' and column_name = '" + fieldName + "'";
        } else if (dialect.isSQLServerFamily()) {
            return "select 1 from syscolumns where id = object_id('" + tableName + "') and name = '" + fieldName + "'";
        } else {
            throw new UnsupportedOperationException("不支持的数据库类型: " + dbType);
        }
    }

    /**
     * 获取升级字段的语句
     *
     * @return SQL语句
     */
    public String getAddSql() {
        DbType dbType = DynamicDataSource.getDbType();
        Dialect dialect = dbType.getDialect();

        // 转换数据类型
        String convertedType = DataTypeUtils.convertDataType(type, dbType);

        // 根据数据库方言获取正确大小写的表名和列名
        String tableName = DataTypeUtils.getTableNameWithCase(tableName(), dialect);
        String fieldName = DataTypeUtils.getFieldNameWithCase(field(), dialect);

        StringBuilder sql = new StringBuilder();

        // Oracle and SQL Server use "add", while PostgreSQL and MySQL use "add column". Oracle
        // also uppercases and PostgreSQL also lowercases the table name on top of the dialect
        // casing. On MySQL the shape is "alter table <table> add column <field> <converted type>".
        if (dialect.isOracleFamily()) {
            sql.append("alter table ")
                    .append(tableName.toUpperCase())
                    .append(" add ")
                    .append(fieldName)
                    .append(" ")
                    .append(convertedType);
        } else if (dialect.isPostgresFamily()) {
            sql.append("alter table ")
                    .append(tableName.toLowerCase())
                    .append(" add column ")
                    .append(fieldName)
                    .append(" ")
                    .append(convertedType);
        } else if (dialect.isMySqlFamily()) {
            sql.append("alter table ")
                    .append(tableName)
                    .append(" add column ")
                    .append(fieldName)
                    .append(" ")
                    .append(convertedType);
        } else if (dialect.isSQLServerFamily()) {
            sql.append("alter table ")
                    .append(tableName)
                    .append(" add ")
                    .append(fieldName)
                    .append(" ")
                    .append(convertedType);
        } else {
            throw new UnsupportedOperationException("不支持的数据库类型: " + dbType);
        }

        // 添加默认值（如果存在）
        if (defaultValue != null && !defaultValue.isEmpty()) {
            sql.append(" default ");

            // 处理特殊的日期时间默认值
            if (DEFAULT_NOW_DATE.equalsIgnoreCase(defaultValue)) {
                if (dialect.isOracleFamily()) {
                    sql.append("SYSDATE");
                } else if (dialect.isPostgresFamily()) {
                    sql.append("CURRENT_TIMESTAMP");
                } else if (dialect.isMySqlFamily()) {
                    sql.append("NOW()");
                } else if (dialect.isSQLServerFamily()) {
                    sql.append("GETDATE()");
                } else {
                    sql.append("CURRENT_TIMESTAMP"); // 默认使用标准SQL
                }
            } else {
                // 普通的默认值直接添加
                sql.append(defaultValue);
            }
        }

        return sql.toString();
    }
}
