/*
 * Spring bean whose injected version and compatibility codes are exposed through static getters.
 * init stores the bean in a static field once injection is done. The getters therefore work from
 * code that has no access to the Spring context, but calling any of them before init runs throws
 * NullPointerException. Every property except versioninfo.version, which defaults to 1.0.0, has no
 * default and must be configured for the bean to be created.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 版本信息
 */
@Component
public class VersionInfo {

    private static VersionInfo versionInfo;

    /**
     * IDE大版本号
     */
    @Value("${versioninfo.ideMainVersionCode}")
    private int ideMainVersionCode;
    /**
     * IDE细节版本号
     */
    @Value("${versioninfo.ideVersionCode}")
    private int ideVersionCode;
    /**
     * IDE展示版本号
     */
    @Value("${versioninfo.version:1.0.0}")
    private String version;
    /**
     * cms中对自定义模块的兼容起始版本号
     */
    @Value("${versioninfo.cmsCompatibleStartCode}")
    private int cmsCompatibleStartCode;
    /**
     * cms中对自定义模块的兼容结束版本号
     */
    @Value("${versioninfo.cmsCompatibleEndCode}")
    private int cmsCompatibleEndCode;

    /**
     * Compatible IDE code range, stamped into each newly created custom module by
     * CustomModuleService.
     */
    @Value("${versioninfo.ideCompatibleStartCode}")
    private int ideCompatibleStartCode;
    @Value("${versioninfo.ideCompatibleEndCode}")
    private int ideCompatibleEndCode;

    @Value("${versioninfo.appCompatibleStartCode}")
    private int appCompatibleStartCode;
    @Value("${versioninfo.appCompatibleEndCode}")
    private int appCompatibleEndCode;

    @PostConstruct
    public void init() {
        versionInfo = this;
    }

    public static int getIdeMainVersionCode() {
        return versionInfo.ideMainVersionCode;
    }

    public static int getIdeVersionCode() {
        return versionInfo.ideVersionCode;
    }

    public static String getVersion() {
        return versionInfo.version;
    }

    public static int getCmsCompatibleStartCode() {
        return versionInfo.cmsCompatibleStartCode;
    }

    public static int getCmsCompatibleEndCode() {
        return versionInfo.cmsCompatibleEndCode;
    }

    public static int getIdeCompatibleStartCode() {
        return versionInfo.ideCompatibleStartCode;
    }

    public static int getIdeCompatibleEndCode() {
        return versionInfo.ideCompatibleEndCode;
    }

    public static int getAppCompatibleStartCode() {
        return versionInfo.appCompatibleStartCode;
    }

    public static int getAppCompatibleEndCode() {
        return versionInfo.appCompatibleEndCode;
    }

}
