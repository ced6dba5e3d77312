/*
 * Adapts table names, column names and generic column types to the current database. Names are
 * upper-cased for the Oracle family, lower-cased for the Postgres family and left alone otherwise.
 * convertDataType splits a type such as decimal(10,2) into its name and its argument part, then
 * maps the name for each family. When nothing matches, it returns the input unchanged.
 */
package com.af.v4.system.runtime.utils;

import com.af.v4.system.common.datasource.dialects.Dialect;
import com.af.v4.system.common.datasource.enums.DbType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数据类型及表名、列名大小写转换工具
 */
public class DataTypeUtils {

    /**
     * 类型名及其参数，如 decimal(10,2)
     */
    private static final Pattern TYPE_PATTERN = Pattern.compile("(\\w+)\\s*(\\(.*\\))?");

    /**
     * 获取符合数据库大小写规则的表名：Oracle大写，PostgreSQL小写，其他保持原样
     */
    public static String getTableNameWithCase(String tableName, Dialect dialect) {
        return withCase(tableName, dialect);
    }

    /**
     * 获取符合数据库大小写规则的列名：Oracle大写，PostgreSQL小写，其他保持原样
     */
    public static String getFieldNameWithCase(String fieldName, Dialect dialect) {
        return withCase(fieldName, dialect);
    }

    private static String withCase(String name, Dialect dialect) {
        if (dialect.isOracleFamily()) {
            return name.toUpperCase();
        } else if (dialect.isPostgresFamily()) {
            return name.toLowerCase();
        }
        return name;
    }

    /**
     * 将通用数据类型(varchar(n)、int、bigint、decimal(p,s)、datetime、date、text)转换为数据库自身的写法，其他类型保持原样
     */
    public static String convertDataType(String type, DbType dbType) {
        // The input is trimmed and lower-cased only for matching. An unmatched or unmapped type is
        // returned as originally given, with its case and spaces kept.
        Matcher matcher = TYPE_PATTERN.matcher(type.trim().toLowerCase());
        // A two-word type such as double precision does not fit the pattern and is returned as is.
        if (!matcher.matches()) {
            return type;
        }
        String name = matcher.group(1);
        // args keeps its parentheses: decimal(10,2) gives name decimal and args (10,2), so Oracle
        // yields number(10,2) and Postgres numeric(10,2).
        String args = matcher.group(2) == null ? "" : matcher.group(2);
        Dialect dialect = dbType.getDialect();
        String converted = null;
        if (dialect.isOracleFamily()) {
            converted = switch (name) {
                case "varchar" -> "varchar2" + args;
                // int and bigint drop any arguments and get fixed Oracle precisions.
                case "int" -> "number(10)";
                case "bigint" -> "number(19)";
                case "decimal" -> "number" + args;
                case "datetime" -> "date";
                case "text" -> "clob";
                default -> null;
            };
        } else if (dialect.isPostgresFamily()) {
            converted = switch (name) {
                case "int" -> "integer";
                case "decimal" -> "numeric" + args;
                case "datetime" -> "timestamp";
                default -> null;
            };
        } else if (dialect.isSQLServerFamily()) {
            converted = switch (name) {
                case "varchar" -> "nvarchar" + args;
                case "text" -> "nvarchar(max)";
                default -> null;
            };
        }
        // A dialect outside the three families leaves converted null, so the type comes back
        // untouched.
        return converted == null ? type : converted;
    }
}
