package com.af.v4.system.common.resource.mapper;

import java.util.Map;

/**
 * Stand-in for the framework's resource registry of one resource type.
 */
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource<?>> {

    /**
     * The resource type's name, as logs show it.
     */
    public abstract String getResType();

    /**
     * Whether the resources of this type are compiled.
     */
    public abstract boolean isSupportCompile();

    /**
     * Every registered resource, by alias.
     */
    public abstract Map<String, T> getAllMap();

    /**
     * The resource of an alias.
     *
     * @param key       the alias
     * @param mustExist throw a ServiceException when the alias is not registered, else give null
     * @param compile   compile the source now, else on the first getSource
     */
    public abstract T getResource(String key, boolean mustExist, boolean compile);

    /**
     * A registered resource: its alias, its path and its compiled source.
     */
    public interface CommonResource<S> {

        String getAlias();

        String getPath();

        /**
         * The compiled source; a RuntimeException with the reason when it does not compile or its
         * file is missing.
         */
        S getSource();
    }
}
