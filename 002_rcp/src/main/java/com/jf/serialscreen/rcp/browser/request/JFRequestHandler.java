package com.jf.serialscreen.rcp.browser.request;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.bridge.JSBridge;
import com.jf.serialscreen.rcp.browser.response.CorsOptionsHandler;
import com.jf.serialscreen.rcp.browser.response.StringResourceHandler;
import com.jf.serialscreen.rcp.browser.router.JSApiRouter;

import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class JFRequestHandler extends CefRequestHandlerAdapter {
    private String token;
    private JSBridge jsBridge;
    private JSApiRouter jsApiRouter;

    public JFRequestHandler(String token, JSBridge jsBridge, JSApiRouter jsApiRouter) {
        this.token = token;
        this.jsBridge = jsBridge;
        this.jsApiRouter = jsApiRouter;
    }

    /**
     * Links that open a new tab open nothing.
     */
    @Override
    public boolean onOpenURLFromTab(CefBrowser browser, CefFrame frame, String targetUrl, boolean userGesture) {
        // Returning true cancels the navigation, so a new tab or window never opens.
        return true;
    }

    @Override
    public CefResourceRequestHandler getResourceRequestHandler(
            CefBrowser browser,
            CefFrame frame,
            CefRequest request,
            boolean isNavigation,
            boolean isDownload,
            String requestInitiator,
            BoolRef disableDefaultHandling) {

        //拦截地控制h5访问其余地址
        String url = request.getURL();
        String frameUrl = frame.getURL();
        // A blank frame URL skips this check; any non-local frame gets no API handler.
        if (StringUtils.isNotBlank(frameUrl) && !isLocalFrame(frameUrl)) {
            return null;
        }

        UriComponents uriComponents = UriComponentsBuilder.fromUriString(url).build();
        String host = uriComponents.getHost();
        if (!"127.0.0.1".equals(host)) {
            return null;
        }

        String path = uriComponents.getPath();

        // The token is handed out with no check, so any page in a local frame can read it and then
        // call the guarded endpoints.
        if ("/api/token".equals(path)) {
            return new CefResourceRequestHandlerAdapter() {
                @Override
                public CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request) {
                    return new StringResourceHandler(token, "text/plain");
                }
            };
        }

        if ("/api/sse".equals(path)) {
            // For SSE the token comes from the query string, e.g. /api/sse?token=..., not from a
            // header.
            String tokenStr = uriComponents.getQueryParams().getFirst("token");
            if (!token.equals(tokenStr)) {
                return null;
            }
            return new SSEResourceRequestHandler(jsBridge, uriComponents);
        }

        // 动态放行OPTIONS预检请求
        String method = request.getMethod();
        // Preflight is answered before the header check, since a CORS preflight does not carry the
        // X-App-Token value.
        if ("OPTIONS".equalsIgnoreCase(method)) {
            return new CorsOptionsHandler();
        }

        String tokenStr = request.getHeaderByName("X-App-Token");

        // A missing header gives null, and token.equals(null) is false, so the request is
        // rejected.
        if (!token.equals(tokenStr)) {
            return null;
        }

        if ("/api/message".equals(path)) {
            // "Response" calls are consumed by the base class; every other method goes to the
            // router synchronously on the request thread.
            return new SyncMessageRequestHandler(jsBridge, uriComponents) {
                @Override
                public OperateStatus execute(CefBrowser browser, String method, JSONArray arguments) {
                    return jsApiRouter.routeSync(browser, method, arguments);
                }
            };
        }

        if ("/api/message/async".equals(path)) {
            // The router call runs later on a pool thread, after CEF asks for the body.
            return new AsyncMessageWrapperHandler(jsBridge, uriComponents) {
                @Override
                public OperateStatus executeAsync(CefBrowser browser, String method, JSONArray arguments) {
                    return jsApiRouter.routeAsync(browser, method, arguments);
                }
            };
        }

        return null;
    }

    private static boolean isLocalFrame(String frameUrl) {
        try {
            UriComponents frameComponents = UriComponentsBuilder.fromUriString(frameUrl).build();
            String scheme = frameComponents.getScheme();
            String host = frameComponents.getHost();
            if ("file".equals(scheme)) {
                return true;
            }
            if ("app".equals(scheme)) {
                return "myscreen".equals(host);
            }
            if ("http".equals(scheme)) {
                return "127.0.0.1".equals(host) || "localhost".equals(host);
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return false;
    }
}
