/*
 * Builds a url with query parameters through chained calls on one mutable object: create wraps a
 * base url, each named parameter method passes through append, and toUrl returns the accumulated
 * text.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.service.info.AIInfo;
import com.jf.serialscreen.service.info.VersionInfo;

/**
 * 拼接url参数
 */
public class UrlUtil {
    private String path;
    /**
     * Stays true until the first parameter is added; getJoin clears it, so only the first
     * separator is "?".
     */
    private boolean first = true;

    private UrlUtil(String path) {
        this.path = path;
    }

    /**
     * Example: create("a").append("x","1").append("y","2") produces a?x=1&y=2.
     */
    private String getJoin() {
        String join = first ? "?" : "&";
        first = false;
        return join;
    }

    /**
     * 添加语言参数
     *
     * @return UrlUtil
     */
    public UrlUtil language() {
        append("lang", ConfigINIUtil.getNL());
        return this;
    }

    /**
     * 添加版本号参数
     *
     * @return UrlUtil
     */
    public UrlUtil version() {
        append("version", VersionInfo.getVersion());
        return this;
    }

    /**
     * 添加构建时间参数
     *
     * @return UrlUtil
     */
    public UrlUtil buildTime() {
        append("buildTime", BuildTimeUtil.getBuildTime());
        return this;
    }

    /**
     * 添加时间戳参数
     *
     * @return UrlUtil
     */
    public UrlUtil time() {
        // Milliseconds since the epoch, so separate calls can give different urls.
        append("t", String.valueOf(System.currentTimeMillis()));
        return this;
    }

    public UrlUtil ai() {
        append("ai", String.valueOf(AIInfo.isOpen()));
        return this;
    }

    /**
     * 添加自定义参数
     *
     * @param key    参数key
     * @param value  参数值
     * @return UrlUtil
     */
    public UrlUtil append(String key, String value) {
        path = path + getJoin() + key + "=" + value;
        return this;
    }

    public String toUrl() {
        return path;
    }

    public static UrlUtil create(String url) {
        return new UrlUtil(url);
    }

    /**
     * Returns the same text as toUrl.
     */
    @Override
    public String toString() {
        return toUrl();
    }
}
