package com.af.v4.system.common.core.enums;

/**
 * Stand-in for the framework's environment types.
 */
public enum EnvType {
    DEV, PROD
}
