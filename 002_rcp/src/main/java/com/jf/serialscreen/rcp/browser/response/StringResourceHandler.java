/*
 * Serves a fixed string as a UTF-8 body with a chosen MIME type and CORS headers that allow GET,
 * POST, OPTIONS and the X-App-Token header. The content is encoded once in the constructor. The
 * declared length comes from the byte array, and a ByteArrayInputStream over the same bytes keeps
 * the read position across readResponse calls.
 */
package com.jf.serialscreen.rcp.browser.response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public class StringResourceHandler extends CefResourceHandlerAdapter {
    private final byte[] contentBytes;
    private final InputStream inputStream;
    private final String mimeType;

    public StringResourceHandler(String content) {
        // The one-argument form defaults to text/plain.
        this(content, "text/plain");
    }

    public StringResourceHandler(String content, String mimeType) {
        this.mimeType = mimeType;
        // Null content becomes an empty body, so the length header is 0 and the first read ends
        // the stream.
        contentBytes = content != null
                ? content.getBytes(StandardCharsets.UTF_8)
                : new byte[0];
        // The stream wraps the same bytes whose length is reported, so header and body agree.
        inputStream = new ByteArrayInputStream(contentBytes);
    }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
        callback.Continue();
        return true;
    }

    @Override
    public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
        response.setMimeType(mimeType);
        response.setStatus(200);
        // These CORS headers let the page send the X-App-Token header that JFRequestHandler
        // checks.
        response.setHeaderByName("Access-Control-Allow-Origin", "*", true);
        response.setHeaderByName("Access-Control-Allow-Methods", "GET, POST, OPTIONS", true);
        response.setHeaderByName("Access-Control-Allow-Headers", "Content-Type, X-App-Token", true);
        responseLength.set(contentBytes.length);
    }

    @Override
    public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
        try {
            // read returns -1 at the end of the stream, and 0 when bytesToRead is 0; both fall
            // through to false.
            int length = inputStream.read(dataOut, 0, bytesToRead);
            if (length > 0) {
                bytesRead.set(length);
                return true;
            }
        } catch (IOException ignored) {
        }
        // Reports zero bytes and returns false, which ends the response.
        bytesRead.set(0);
        return false;
    }
}
