package com.jf.serialscreen.rcp.browser.response;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.network.CefRequest;

/**
 * Answers an OPTIONS preflight: an empty answer with the CORS headers of StringResourceHandler.
 */
public class CorsOptionsHandler extends CefResourceRequestHandlerAdapter {

    @Override
    public CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request) {
        return new StringResourceHandler("");
    }
}
