/*
 * Base for the local API endpoints. CEF calls getResourceHandler, which parses the request
 * arguments, reads the "method" query parameter and hands both to the subclass's dispatch. Every
 * exception thrown while parsing or dispatching turns into a JSON failure response instead of
 * propagating into CEF.
 */
package com.jf.serialscreen.rcp.browser.request;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.bridge.JSBridge;
import com.jf.serialscreen.rcp.browser.response.JsonResponseHandler;
import com.jf.serialscreen.rcp.browser.util.CefRequestUtils;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.network.CefRequest;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;

public abstract class AsyncResourceRequestHandler extends CefResourceRequestHandlerAdapter {
    protected JSBridge jsBridge;

    protected UriComponents uriComponents;

    public AsyncResourceRequestHandler(JSBridge jsBridge, UriComponents uriComponents) {
        this.jsBridge = jsBridge;
        this.uriComponents = uriComponents;
    }


    /**
     * Final, so subclasses change only dispatch and keep the same error handling.
     */
    @Override
    public final CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request) {
        try {
            JSONArray arguments = CefRequestUtils.parseArguments(request);
            MultiValueMap<String, String> queryParams = uriComponents.getQueryParams();
            // Null when the URL has no "method" parameter; subclasses get it as is.
            String method = queryParams.getFirst("method");
            return dispatch(browser, method, arguments);
        } catch (CoreException e) {
            e.printStackTrace();
            return new JsonResponseHandler(OperateStatus.failure(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return new JsonResponseHandler(OperateStatus.defaultFailure());
        }
    }

    public abstract CefResourceHandler dispatch(CefBrowser browser, String method, JSONArray arguments);
}
