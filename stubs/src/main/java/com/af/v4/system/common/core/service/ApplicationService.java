package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the framework's application information: the name and the environment type, from
 * the settings spring.application.name and af.env.
 */
@Service
public class ApplicationService {

    private final String applicationName;
    private final EnvType envType;

    public ApplicationService(@Value("${spring.application.name}") String applicationName,
                              @Value("${af.env:DEV}") EnvType envType) {
        this.applicationName = applicationName;
        this.envType = envType;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public EnvType getEnvType() {
        return envType;
    }
}
