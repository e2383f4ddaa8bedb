/*
 * Streams a JSON body whose content is computed asynchronously. processRequest starts the action
 * on the common fork-join pool and returns at once. When the action finishes, the result is
 * serialized into responseBytes and callback.Continue tells CEF to go on with getResponseHeaders
 * and then readResponse. readResponse then hands out the bytes in chunks, tracked by offset.
 */
package com.jf.serialscreen.rcp.browser.response;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

public class AsyncJsonResponseHandler extends CefResourceHandlerAdapter {
    /**
     * Null until the future completes; written on the pool thread, read on CEF's thread after
     * Continue.
     */
    private byte[] responseBytes = null;
    private int offset = 0;
    /**
     * Exceptions it throws are mapped to failure statuses, not rethrown.
     */
    private final Callable<Object> asyncAction;

    public AsyncJsonResponseHandler(Callable<Object> asyncAction) {
        this.asyncAction = asyncAction;
    }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
        // supplyAsync with no executor runs on ForkJoinPool.commonPool, so a slow action holds a
        // shared pool thread.
        CompletableFuture.supplyAsync(()->{
            Object operateStatus=null;
            try {
                operateStatus = asyncAction.call();
            } catch (CoreException coreException) {
                coreException.printStackTrace();
                operateStatus = OperateStatus.failure(coreException.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                operateStatus = OperateStatus.defaultFailure();
            }
            return operateStatus;
        }).whenComplete((r, t)->{
            Object result = r;
            if(t!=null){
                result = OperateStatus.failure(t.getMessage());
            }

            // A JSONObject is written as is; any other value, such as an OperateStatus or null,
            // goes through fastjson's serializer.
            String jsonString = result instanceof JSONObject ? ((JSONObject) result).toJSONString() : JSONObject.toJSONString(result);
            this.responseBytes = jsonString.getBytes(StandardCharsets.UTF_8);
            // Called only after responseBytes is set, so the later callbacks see the body.
            callback.Continue();
        });
        // True tells CEF the request is accepted and will resume through callback.Continue.
        return true;
    }

    @Override
    public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
        response.setMimeType("application/json");
        response.setStatus(200);
        response.setHeaderByName("Access-Control-Allow-Origin", "*", true);
        // Reports length 0 if the body is not ready yet.
        if (this.responseBytes != null) {
            responseLength.set(this.responseBytes.length);
        } else {
            responseLength.set(0);
        }
    }

    @Override
    public boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
        // Returning false ends the response once all bytes are sent, or if none exist.
        if (this.responseBytes == null || this.offset >= this.responseBytes.length) {
            return false;
        }

        int bytesAvailable = this.responseBytes.length - this.offset;
        // Example: a 1000-byte body with 400-byte reads copies 400, then 400, then 200, and the
        // fourth call returns false.
        int bytesCanCopy = Math.min(bytesToRead, bytesAvailable);

        System.arraycopy(this.responseBytes, this.offset, dataOut, 0, bytesCanCopy);
        this.offset += bytesCanCopy;

        bytesRead.set(bytesCanCopy);
        return true;
    }

    /**
     * Does nothing, so the pending action still runs to completion after a cancel.
     */
    @Override
    public void cancel() {

    }
}
