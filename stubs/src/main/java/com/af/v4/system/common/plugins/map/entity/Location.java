package com.af.v4.system.common.plugins.map.entity;

/**
 * Stand-in for the framework's map point: longitude and latitude.
 */
public record Location(double lng, double lat) {
}
