/*
 * Adapts a subclass's blocking executeAsync into a deferred JSON response. dispatch does not run
 * the work itself. It wraps the work in an AsyncJsonResponseHandler, which runs it off the CEF
 * thread once CEF asks for the body.
 */
package com.jf.serialscreen.rcp.browser.request;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.bridge.JSBridge;
import com.jf.serialscreen.rcp.browser.response.AsyncJsonResponseHandler;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefResourceHandler;
import org.springframework.web.util.UriComponents;

public abstract class AsyncMessageWrapperHandler extends AsyncResourceRequestHandler {
    public AsyncMessageWrapperHandler(JSBridge jsBridge, UriComponents uriComponents) {
        super(jsBridge, uriComponents);
    }

    @Override
    public final CefResourceHandler dispatch(CefBrowser browser, String method, JSONArray arguments) {
        // Browser, method and arguments are captured now, and the lambda runs later on a pool
        // thread.
        return new AsyncJsonResponseHandler(() -> executeAsync(browser, method, arguments));
    }

    /**
     * Its result is serialized as the JSON body. A CoreException becomes a failure carrying its
     * message.
     */
    public abstract OperateStatus executeAsync(CefBrowser browser, String method, JSONArray arguments);

}
