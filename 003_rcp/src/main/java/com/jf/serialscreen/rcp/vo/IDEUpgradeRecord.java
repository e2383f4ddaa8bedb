/*
 * Mutable bean describing one upgrade release: an id, two version string and code pairs
 * (cur-prefixed and plain), a retention level, release notes, a package download URL, and minimum
 * and maximum compatibility bounds for the IDE, the app and the CMS. It has no logic beyond getter
 * and setter pairs, and every field stays null until its setter is called. The numeric fields are
 * boxed Integer, so null means unset and must be checked before unboxing or comparing codes.
 */
package com.jf.serialscreen.rcp.vo;

import java.util.Date;

public class IDEUpgradeRecord {
    
    private String id;
    /**
     * curVersionCode and curVersion are a separate pair from versionCode and version; nothing in
     * this class links or compares the two.
     */
    private Integer curVersionCode;
    private String curVersion;
    private String version;//版本号
    private Integer versionCode;//版本号
    private Integer lv;//版本保留等级
    private String description;//版本更新故事描述
    
    //版本兼容性
    private Integer minIdeCompatibleVersion;
    /**
     * Each min or max bound is a plain boxed integer set on its own; the class never checks a min
     * against its max.
     */
    private Integer maxIdeCompatibleVersion;
    private Integer minAppCompatibleVersion;
    private Integer maxAppCompatibleVersion;
    
    private Integer minCMSCompatibleVersion;
    /**
     * Text form kept beside minCMSCompatibleVersion; the two are set by separate setters, so
     * keeping them in step is the caller's job.
     */
    private String minCMSCompatibleVersionText;
    private Integer maxCMSCompatibleVersion;
    private String url; //包下载地址
    private String modifyBug;//修复bug(优化项) 
    private String newFeature;//新特性
    /**
     * The getter and setter pass the same mutable Date reference through, so changing a returned
     * Date changes this record too.
     */
    private Date lastUpdateTime;
    
    
    /**
     * Accessors below only read or assign their field, with no validation, conversion or
     * defaulting.
     */
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public Integer getVersionCode() {
        return versionCode;
    }
    public void setVersionCode(Integer versionCode) {
        this.versionCode = versionCode;
    }
    public Integer getLv() {
        return lv;
    }
    public void setLv(Integer lv) {
        this.lv = lv;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getModifyBug() {
        return modifyBug;
    }
    public void setModifyBug(String modifyBug) {
        this.modifyBug = modifyBug;
    }
    public String getNewFeature() {
        return newFeature;
    }
    public void setNewFeature(String newFeature) {
        this.newFeature = newFeature;
    }
    public Integer getMinIdeCompatibleVersion() {
        return minIdeCompatibleVersion;
    }
    public void setMinIdeCompatibleVersion(Integer minIdeCompatibleVersion) {
        this.minIdeCompatibleVersion = minIdeCompatibleVersion;
    }
    public Integer getMaxIdeCompatibleVersion() {
        return maxIdeCompatibleVersion;
    }
    public void setMaxIdeCompatibleVersion(Integer maxIdeCompatibleVersion) {
        this.maxIdeCompatibleVersion = maxIdeCompatibleVersion;
    }

    public Integer getMinCMSCompatibleVersion() {
        return minCMSCompatibleVersion;
    }
    public void setMinCMSCompatibleVersion(Integer minCMSCompatibleVersion) {
        this.minCMSCompatibleVersion = minCMSCompatibleVersion;
    }
    public String getMinCMSCompatibleVersionText() {
        return minCMSCompatibleVersionText;
    }
    public void setMinCMSCompatibleVersionText(String minCMSCompatibleVersionText) {
        this.minCMSCompatibleVersionText = minCMSCompatibleVersionText;
    }
    public Integer getMaxCMSCompatibleVersion() {
        return maxCMSCompatibleVersion;
    }
    public void setMaxCMSCompatibleVersion(Integer maxCMSCompatibleVersion) {
        this.maxCMSCompatibleVersion = maxCMSCompatibleVersion;
    }
    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }
    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    public Integer getMinAppCompatibleVersion() {
        return minAppCompatibleVersion;
    }
    public void setMinAppCompatibleVersion(Integer minAppCompatibleVersion) {
        this.minAppCompatibleVersion = minAppCompatibleVersion;
    }
    public Integer getMaxAppCompatibleVersion() {
        return maxAppCompatibleVersion;
    }
    public void setMaxAppCompatibleVersion(Integer maxAppCompatibleVersion) {
        this.maxAppCompatibleVersion = maxAppCompatibleVersion;
    }
    public Integer getCurVersionCode() {
        return curVersionCode;
    }
    public void setCurVersionCode(Integer curVersionCode) {
        this.curVersionCode = curVersionCode;
    }
    public String getCurVersion() {
        return curVersion;
    }
    public void setCurVersion(String curVersion) {
        this.curVersion = curVersion;
    }
    
}
