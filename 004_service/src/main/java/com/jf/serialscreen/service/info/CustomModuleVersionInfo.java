/*
 * Exposes the required versioninfo.customModuleMinIdeVersion property statically: startup fails if
 * it is unset, and getMinIdeVersion works only after Spring has created the bean and run init.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 自定义模块版本信息
 */
@Component
public class CustomModuleVersionInfo {

    private static CustomModuleVersionInfo versionInfo;

    /**
     * 能打开本IDE所写模块的最低IDE版本号
     */
    @Value("${versioninfo.customModuleMinIdeVersion}")
    private int minIdeVersion;

    @PostConstruct
    public void init() {
        versionInfo = this;
    }

    public static int getMinIdeVersion() {
        return versionInfo.minIdeVersion;
    }
}
