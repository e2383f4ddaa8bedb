package com.jf.serialscreen.rcp.browser.router;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.core.status.OperateStatus;

import org.cef.browser.CefBrowser;

/**
 * Runs on the routing caller's thread, and any exception it throws propagates to that caller.
 */
@FunctionalInterface
public interface JSSyncMethodHandler {
    /**
     * 同步处理方法
     * @param browser 浏览器信息
     * @param arguments 同步调用参数
     * @return 同步调用返回结果
     */
    OperateStatus handle(CefBrowser browser, JSONArray arguments);
}
