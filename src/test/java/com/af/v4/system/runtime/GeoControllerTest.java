/*
 * Checks geocoding of an address and reverse lookup of a point through /geo. The same address
 * gives WGS84 coordinates when asked for them and GCJ-02 ones by default. The default case uses
 * the looser 2e-4 degree tolerance.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GeoControllerTest {

    @Autowired
    private TestRestTemplate rest;

    @Test
    void geocodeGivesTheCityInTheAskedSystem() {
        JSONObject wgs84 = new JSONObject(rest.getForObject("/geo/geocode?address={a}&targetSystem=wgs84", String.class, "浙江省杭州市西湖区"));
        assertEquals(120.1551, wgs84.getDouble("lng"), 1e-6);
        assertEquals(30.2741, wgs84.getDouble("lat"), 1e-6);
        JSONObject gcj02 = new JSONObject(rest.getForObject("/geo/geocode?address={a}", String.class, "浙江省杭州市西湖区"));
        assertEquals(120.1597, gcj02.getDouble("lng"), 2e-4);
        assertEquals(30.2717, gcj02.getDouble("lat"), 2e-4);
        // An address that cannot be found is answered with HTTP status 500.
        assertEquals(500, rest.getForEntity("/geo/geocode?address={a}", String.class, "无名之地").getStatusCode().value());
    }

    @Test
    void reverseGivesTheNearestCity() {
        // sourceSystem states that the input point is in GCJ-02.
        assertEquals("武汉", rest.getForObject("/geo/reverse?lng=114.36&lat=30.55&sourceSystem=GCJ02", String.class));
    }
}
