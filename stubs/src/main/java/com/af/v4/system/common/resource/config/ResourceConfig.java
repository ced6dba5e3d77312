package com.af.v4.system.common.resource.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the framework's resource settings: the upload mode, from resource.upload-mode.
 */
@Component
public class ResourceConfig {

    @Value("${resource.upload-mode:server}")
    private String resUploadMode;

    public String getResUploadMode() {
        return resUploadMode;
    }
}
