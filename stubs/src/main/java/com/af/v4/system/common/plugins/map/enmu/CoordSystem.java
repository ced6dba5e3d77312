package com.af.v4.system.common.plugins.map.enmu;

/**
 * Stand-in for the framework's coordinate systems.
 */
public enum CoordSystem {
    WGS84, GCJ02
}
