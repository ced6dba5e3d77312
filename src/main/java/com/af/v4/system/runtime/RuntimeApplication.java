/*
 * Starts the Spring Boot service, scanning components across com.af.v4.system, including its
 * common packages, not only the runtime package.
 */
package com.af.v4.system.runtime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 服务启动类
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class RuntimeApplication {

    public static void main(String[] args) {
        SpringApplication.run(RuntimeApplication.class, args);
    }
}
