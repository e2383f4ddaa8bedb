/*
 * Carries the reply path of one JS query: callers hand it a plain value, a no-result action or a
 * value-producing action, and the encoded result reaches a string consumer such as
 * CefQueryCallback.success. When a JSActiveEventChannel is supplied, delivery goes through its
 * execute method instead of running on the calling thread. The create factories differ in whether
 * they record the request text for the drop log or carry an event channel.
 */
package com.jf.serialscreen.rcp.browser.bridge;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.handler.JSActiveEventChannel;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.service.util.Base64Util;

import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.callback.CefQueryCallback;

/**
 * Answers one JS query. Every value is sent as Base64 of an OperateStatus in JSON. Once
 * CallJavaUtil.KEEP_COMMUNICATION is off (the IDE is closing), replies are dropped.
 */
public class Java2JSCallback {
	
	private static final Log log = LogFactory.getLog(Java2JSCallback.class);
	
	// 该屏幕调用方法最终返回值给js的回调函数
    private final Consumer<String> callback;
    /**
     * Null for instances from the request-based factories, in which case callValue delivers on the
     * calling thread.
     */
    private JSActiveEventChannel jsActiveEventChannel;
    // 请求内容，仅用于日志
    private String request;

    private Java2JSCallback(Consumer<String> callback, JSActiveEventChannel jsActiveEventChannel) {
        this.callback = callback;
        this.jsActiveEventChannel = jsActiveEventChannel;
    }

    private Java2JSCallback(String request, Consumer<String> callback) {
        this(callback, null);
        this.request = request;
    }
    
    /**
     * Runs an action that yields no reply; its errors are only logged and JS gets no answer from
     * this path.
     */
    public void call(CallBack callBack) {
        if (callBack == null) {
            return;
        }
        try {
            callBack.callback();
        } catch (Exception e) {
            log.error("Js2Java method execution error", e);
        }
    }

    public <T> void call(ReturnValueCallback<T> callBack) {
        if (callBack == null) {
            return;
        }
        try {
            callValue(callBack.callback());
        }catch (Exception e){
        	log.error("Js2Java method execution error", e);
            // A thrown exception still answers JS, with the default failure status, so the query
            // is not left open.
            callValue(OperateStatus.defaultFailure());
        }
    }

    public void callValue(Object value) {
    	if(!CallJavaUtil.KEEP_COMMUNICATION) {
    		// request is null for instances from create(Consumer, JSActiveEventChannel), so the
    		// log shows null for them.
    		log.error("Js2Java comm cancel " + request);
    		return;
    	}
    	if(jsActiveEventChannel != null) {
    		jsActiveEventChannel.execute(() -> call(value));
    	}else {
    		call(value);
    	}
    }
    
    private void call(Object value) {
        // An OperateStatus passes through unchanged; any other value, null included, is wrapped by
        // OperateStatus.success before JSON and Base64 encoding.
        String payload = Base64Util.encode(JSON.toJSONString(value instanceof OperateStatus ? value : OperateStatus.success(value)));
        if(callback != null){ callback.accept(payload); }
    }
    
    public static Java2JSCallback create(Consumer<String> callback, JSActiveEventChannel jsActiveEventChannel) {
        return new Java2JSCallback(callback, jsActiveEventChannel);
    }

    public static Java2JSCallback create(String request, CefQueryCallback cefQueryCallback) {
        return new Java2JSCallback(request, cefQueryCallback::success);
    }

    public static Java2JSCallback create(String request, Consumer<String> swtCallback) {
        return new Java2JSCallback(request, swtCallback);
    }

    public interface CallBack {
        void callback();
    }

    public interface ReturnValueCallback<T> {
        T callback();
    }
    
}
