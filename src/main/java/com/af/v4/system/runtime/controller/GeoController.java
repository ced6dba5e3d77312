/*
 * Exposes two GET endpoints that parse a coordinate system name and delegate forward and reverse
 * geocoding to GeoService.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.plugins.map.enmu.CoordSystem;
import com.af.v4.system.common.plugins.map.entity.Location;
import com.af.v4.system.common.plugins.map.service.GeoService;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 地理信息服务REST控制器
 * 提供地理编码相关的API接口，包括地址转换为坐标、坐标转换为地址
 */
@RestController
@RequestMapping("/geo")
public class GeoController {

    private final GeoService geoService;

    /**
     * 构造函数，注入地理信息服务
     * @param geoService 地理信息服务接口
     */
    public GeoController(GeoService geoService) {
        this.geoService = geoService;
    }

    /**
     * 地址转换为经纬度坐标
     * @param address 需要查询的地址
     * @param targetSystem 目标坐标系，默认GCJ02
     * @return 地理坐标信息
     */
    @GetMapping("/geocode")
    public Location geocode(@RequestParam String address,
                          @RequestParam(defaultValue = "GCJ02") String targetSystem) {
        // Upper-casing lets "gcj02" match GCJ02; an unknown name makes valueOf throw
        // IllegalArgumentException, which is not handled here.
        CoordSystem system = CoordSystem.valueOf(targetSystem.toUpperCase());
        return geoService.geocode(address, system);
    }

    /**
     * 经纬度坐标转换为地址
     * @param lng 经度
     * @param lat 纬度
     * @param sourceSystem 源坐标系，默认WGS84
     * @return 地址信息
     */
    @GetMapping("/reverse")
    public String reverse(@RequestParam double lng,
                        @RequestParam double lat,
                        @RequestParam(defaultValue = "WGS84") String sourceSystem) {
        CoordSystem system = CoordSystem.valueOf(sourceSystem.toUpperCase());
        // sourceSystem names the system in which lng and lat are given.
        return geoService.reverseGeocode(lng, lat, system);
    }
}
