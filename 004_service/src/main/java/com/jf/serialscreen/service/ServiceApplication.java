/*
 * Spring Boot entry point; run scans for components from this package down and starts the service
 * with the given arguments.
 */
package com.jf.serialscreen.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 服务入口；在桌面程序中由 E4LifeCycle 启动
 */
@SpringBootApplication
public class ServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(ServiceApplication.class, args);
    }
}
