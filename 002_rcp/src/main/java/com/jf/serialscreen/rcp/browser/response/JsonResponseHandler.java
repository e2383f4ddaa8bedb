/*
 * Sends a fixed JSON body built from any object. The object is serialized once in the constructor.
 * The body is then reported as ready straight away and copied out in chunks as CEF asks for it,
 * with a permissive CORS header.
 */
package com.jf.serialscreen.rcp.browser.response;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public class JsonResponseHandler extends CefResourceHandlerAdapter {

    private final byte[] responseBytes;
    private int offset = 0;

    /**
     * Serialization happens here, so the byte count is final before CEF asks for headers.
     */
    public JsonResponseHandler(Object responseObject) {
        String jsonString = JSONObject.toJSONString(responseObject);
        this.responseBytes = jsonString.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
        // Nothing to wait for, so the request continues at once.
        callback.Continue();
        return true;
    }

    @Override
    public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
        response.setMimeType("application/json");
        response.setStatus(200);
        response.setHeaderByName("Access-Control-Allow-Origin", "*", true);
        // The exact byte length lets CEF know when the body ends.
        responseLength.set(this.responseBytes.length);
    }

    @Override
    public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
        // offset reaching the array length ends the stream with false.
        if (this.offset >= this.responseBytes.length) {
            return false;
        }

        int bytesAvailable = this.responseBytes.length - this.offset;
        // Example: 50 bytes read with bytesToRead 32 gives 32, then 18, then false.
        int bytesCanCopy = Math.min(bytesToRead, bytesAvailable);

        System.arraycopy(this.responseBytes, this.offset, dataOut, 0, bytesCanCopy);
        this.offset += bytesCanCopy;

        bytesRead.set(bytesCanCopy);
        return true;
    }

    @Override
    public void cancel() {

    }
}
