/*
 * Serves the SSE stream the page reads bridge messages from: JCEF calls processRequest when the
 * stream is requested, then calls readResponse repeatedly to pull bytes. pushMessage queues a JSON
 * string from JSBridge and, if JCEF is parked waiting for data, resumes it through the stored
 * callback. Each message is framed as one SSE "data:" event and handed out in chunks no larger
 * than JCEF asks for. cancel unregisters the channel from the bridge and drops queued data.
 */
package com.jf.serialscreen.rcp.browser.bridge;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cef.callback.CefCallback;
import org.cef.handler.CefResourceHandlerAdapter;
import org.cef.misc.IntRef;
import org.cef.misc.StringRef;
import org.cef.network.CefRequest;
import org.cef.network.CefResponse;

/**
 * JCEF 资源处理器，用于拦截特定请求并返回 SSE 流
 */
public class JSEventChannel extends CefResourceHandlerAdapter {
    
    private final JSBridge context;
    private final ConcurrentLinkedQueue<String> messageQueue = new ConcurrentLinkedQueue<>();
    private byte[] buffer = null;
    private int bufferOffset = 0;
    /**
     * Set by readResponse when no data is ready; pushMessage and cancel take and clear it under
     * the same lock, so each stored callback is resumed or cancelled once.
     */
    private CefCallback pendingCallback = null;

    public JSEventChannel(JSBridge context) {
        this.context = context;
    }

    public synchronized void pushMessage(String jsonStr) {
        messageQueue.offer(jsonStr);
        if (pendingCallback != null) {
            CefCallback cb = pendingCallback;
            pendingCallback = null;
            cb.Continue();
        }
    }

    @Override
    public boolean processRequest(CefRequest request, CefCallback callback) {
        // Registering here completes the bridge's readyFuture on the first stream, releasing held
        // callJS and notifyJS work.
        context.addConnection(this);
        callback.Continue();
        return true;
    }

    @Override
    public void getResponseHeaders(CefResponse response, IntRef responseLength, StringRef redirectUrl) {
        response.setMimeType("text/event-stream");
        response.setStatus(200);
        
        // CORS 伪装
        response.setHeaderByName("Access-Control-Allow-Origin", "*", true);
        response.setHeaderByName("Cache-Control", "no-cache", true);
        response.setHeaderByName("Connection", "keep-alive", true);
        
        responseLength.set(-1); // 未知长度
    }

    @Override
    public synchronized boolean readResponse(byte[] dataOut, int bytesToRead, IntRef bytesRead, CefCallback callback) {
        if (buffer == null || bufferOffset >= buffer.length) {
            String msg = messageQueue.poll();
            if (msg != null) {
                // Example: the message {"a":1} becomes the UTF-8 bytes of "data: {"a":1}" followed
                // by two newlines; the blank line ends the SSE event.
                String sseEvent = "data: " + msg + "\n\n";
                buffer = sseEvent.getBytes(StandardCharsets.UTF_8);
                bufferOffset = 0;
            }
        }

        if (buffer != null && bufferOffset < buffer.length) {
            // Example: a 300-byte event read with bytesToRead 256 goes out as 256 bytes, and the
            // next call sends the remaining 44 before the queue is polled again.
            int transferSize = Math.min(bytesToRead, buffer.length - bufferOffset);
            System.arraycopy(buffer, bufferOffset, dataOut, 0, transferSize);
            bufferOffset += transferSize;
            bytesRead.set(transferSize);
            return true;
        } else {
            // 当前无数据，处于挂起等待状态
            bytesRead.set(0);
            // Returning true with zero bytes and the callback kept tells JCEF more data will
            // follow; pushMessage calls Continue to trigger the next readResponse.
            pendingCallback = callback;
            return true;
        }
    }
    
    @Override
    public void cancel() {
        // Runs outside the lock; removing the last connection fails the bridge's pending callJS
        // futures.
        context.removeConnection(this);
        synchronized (this) {
            if (pendingCallback != null) {
                pendingCallback.cancel();
                pendingCallback = null;
            }
            messageQueue.clear();
            buffer = null;
        }
    }
    
}
