package com.af.v4.system.common.datasource.dialects;

/**
 * Stand-in for the framework's SQL dialects, by database family.
 */
public enum Dialect {
    MYSQL, POSTGRES, ORACLE, SQLSERVER;

    public boolean isOracleFamily() {
        return this == ORACLE;
    }

    public boolean isPostgresFamily() {
        return this == POSTGRES;
    }

    public boolean isMySqlFamily() {
        return this == MYSQL;
    }

    public boolean isSQLServerFamily() {
        return this == SQLSERVER;
    }
}
