package com.af.v4.system.common.logic.service;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.service.NacosService;
import com.af.v4.system.common.resource.mapper.LogicMapper;

import java.util.concurrent.CompletableFuture;

import javax.script.Bindings;
import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClient;

/**
 * Stand-in for the framework's logic engine. A logic is the body of a JavaScript function run
 * with Nashorn: it sees data (its params) and header, and what it returns is its result, objects
 * and arrays as JSONObject and JSONArray. Each run has a global of its own.
 */
@Service
public class LogicService {

    public static final ScopedValue<JSONObject> HTTP_HEADER_DATA = ScopedValue.newInstance();

    private final LogicMapper logicMapper;
    private final NacosService nacosService;
    private final RestClient restClient = RestClient.create();

    public LogicService(LogicMapper logicMapper, NacosService nacosService) {
        this.logicMapper = logicMapper;
        this.nacosService = nacosService;
    }

    public Object run(String name, JSONObject params) {
        return run(name, params.toString(), null);
    }

    public Object run(String name, String params, JSONObject header) {
        JSONObject runHeader = header != null ? header : HTTP_HEADER_DATA.orElse(new JSONObject());
        LogicMapper.LogicResource resource = logicMapper.getResource(name);
        try {
            CompiledScript script = resource.getSource();
            Bindings global = script.getEngine().createBindings();
            ScriptObjectMirror json = (ScriptObjectMirror) global.get("JSON");
            Object result = ((ScriptObjectMirror) script.eval(global)).call(null,
                    json.callMember("parse", params), json.callMember("parse", runHeader.toString()));
            if (result instanceof ScriptObjectMirror mirror) {
                if (mirror.isFunction() || ScriptObjectMirror.isUndefined(mirror)) {
                    return null;
                }
                String text = (String) json.callMember("stringify", mirror);
                return mirror.isArray() ? new JSONArray(text) : new JSONObject(text);
            }
            return ScriptObjectMirror.isUndefined(result) ? null : result;
        } catch (NashornException e) {
            throw new LogicException("Logic[" + name + "]执行失败：" + e.getMessage(),
                    name + NashornException.getScriptStackString(e), e);
        } catch (ScriptException | RuntimeException e) {
            throw new LogicException("Logic[" + name + "]执行失败：" + e.getMessage(), name, e);
        }
    }

    public CompletableFuture<Object> runAsync(String name, String params, JSONObject header) {
        JSONObject runHeader = header != null ? header : HTTP_HEADER_DATA.orElse(new JSONObject());
        return CompletableFuture.supplyAsync(() -> run(name, params, runHeader));
    }

    /**
     * Runs a logic of another service, at the address that the registry gives, and gives back
     * the data of its answer.
     */
    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        String answer = restClient.post()
                .uri(nacosService.getServiceAddress(serviceName) + "/logic/" + logicName)
                .contentType(MediaType.APPLICATION_JSON)
                .body(params.toString())
                .retrieve()
                .body(String.class);
        return new JSONObject(answer).optJSONObject("data", new JSONObject());
    }
}
