/*
 * Holds three fastjson JSON objects as one mutable value, each read and replaced through its own
 * getter and setter without copying or checking.
 */
package com.jf.serialscreen.service.vo;

import com.alibaba.fastjson.JSONObject;

public class CacheDataVo {
    /**
     * Stays null until setUIInfo is called; the same holds for panel and flow.
     */
    private JSONObject uiInfo;
    private JSONObject panel;
    private JSONObject flow;

    public JSONObject getUIInfo() {
        return uiInfo;
    }

    public void setUIInfo(JSONObject uiInfo) {
        this.uiInfo = uiInfo;
    }

    public JSONObject getPanel() {
        return panel;
    }

    public void setPanel(JSONObject panel) {
        this.panel = panel;
    }

    public JSONObject getFlow() {
        return flow;
    }

    public void setFlow(JSONObject flow) {
        this.flow = flow;
    }
}
