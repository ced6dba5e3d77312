package com.af.v4.system.common.core.utils;

/**
 * Stand-in for the framework's string helpers.
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
