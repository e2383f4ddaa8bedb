/*
 * Answers an authorized /api/sse request with a new JSEventChannel built on the shared bridge.
 */
package com.jf.serialscreen.rcp.browser.request;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.rcp.browser.bridge.JSBridge;
import com.jf.serialscreen.rcp.browser.bridge.JSEventChannel;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefResourceHandler;
import org.springframework.web.util.UriComponents;

public class SSEResourceRequestHandler extends AsyncResourceRequestHandler {
    public SSEResourceRequestHandler(JSBridge jsBridge, UriComponents uriComponents) {
        super(jsBridge, uriComponents);
    }

    @Override
    public CefResourceHandler dispatch(CefBrowser browser, String method, JSONArray arguments) {
        // Method and arguments are ignored, and each request gets its own channel instance.
        return new JSEventChannel(jsBridge);
    }
}
