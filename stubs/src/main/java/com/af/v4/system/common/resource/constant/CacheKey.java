package com.af.v4.system.common.resource.constant;

/**
 * Stand-in for the framework's cache key names.
 */
public class CacheKey {

    public static String getLogicDataCacheKey(String logicName, String paramsKey) {
        return "LogicData:" + logicName + ":" + paramsKey;
    }
}
