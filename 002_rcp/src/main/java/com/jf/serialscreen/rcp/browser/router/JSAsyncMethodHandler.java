package com.jf.serialscreen.rcp.browser.router;

import com.alibaba.fastjson.JSONArray;

import org.cef.browser.CefBrowser;

/**
 * Implementations must eventually call callback.success or failure, because the router waits at
 * most one minute.
 */
@FunctionalInterface
public interface JSAsyncMethodHandler {
    /**
     * 异步处理方法
     * @param browser 浏览器
     * @param arguments 参数
     * @param callback 响应回调
     */
    void handle(CefBrowser browser, JSONArray arguments, JSCallback callback);
}
