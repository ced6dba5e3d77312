package com.af.v4.system.common.datasource.enums;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.dialects.Dialect;

/**
 * Stand-in for the framework's database types, each with its dialect and its JDBC URL prefixes.
 */
public enum DbType {
    MySQL(Dialect.MYSQL, "jdbc:mysql:", "jdbc:mariadb:"),
    PostgreSQL(Dialect.POSTGRES, "jdbc:postgresql:"),
    Oracle(Dialect.ORACLE, "jdbc:oracle:"),
    SQLServer(Dialect.SQLSERVER, "jdbc:sqlserver:"),
    OpenGauss(Dialect.POSTGRES, "jdbc:opengauss:");

    private final Dialect dialect;
    private final String[] urlPrefixes;

    DbType(Dialect dialect, String... urlPrefixes) {
        this.dialect = dialect;
        this.urlPrefixes = urlPrefixes;
    }

    public Dialect getDialect() {
        return dialect;
    }

    public boolean isOpenGaussFamily() {
        return this == OpenGauss;
    }

    public static DbType fromUrl(String url) {
        for (DbType type : values()) {
            for (String prefix : type.urlPrefixes) {
                if (url.startsWith(prefix)) {
                    return type;
                }
            }
        }
        throw new ServiceException("不支持的数据库：" + url);
    }
}
