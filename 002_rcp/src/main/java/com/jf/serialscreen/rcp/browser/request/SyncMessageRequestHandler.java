/*
 * Serves /api/message synchronously. A "Response" call completes a pending bridge session. Any
 * other method goes to the subclass's execute, and its status becomes the JSON body.
 */
package com.jf.serialscreen.rcp.browser.request;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.bridge.JSBridge;
import com.jf.serialscreen.rcp.browser.response.JsonResponseHandler;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefResourceHandler;
import org.springframework.web.util.UriComponents;

public abstract class SyncMessageRequestHandler extends AsyncResourceRequestHandler {
    public SyncMessageRequestHandler(JSBridge jsBridge, UriComponents uriComponents) {
        super(jsBridge, uriComponents);
    }

    @Override
    public final CefResourceHandler dispatch(CefBrowser browser, String method, JSONArray arguments) {
        // Answers to earlier bridge calls arrive on the same endpoint. They never reach execute.
        if ("Response".equals(method)) {
            // If arguments is null or empty this throws, and getResourceHandler turns that into
            // the generic failure.
            String session = arguments.getString(0);
            // Example: ["s1"] gives session "s1" with a null result; ["s1", 5] gives result 5.
            Object result = arguments.size() > 1 ? arguments.get(1) : null;
            jsBridge.onResponseReceived(session, result);
            return new JsonResponseHandler(OperateStatus.defaultSuccess());
        }

        OperateStatus status = execute(browser, method, arguments);
        return new JsonResponseHandler(status);
    }

    public abstract OperateStatus execute(CefBrowser browser, String method, JSONArray arguments);
}
