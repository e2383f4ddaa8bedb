/*
 * Coordinates Java-to-JS calls over one or more SSE channels: each JSEventChannel registers itself
 * when the page opens its stream, and every message is JSON broadcast to all registered channels.
 * callJS tags a message with a random session and keeps a future in pendingRequests until
 * onResponseReceived delivers the JS result under that session, while notifyJS sends without a
 * session and expects no answer. Both wait on readyFuture, which completes on the first
 * connection, so calls made earlier are held rather than lost. Removing the last channel, or
 * shutdown, fails the pending futures.
 */
package com.jf.serialscreen.rcp.browser.bridge;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JSBridge 核心调度类
 * 负责管理 Java 与 JS 之间的双向异步通讯
 */
public class JSBridge {
	
	private static final Log log = LogFactory.getLog(JSBridge.class);
	
    // 使用 CopyOnWriteArrayList 适合读多写少的 SSE 连接场景
    private final CopyOnWriteArrayList<JSEventChannel> activeConnections = new CopyOnWriteArrayList<>();
    
    // 存储等待响应的请求： Session ID -> CompletableFuture
    private final ConcurrentHashMap<String, CompletableFuture<Object>> pendingRequests = new ConcurrentHashMap<>();
    
    /**
     * Completes once, on the first connection; later disconnects do not reset it, so once every
     * channel has left, calls run at once and meet the empty-connection checks.
     */
    private final CompletableFuture<Void> readyFuture = new CompletableFuture<>();
    
    /**
     * 添加新的 SSE 连接
     */
    public void addConnection(JSEventChannel handler) {
        activeConnections.add(handler);
        if (!readyFuture.isDone()) {
            readyFuture.complete(null);
        }
    }

    /**
     * 移除断开的连接
     */
    public void removeConnection(JSEventChannel handler) {
        // Pending requests fail only when no connection is left that could answer them.
        activeConnections.remove(handler);
        // 清理因连接断开而遗留的挂起请求
        if (activeConnections.isEmpty()) {
            failPendingRequests("SSE connection closed");
        }
    }

    /**
     * Each request is removed with the future it fails, so a request added meanwhile is not
     * dropped uncompleted.
     */
    private void failPendingRequests(String reason) {
        pendingRequests.forEach((k, v) -> {
            if (pendingRequests.remove(k, v)) {
                v.completeExceptionally(new RuntimeException(reason));
            }
        });
    }

    /**
     * 检查是否已准备就绪
     */
    public CompletableFuture<Void> onReady() {
        return readyFuture;
    }
    
    /**
     * 【Java -> JS】调用 JS 函数并拿返回值
     */
    public CompletableFuture<Object> callJS(String method, Object... params) {
        // thenCompose runs this body on the thread that completes readyFuture (the first
        // addConnection), or on the caller's thread when it is already complete.
        return readyFuture.thenCompose(v -> {
            CompletableFuture<Object> future = new CompletableFuture<>();

            if (activeConnections.isEmpty()) {
                future.completeExceptionally(new RuntimeException("No active connection"));
                return future;
            }

            String session = UUID.randomUUID().toString();
            // Registered before broadcasting so that a fast reply from JS already finds the
            // future.
            pendingRequests.put(session, future);

            // 构造消息体
            JSONObject msg = new JSONObject();
            msg.put("session", session);
            msg.put("method", method);
            msg.put("params", params);
            
            String jsonStr = msg.toJSONString();
            
            // 向所有监听的 JS 端广播
            for (JSEventChannel handler : activeConnections) {
            	// Every channel gets the same session; the first reply completes the future, and
            	// later replies for it find no entry because whenComplete removes it.
            	handler.pushMessage(jsonStr);
            }

            // 完成后移除挂起请求，防止内存泄漏
            future.whenComplete((res, ex) -> pendingRequests.remove(session));

            return future;
        });
    }
    
    /**
     * 【Java -> JS】调用 JS 函数 (不需要返回值)
     */
    public void notifyJS(String method, Object... params) {
        // Unlike callJS, a missing connection only logs and drops the message; if shutdown failed
        // readyFuture, this body does not run at all.
        readyFuture.thenRun(() -> {
            if (activeConnections.isEmpty()) {
            	log.error("No active connection");
                return;
            }
            
            JSONObject msg = new JSONObject();
            // 没有 session，JS 端拿到后只执行，不回传
            msg.put("method", method);
            msg.put("params", params);
            
            String jsonStr = msg.toJSONString();
            
            for (JSEventChannel handler : activeConnections) {
            	handler.pushMessage(jsonStr);
            }
        });
    }
    
    /**
     * 【JS -> Java】JS 发送回执消息，触发 Java 端的 CompletableFuture
     */
    public void onResponseReceived(String session, Object result) {
        // Unknown or already answered sessions are ignored.
        CompletableFuture<Object> future = pendingRequests.get(session);
        if (future != null) {
            future.complete(result);
        }
    }
    
    /**
     * 关闭桥接
     */
    public void shutdown() {
        activeConnections.clear();
        if (!readyFuture.isDone()) {
            // Failing readyFuture makes every later callJS future fail and turns notifyJS into a
            // no-op.
            readyFuture.completeExceptionally(new RuntimeException("Bridge shutdown before ready"));
        }
        failPendingRequests("Bridge shutdown");
    }
    
}
