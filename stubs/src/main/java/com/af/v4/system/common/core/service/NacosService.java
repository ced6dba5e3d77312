package com.af.v4.system.common.core.service;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the service registry: a service is registered when the setting
 * nacos.services.{name} gives its address.
 */
@Service
public class NacosService {

    private final Environment environment;

    public NacosService(Environment environment) {
        this.environment = environment;
    }

    public boolean isServiceRegistered(String serviceName) {
        return getServiceAddress(serviceName) != null;
    }

    public String getServiceAddress(String serviceName) {
        return environment.getProperty("nacos.services." + serviceName);
    }
}
