/*
 * Lombok bean for a custom module file; every key without a named field is kept in content, in
 * arrival order.
 */
package com.jf.serialscreen.service.info;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;

/**
 * 自定义模块文件（.edr）的内容；品牌、版本、md5 和密码之外的模块定义原样保存在 content 中
 */
@Data
public class CustomModule {

    private String brand;

    private int minIdeVersion;

    private int mainVersionCode;

    private int versionCode;

    private int ideCompatibleStartCode;

    private int ideCompatibleEndCode;

    /**
     * 内容指纹，保存时重新计算
     */
    private String md5;

    /**
     * 加密保存的模块密码
     */
    private String password;

    /**
     * fastjson writes the content entries flat beside the named fields.
     */
    @JSONField(unwrapped = true)
    private Map<String, Object> content = new LinkedHashMap<>();

    /**
     * Jackson's any-getter and any-setter do the same, so unknown keys round-trip with either
     * library.
     */
    @JsonAnyGetter
    public Map<String, Object> getContent() {
        return content;
    }

    @JsonAnySetter
    public void putContent(String key, Object value) {
        content.put(key, value);
    }
}
