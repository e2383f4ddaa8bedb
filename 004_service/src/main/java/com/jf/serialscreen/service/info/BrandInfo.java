/*
 * Spring bean that publishes the ea.brand property, defaulting to ccslic, both as a system
 * property and through the static getBrand, which also returns ccslic before init runs or when the
 * value is blank.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * BrandInfo
 */
@Component
public class BrandInfo {

    private static BrandInfo versionInfo;

    @Value("${ea.brand:ccslic}")
    private String brand;

    @PostConstruct
    public void init() {
        versionInfo = this;

        System.setProperty("ea.brand", brand);
    }

    public static String getBrand() {
        if (versionInfo == null || versionInfo.brand == null || versionInfo.brand.isBlank()) {
            return "ccslic";
        }

        return versionInfo.brand;
    }

}
