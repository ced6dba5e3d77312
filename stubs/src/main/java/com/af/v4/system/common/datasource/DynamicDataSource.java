/*
 * Routes each JDBC call to a Hikari pool picked by a per-thread name, master by default.
 * withDataSource switches that name for one action and then restores it. getDbType reads the type
 * from the current pool's URL.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.enums.DbType;
import com.zaxxer.hikari.HikariDataSource;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the framework's data source: master from spring.datasource, more by name from
 * spring.datasource.dynamic.{name}, routed per thread. Pools connect on first use.
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {

    private static final String MASTER = "master";
    private static final ThreadLocal<String> CURRENT = ThreadLocal.withInitial(() -> MASTER);
    private static final Map<String, String> URLS = new ConcurrentHashMap<>();

    public DynamicDataSource(Environment environment) {
        Binder binder = Binder.get(environment);
        Map<String, DataSourceProperties> settings = new HashMap<>(binder.bind("spring.datasource.dynamic",
                Bindable.mapOf(String.class, DataSourceProperties.class)).orElse(Map.of()));
        settings.put(MASTER, binder.bind("spring.datasource", DataSourceProperties.class).get());
        Map<Object, Object> targets = new HashMap<>();
        settings.forEach((name, properties) -> {
            HikariDataSource dataSource = new HikariDataSource();
            dataSource.setJdbcUrl(properties.getUrl());
            dataSource.setUsername(properties.getUsername());
            dataSource.setPassword(properties.getPassword());
            targets.put(name, dataSource);
            URLS.put(name, properties.getUrl());
        });
        setTargetDataSources(targets);
        setDefaultTargetDataSource(targets.get(MASTER));
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return CURRENT.get();
    }

    /**
     * Runs the action on the named data source, then restores the one before.
     */
    public static void withDataSource(String name, Runnable action) {
        if (!URLS.containsKey(name)) {
            throw new ServiceException("数据源[" + name + "]不存在");
        }
        String before = CURRENT.get();
        CURRENT.set(name);
        try {
            action.run();
        } finally {
            CURRENT.set(before);
        }
    }

    /**
     * The current data source's type, from its JDBC URL.
     */
    public static DbType getDbType() {
        return DbType.fromUrl(URLS.get(CURRENT.get()));
    }
}
