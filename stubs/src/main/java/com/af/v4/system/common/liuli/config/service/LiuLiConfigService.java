package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the configuration centre: the config {name}.json is read from the location that
 * liuli.config.location names.
 */
@Service
public class LiuLiConfigService {

    private final ResourceLoader resourceLoader;
    private final String location;

    public LiuLiConfigService(ResourceLoader resourceLoader, @Value("${liuli.config.location:classpath:}") String location) {
        this.resourceLoader = resourceLoader;
        this.location = location;
    }

    public JSONObject get(String name) {
        return get(name, false);
    }

    /**
     * The config of that name; a missing one gives a ServiceException when mustExist, else an
     * empty object.
     */
    public JSONObject get(String name, boolean mustExist) {
        Resource resource = resourceLoader.getResource(location + name + ".json");
        if (!resource.exists()) {
            if (mustExist) {
                throw new ServiceException("配置[" + name + "]不存在");
            }
            return new JSONObject();
        }
        try {
            return new JSONObject(resource.getContentAsString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
