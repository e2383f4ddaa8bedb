/*
 * Carries the reply for one JavaScript request back to the page, through either a CEF query
 * callback or a plain string consumer. Callers wrap their handler work in call. The result, or a
 * failure status, goes to callValue. callValue turns it into an OperateStatus JSON string and
 * passes it to the sink chosen at creation.
 */
package com.jf.serialscreen.rcp.browser;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.util.CallJavaUtil;

import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.callback.CefQueryCallback;

public class Java2JSCallback {

	private static final Log log = LogFactory.getLog(Java2JSCallback.class);

	private String request;
			
	private final CefQueryCallback cefQueryCallback;

	/**
	 * Each private constructor sets one sink and sets the other to null, so callValue delivers
	 * through at most one of them.
	 */
	private final Consumer<String> swtCallback;

	private Java2JSCallback(String request, CefQueryCallback cefQueryCallback) {
		this.request = request;
		this.cefQueryCallback = cefQueryCallback;
		this.swtCallback = null;
	}

	private Java2JSCallback(String request, Consumer<String> swtCallback) {
		this.request = request;
		this.cefQueryCallback = null;
		this.swtCallback = swtCallback;
	}

	/**
	 * Runs a handler that sends no reply itself. A null handler does nothing, and a thrown
	 * exception is only logged, so the page gets no answer from this path.
	 */
	public void call(CallBack callBack) {
		if(callBack == null) return;
		try {
			callBack.callback();
		} catch(Exception e) {
			log.error("Js2Java method execution error", e);
		}
	}

	/**
	 * Sends the handler's return value. If the handler throws, the error is logged and
	 * OperateStatus.defaultFailure() is sent instead, so the page still receives an answer.
	 */
	public <T> void call(ReturnValueCallback<T> callBack) {
		if(callBack == null) return;
		try {
			callValue(callBack.callback());
		} catch(Exception e) {
			log.error("Js2Java method execution error", e);
			callValue(OperateStatus.defaultFailure());
		}
	}

	public void callValue(Object value) {
		// A value that is already an OperateStatus is sent as is. Anything else, including null,
		// is wrapped in OperateStatus.success before fastjson serialises it.
		Object json = value instanceof OperateStatus ? value : OperateStatus.success(value);
		String returnMessage = JSON.toJSONString(json);
		// When the shared CallJavaUtil.KEEP_COMMUNICATION flag is false, the reply is logged with
		// its request text and dropped, and neither sink is called.
		if(!CallJavaUtil.KEEP_COMMUNICATION) {
			log.error("Js2Java comm cancel " + request);
			return;
		}
		if(cefQueryCallback != null) cefQueryCallback.success(returnMessage); else if(swtCallback != null) swtCallback.accept(returnMessage);
	}

	public static Java2JSCallback create(String request, CefQueryCallback cefQueryCallback) {
		return new Java2JSCallback(request, cefQueryCallback);
	}

	public static Java2JSCallback create(String request, Consumer<String> swtCallback) {
		return new Java2JSCallback(request, swtCallback);
	}

	public interface ReturnValueCallback<T> {

		public T callback();

	}

	public interface CallBack {

		public void callback();

	}
	
}
