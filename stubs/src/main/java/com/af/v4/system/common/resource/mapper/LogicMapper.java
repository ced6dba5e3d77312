package com.af.v4.system.common.resource.mapper;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptException;

import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the framework's logic registry. The folder that logic.location names holds
 * logic.json, which maps each alias to its script file and settings:
 * {"alias": {"path": "a.js", "cache": false, "cacheKey": null, "time": 0, "demoteLogicName": null, "callbackApi": false}}.
 * A script is the body of a JavaScript function of data and header.
 */
@Component
public class LogicMapper extends AbstractResourceMapper<LogicMapper.LogicResource> {

    private final Compilable engine = (Compilable) new NashornScriptEngineFactory().getScriptEngine();
    private final Map<String, LogicResource> resources = new LinkedHashMap<>();

    public LogicMapper(ResourceLoader resourceLoader, @Value("${logic.location:classpath:logic/}") String location) throws IOException {
        Resource registry = resourceLoader.getResource(location + "logic.json");
        if (registry.exists()) {
            JSONObject logics = new JSONObject(registry.getContentAsString(StandardCharsets.UTF_8));
            for (String alias : logics.keySet()) {
                JSONObject item = logics.getJSONObject(alias);
                String path = item.getString("path");
                resources.put(alias, new LogicResource(alias, path, resourceLoader.getResource(location + path), item));
            }
        }
    }

    @Override
    public String getResType() {
        return "Logic";
    }

    @Override
    public boolean isSupportCompile() {
        return true;
    }

    @Override
    public Map<String, LogicResource> getAllMap() {
        return resources;
    }

    @Override
    public LogicResource getResource(String key, boolean mustExist, boolean compile) {
        LogicResource resource = resources.get(key);
        if (resource == null && mustExist) {
            throw new ServiceException("Logic[" + key + "]不存在", 404);
        }
        if (resource != null && compile) {
            resource.getSource();
        }
        return resource;
    }

    public LogicResource getResource(String name) {
        return getResource(name, true, false);
    }

    public class LogicResource implements CommonResource<CompiledScript> {

        private final String alias;
        private final String path;
        private final Resource file;
        private final JSONObject settings;
        private CompiledScript source;

        private LogicResource(String alias, String path, Resource file, JSONObject settings) {
            this.alias = alias;
            this.path = path;
            this.file = file;
            this.settings = settings;
        }

        @Override
        public String getAlias() {
            return alias;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public synchronized CompiledScript getSource() {
            if (source == null) {
                try {
                    String body = file.getContentAsString(StandardCharsets.UTF_8);
                    source = engine.compile("(function (data, header) {" + body + "\n})\n//# sourceURL=" + alias);
                } catch (IOException e) {
                    throw new RuntimeException("文件读取失败：" + e.getMessage(), e);
                } catch (ScriptException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            return source;
        }

        public boolean isCache() {
            return settings.optBoolean("cache");
        }

        public String getCacheKey() {
            return settings.optString("cacheKey", null);
        }

        public long getTime() {
            return settings.optLong("time");
        }

        public String getDemoteLogicName() {
            return settings.optString("demoteLogicName", null);
        }

        public boolean isCallbackApi() {
            return settings.optBoolean("callbackApi");
        }
    }
}
