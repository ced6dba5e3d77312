package com.af.v4.system.common.log.enums;

/**
 * Stand-in for the framework's operation log types.
 */
public enum BusinessType {
    IMPORT, LOGIC, OTHER
}
