/*
 * Exposes HTTP endpoints under /logic that run a named Logic with the request's parameters and
 * headers, either synchronously or asynchronously, and turn the outcome into an R response. Each
 * entry point merges the body and query parameters into one JSON string and collects the headers,
 * then hands both to runMain, which binds the headers to LogicService.HTTP_HEADER_DATA while the
 * Logic runs. When the Logic's resource enables caching, a synchronous call derives a Redis key
 * from the parameters and computes a miss under a Redis lock on that key, so concurrent callers
 * can share one stored result. buildResponse then unpacks any header/content envelope, normalizes
 * the result type and wraps it in R unless the resource is marked as a callback API.
 */
package com.af.v4.system.runtime.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.common.redis.exception.LockTimeoutException;
import com.af.v4.system.common.resource.constant.CacheKey;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.runtime.annotation.OpenApi;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.DigestUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Logic请求处理
 *
 */
@RestController
@RequestMapping("/logic")
public class LogicController {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogicController.class);

    /**
     * Keys of the envelope a Logic may return: header holds response headers to set and content
     * holds the real payload. value is the key under which buildResponse wraps scalar results.
     */
    private static final String RESPONSE_HEADER = "header";
    private static final String RESPONSE_CONTENT = "content";
    private static final String RESPONSE_VALUE = "value";

    private final LogicService logicService;
    private final LogicMapper logicMapper;
    private final RedisService redisService;

    public LogicController(LogicService logicService, LogicMapper logicMapper, RedisService redisService) {
        this.logicService = logicService;
        this.logicMapper = logicMapper;
        this.redisService = redisService;
    }

    /**
     * 调用Logic请求处理
     *
     * @param logicName Logic名称
     * @param values    Logic请求参数
     * @param response  Http响应
     * @param request   Http请求
     * @return 返回响应内容
     */
    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Object run(@PathVariable String logicName, @RequestBody(required = false) String values, HttpServletResponse response, HttpServletRequest request) {
        // Headers are collected separately from the params because runMain binds them as scoped
        // data instead of passing them inside the params string.
        String params = getRequestParams(values, request);
        JSONObject header = getHeader(request);
        return runMain(logicName, params, header, request, response, false);
    }

    /**
     * 调用异步Logic请求处理
     *
     * @param logicName Logic名称
     * @param values    Logic请求参数
     * @param response  Http响应
     * @param request   Http请求
     * @return 返回响应内容
     */
    @Log(title = "异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/async/{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    public Object runAsync(@PathVariable String logicName, @RequestBody(required = false) String values, HttpServletResponse response, HttpServletRequest request) {
        String params = getRequestParams(values, request);
        JSONObject header = getHeader(request);
        // With isAsync true, runMain returns whatever logicService.runAsync returned, and it is
        // cast here to CompletableFuture.
        CompletableFuture<?> future = (CompletableFuture<?>) runMain(logicName, params, header, request, response, true);

        // The callback only logs. Failures inside the future are never returned to the client, who
        // already got the ok reply below.
        future.whenComplete((r, e) -> {
            if (r != null) {
                LOGGER.info("异步调用结果：{}", r);
            }
            if (e != null) {
                LOGGER.error("异步调用Logic[{}]失败", logicName, e);
            }
        });
        // The reply is sent without waiting for the future to complete.
        return R.ok("ok");
    }

    /**
     * 调用Logic请求处理
     *
     * @param logicName Logic名称
     * @param values    Logic请求参数
     * @param response  Http响应
     * @param request   Http请求
     * @return 返回响应内容
     */
    @Log(title = "无token调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @OpenApi
    public Object runByNoToken(@PathVariable String logicName, @RequestBody(required = false) String values, HttpServletResponse response, HttpServletRequest request) {
        // Handled exactly like run; only the mapping path and the @OpenApi annotation differ.
        return run(logicName, values, response, request);
    }

    /**
     * 调用异步Logic请求处理
     *
     * @param logicName Logic名称
     * @param values    Logic请求参数
     * @param response  Http响应
     * @param request   Http请求
     * @return 返回响应内容
     */
    @Log(title = "无token异步调用Logic", businessType = BusinessType.LOGIC)
    @RequestMapping(value = "/openapi/async/{logicName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @OpenApi
    public Object runAsyncByNoToken(@PathVariable String logicName, @RequestBody(required = false) String values, HttpServletResponse response, HttpServletRequest request) {
        return runAsync(logicName, values, response, request);
    }

    /**
     * A body that starts with { and ends with } is parsed as an object, and an empty body starts
     * an empty object. Any other non-empty body is kept under "str" together with the request
     * headers under "header". Query or form parameters are then added by their first value only
     * and never override a key already taken from the body. Example: body {"a":1} with ?a=2&b=3
     * gives {"a":1,"b":"3"}.
     */
    private String getRequestParams(String values, HttpServletRequest request) {
        JSONObject paramsJson;
        if (StringUtils.isEmpty(values)) {
            paramsJson = new JSONObject();
        } else if (values.startsWith("{") && values.endsWith("}")) {
            // A body with braces at both ends that is not valid JSON makes the JSONObject
            // constructor throw.
            paramsJson = new JSONObject(values);
        } else {
            paramsJson = new JSONObject();
            paramsJson.put("str", values);
            paramsJson.put(RESPONSE_HEADER, getHeader(request));
        }
        Map<String, String[]> parameterMap = request.getParameterMap();
        parameterMap.forEach((key, value) -> {
            if (value.length > 0 && !paramsJson.has(key)) {
                paramsJson.put(key, value[0]);
            }
        });

        return paramsJson.toString();
    }

    /**
     * getHeader returns one value per name, so only the first value of a repeated header is kept.
     * A null enumeration, which the servlet API allows when headers cannot be read, yields an
     * empty object.
     */
    private JSONObject getHeader(HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        JSONObject header = new JSONObject();
        if (headerNames != null) {
            while (headerNames.hasMoreElements()) {
                String headerName = headerNames.nextElement();
                header.put(headerName, request.getHeader(headerName));
            }
        }
        return header;
    }

    private Object runMain(String logicName, String values, JSONObject header, HttpServletRequest request, HttpServletResponse response, boolean isAsync) {
        // 记录请求唯一标识
        String requestId = request.getHeader("X-Request-ID");
        if (requestId != null) {
            LOGGER.info("请求唯一标识：{}", requestId);
        }
        // 绑定当前请求的请求头数据
        return ScopedValue.where(LogicService.HTTP_HEADER_DATA, header).call(() -> {
            LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
            // 是否启用缓存
            boolean isEnableCache = resource.isCache();
            // Routing: with no cache, the Logic runs plainly or asynchronously. With cache and
            // async, it runs asynchronously and the cache is ignored. Otherwise the cached path
            // below is taken.
            if (!isEnableCache) {
                // 启用普通运行
                if (isAsync) {
                    return logicService.runAsync(logicName, values, null);
                } else {
                    return buildResponse(logicName, logicService.run(logicName, values, null), response);
                }
            }
            String cacheKeyValue = resource.getCacheKey();
            // 启用缓存
            if (isAsync) {
                // 异步和缓存不共用
                LOGGER.warn("Logic不支持异步和缓存共用，异步请求Logic[{}]将跳过获取缓存", logicName);
                return logicService.runAsync(logicName, values, null);
            } else {
                if (!values.startsWith("{")) {
                    LOGGER.warn("Logic[{}]的请求参数不满足获取自定义缓存Key，将跳过获取缓存", logicName);
                    return buildResponse(logicName, logicService.run(logicName, values, null), response);
                }
                JSONObject params = new JSONObject(values);

                String paramsStr;
                // The key part is the raw value of the param named by the resource's cacheKey when
                // that param is present. Otherwise it is the MD5 hex of all params serialized with
                // map keys sorted, so {"b":2,"a":1} and {"a":1,"b":2} hit the same entry. Example:
                // cacheKey "id" with params {"id":7,"x":1} uses "7" and ignores x.
                if (Optional.ofNullable(cacheKeyValue).isPresent() && params.has(cacheKeyValue)) {
                    paramsStr = params.get(cacheKeyValue).toString();
                } else {
                    // 获取并排序参数
                    paramsStr = DigestUtils.md5DigestAsHex(JSON.toJSONString(params.toMap(), JSONWriter.Feature.SortMapEntriesByKeys).getBytes(StandardCharsets.UTF_8));
                }

                String cacheKey = CacheKey.getLogicDataCacheKey(logicName, paramsStr);
                // Reading once before locking lets a hit return without contending for the lock.
                Object cacheResult = redisService.get(cacheKey);
                if (cacheResult != null) {
                    LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
                    return buildResponse(logicName, cacheResult, response);
                }
                try {
                    // 缓存时间(秒)，当为0时，每次均正常调用
                    long cacheTime = resource.getTime();
                    // The lock uses the same key as the cached data, and its second argument drops
                    // to 0 when the cache time is 0 or less. Inside the lock the cache is read
                    // again, because another holder may have stored the result while this thread
                    // waited.
                    Object result = redisService.lock(cacheKey, cacheTime <= 0 ? 0 : 60, 300, () -> {
                        // A cache time of 0 or less runs the Logic on every call under the lock
                        // and stores nothing.
                        if (cacheTime <= 0) {
                            return logicService.run(logicName, values, null);
                        }
                        Object newCacheResult = redisService.get(cacheKey);
                        if (newCacheResult != null) {
                            LOGGER.info("Logic[{}]命中缓存，参数：{}", logicName, values);
                            return newCacheResult;
                        }
                        newCacheResult = logicService.run(logicName, values, null);
                        // A null result is not stored, so the next request runs the Logic again.
                        if (newCacheResult != null) {
                            redisService.set(cacheKey, newCacheResult, cacheTime);
                            LOGGER.info("Logic[{}]缓存成功，存活时间：{}秒", logicName, cacheTime);
                        }
                        return newCacheResult;
                    });
                    return buildResponse(logicName, result, response);
                } catch (LockTimeoutException e) {
                    // When the lock times out, the resource's demote Logic, if one is named, runs
                    // with the same params. Its response is still built with the original Logic's
                    // resource settings. Without a demote Logic, a 409 ServiceException reports a
                    // duplicate request.
                    String demoteLogicName = resource.getDemoteLogicName();
                    if (demoteLogicName != null) {
                        return buildResponse(logicName, logicService.run(demoteLogicName, values, null), response);
                    } else {
                        throw new ServiceException("重复请求", 409);
                    }
                }
            }
        });
    }

    /**
     * 构建Logic请求响应信息
     */
    private Object buildResponse(String logicName, Object runResult, HttpServletResponse response) {
        // Only a JSONObject holding both header and content counts as an envelope. Each header
        // entry is set on the response as a string, and only content is carried forward.
        if (runResult instanceof JSONObject runObject && runObject.has(RESPONSE_HEADER) && runObject.has(RESPONSE_CONTENT)) {
            // 放入header信息
            JSONObject paramHeader = runObject.getJSONObject(RESPONSE_HEADER);
            for (String key : paramHeader.keySet()) {
                response.setHeader(key, String.valueOf(paramHeader.get(key)));
            }
            // 解包content信息
            runResult = runObject.get(RESPONSE_CONTENT);
        }
        LogicMapper.LogicResource resource = logicMapper.getResource(logicName);
        Object result;
        // org.json objects and arrays become java.util Map and List. Maps, collections and null
        // pass through unchanged.
        if (runResult instanceof JSONObject runObject) {
            result = runObject.toMap();
        } else if (runResult instanceof JSONArray runArray) {
            result = runArray.toList();
        } else if ((runResult instanceof Map) || (runResult instanceof Collection<?>)) {
            result = runResult;
        } else if (runResult == null) {
            result = null;
        } else {
            // 统一数据包装为map
            if (resource.isCallbackApi()) {
                result = runResult;
            } else {
                Map<String, Object> map = new HashMap<>(1);
                map.put(RESPONSE_VALUE, runResult);
                result = map;
            }
        }
        // Callback APIs receive the normalized result without the R wrapper.
        if (resource.isCallbackApi()) {
            return result;
        }
        // A map carrying status is read as a status envelope. Status "200" with data gives
        // R.ok(data). Any other status with msg gives R.fail(status, msg); for example,
        // {"status":500,"msg":"x"} gives R.fail("500","x"). A map with a status but without the
        // matching key falls through and is wrapped whole.
        if (result instanceof Map<?, ?> map && map.containsKey("status")) {
            String status = map.get("status").toString();
            if (status.equals("200") && map.containsKey("data")) {
                return R.ok(map.get("data"));
            } else if (!status.equals("200") && map.containsKey("msg")) {
                return R.fail(status, (String) map.get("msg"));
            }
        }
        return R.ok(result);
    }
}
