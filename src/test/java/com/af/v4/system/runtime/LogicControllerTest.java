/*
 * Tests the /logic endpoints, which run a named logic on the posted JSON body and wrap its result
 * as data. Query parameters and the token header reach the logic. The openapi and async route
 * variants run the same logic. Further tests cover results that set response headers or a failing
 * status, caching by key, and an unknown logic name.
 */
package com.af.v4.system.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class LogicControllerTest {

    @Autowired
    private TestRestTemplate rest;

    private JSONObject post(String path, String body) {
        return new JSONObject(rest.postForObject(path, body, String.class));
    }

    @Test
    void logicAnswersWithItsResultAndSeesParamsAndHeader() {
        HttpHeaders headers = new HttpHeaders();
        headers.set("token", "t1");
        // The name travels as a query parameter and the token as a header over an empty JSON body.
        // The echo logic returns both.
        String answer = rest.postForObject("/logic/echo?name=ann", new HttpEntity<>("{}", headers), String.class);
        JSONObject data = new JSONObject(answer).getJSONObject("data");
        assertEquals("ann", data.getString("name"));
        assertEquals("t1", data.getString("token"));
        // The openapi route is called without any token header and still runs the logic.
        assertEquals("ann", post("/logic/openapi/echo", "{\"name\":\"ann\"}").getJSONObject("data").getString("name"));
    }

    @Test
    void resultWithHeaderAndContentSetsResponseHeaders() {
        ResponseEntity<String> response = rest.postForEntity("/logic/withHeader", "{}", String.class);
        assertEquals("yes", response.getHeaders().getFirst("X-Test"));
        // A result with header and content is split: the header goes onto the HTTP response and
        // only the content becomes data.
        assertEquals(true, new JSONObject(response.getBody()).getJSONObject("data").getBoolean("ok"));
    }

    @Test
    void resultWithStatusAndMsgFailsAndPlainValueIsWrapped() {
        JSONObject failed = post("/logic/failStatus", "{\"name\":\"x\"}");
        // A result carrying status and msg becomes a failure with code 500, that msg, and data
        // holding the status as the text 400.
        assertEquals(500, failed.getInt("code"));
        assertEquals("bad x", failed.getString("msg"));
        assertEquals("400", failed.getString("data"));
        assertEquals(42, post("/logic/plain", "{}").getJSONObject("data").getInt("value"));
    }

    @Test
    void cachedLogicRunsOnceForTheSameCacheKey() {
        // Both calls share id c1 but differ in other, and the second returns the same n. So the
        // cache key is expected to ignore other, while c2 gets a fresh n.
        double first = post("/logic/cached", "{\"id\":\"c1\",\"other\":1}").getJSONObject("data").getDouble("n");
        double again = post("/logic/cached", "{\"id\":\"c1\",\"other\":2}").getJSONObject("data").getDouble("n");
        double otherKey = post("/logic/cached", "{\"id\":\"c2\"}").getJSONObject("data").getDouble("n");
        assertEquals(first, again);
        assertNotEquals(first, otherKey);
    }

    @Test
    void asyncRoutesAnswerOkAndRunTheLogic() throws InterruptedException {
        // Async routes answer ok at once. The logic's effect, setting the asyncMark system
        // property, is polled for afterwards.
        assertEquals("ok", post("/logic/async/asyncMark", "{\"id\":\"a1\"}").getString("data"));
        assertEquals("a1", awaitAsyncMark("a1"));
        assertEquals("ok", post("/logic/openapi/async/asyncMark", "{\"id\":\"a2\"}").getString("data"));
        assertEquals("a2", awaitAsyncMark("a2"));
    }

    /**
     * Polls up to 50 times at 100 ms each, about 5 seconds. It then returns whatever the property
     * holds, so a timeout shows as an assertion mismatch rather than an exception.
     */
    private String awaitAsyncMark(String expected) throws InterruptedException {
        for (int i = 0; i < 50 && !expected.equals(System.getProperty("asyncMark")); i++) {
            Thread.sleep(100);
        }
        return System.getProperty("asyncMark");
    }

    @Test
    void unregisteredLogicFails() {
        // An unregistered logic name gives HTTP status 500.
        assertEquals(500, rest.postForEntity("/logic/nothing", "{}", String.class).getStatusCode().value());
    }
}
