/*
 * Bean stored as JSON inside the project's .ea file. create fills the id, device code, brand and
 * version fields. edit keeps id, brand and the version fields from the saved file.
 */
package com.jf.serialscreen.service.info;

import javax.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 工程文件（.ea）的内容，工程位于 path/name/name.ea
 */
@Data
public class ProjectInfo {

    private String id;

    @NotBlank
    private String name;

    /**
     * 工程文件夹所在的目录
     */
    @NotBlank
    private String path;

    @NotBlank
    private String deviceName;

    private String deviceCode;

    /**
     * 设备地址
     */
    private String ip;

    private String brand;

    private int mainVersionCode;

    private int versionCode;

    private int cmsCompatibleStartCode;

    private int cmsCompatibleEndCode;

    private int ideCompatibleStartCode;

    private int ideCompatibleEndCode;
}
