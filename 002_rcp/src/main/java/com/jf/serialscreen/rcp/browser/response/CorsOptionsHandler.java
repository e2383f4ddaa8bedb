package com.jf.serialscreen.rcp.browser.response;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandler;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

/**
 * Answers an OPTIONS preflight: 204 with the same CORS headers as StringResourceHandler.
 */
public class CorsOptionsHandler extends CefResourceRequestHandlerAdapter {

    @Override
    public CefResourceHandler getResourceHandler(CefBrowser browser, CefFrame frame, CefRequest request) {
        return new CefResourceHandlerAdapter() {
            @Override
            public boolean processRequest(CefRequest request, CefCallback callback) {
                callback.Continue();
                return true;
            }

            @Override
            public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
                response.setStatus(204);
                response.setHeaderByName("Access-Control-Allow-Origin", "*", true);
                response.setHeaderByName("Access-Control-Allow-Methods", "GET, POST, OPTIONS", true);
                response.setHeaderByName("Access-Control-Allow-Headers", "Content-Type, X-App-Token", true);
                responseLength.set(0);
            }

            @Override
            public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
                bytesRead.set(0);
                return false;
            }
        };
    }
}
