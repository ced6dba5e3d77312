package com.af.v4.system.common.plugins.map.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.plugins.map.enmu.CoordSystem;
import com.af.v4.system.common.plugins.map.entity.Location;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the online map service, which can't be reached here: places come from the small
 * gazetteer places.csv (name, WGS84 longitude, latitude), and GCJ02 points from the public WGS84
 * to GCJ02 offset formula.
 */
@Service
public class GeoService {

    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;

    private final Map<String, Location> places = new LinkedHashMap<>();

    public GeoService() throws IOException {
        String text = new ClassPathResource("places.csv").getContentAsString(StandardCharsets.UTF_8);
        text.lines().map(line -> line.split(",")).forEach(item ->
                places.put(item[0], new Location(Double.parseDouble(item[1]), Double.parseDouble(item[2]))));
    }

    /**
     * The coordinates, in the asked system, of the place that the address names.
     */
    public Location geocode(String address, CoordSystem system) {
        Location wgs84 = places.entrySet().stream()
                .filter(place -> address.contains(place.getKey()))
                .max(Comparator.comparingInt(place -> place.getKey().length()))
                .orElseThrow(() -> new ServiceException("未找到地址：" + address, 404))
                .getValue();
        return system == CoordSystem.GCJ02 ? toGcj02(wgs84) : wgs84;
    }

    /**
     * The name of the place nearest to the point.
     */
    public String reverseGeocode(double lng, double lat, CoordSystem system) {
        Location point = new Location(lng, lat);
        if (system == CoordSystem.GCJ02) {
            Location wgs84 = point;
            for (int i = 0; i < 5; i++) {
                Location shifted = toGcj02(wgs84);
                wgs84 = new Location(wgs84.lng() + point.lng() - shifted.lng(), wgs84.lat() + point.lat() - shifted.lat());
            }
            point = wgs84;
        }
        Location target = point;
        double cosLat = Math.cos(Math.toRadians(lat));
        return places.entrySet().stream()
                .min(Comparator.comparingDouble(place -> Math.pow((place.getValue().lng() - target.lng()) * cosLat, 2)
                        + Math.pow(place.getValue().lat() - target.lat(), 2)))
                .orElseThrow()
                .getKey();
    }

    private static Location toGcj02(Location wgs84) {
        double x = wgs84.lng() - 105.0;
        double y = wgs84.lat() - 35.0;
        double wave = (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x)) + wave
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x)) + wave
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(wgs84.lat());
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = dLat * 180.0 / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = dLng * 180.0 / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new Location(wgs84.lng() + dLng, wgs84.lat() + dLat);
    }
}
