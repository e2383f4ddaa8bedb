/*
 * Receives JCEF message-router queries from the page, each a Base64 string of JSON holding
 * "method" and "params", and hands them to an ICallJava on the SWT display thread. onQuery returns
 * at once after queuing the work with asyncExec, and the reply comes later through a
 * Java2JSCallback that wraps the CefQueryCallback and may be routed through the
 * JSActiveEventChannel. Decode and parse errors are answered immediately with a failure status.
 */
package com.jf.serialscreen.rcp.browser.bridge;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.handler.JSActiveEventChannel;
import com.jf.serialscreen.service.util.Base64Util;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandler;
import org.eclipse.swt.widgets.Display;

public class JFCefMessageRouterHandler implements CefMessageRouterHandler {
	
	private Display display;
	private ICallJava callJava;
	private JSActiveEventChannel jsActiveEventChannel;
	
	public JFCefMessageRouterHandler(Display display, ICallJava callJava, JSActiveEventChannel jsActiveEventChannel) {
		this.display = display;
		this.callJava = callJava;
		this.jsActiveEventChannel = jsActiveEventChannel;
	}
	
	@Override
    public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long query_id, String request, boolean persistent, CefQueryCallback cefQueryCallback) {
    	
    	try {
    		// Any decoding or JSON parsing failure here lands in the outer catch, which answers
    		// the query straight away.
    		JSONObject arguments = JSON.parseObject(Base64Util.decode(request));
    		String method = arguments.getString("method");
    		JSONArray params = arguments.getJSONArray("params");
    		
    		Java2JSCallback callback = Java2JSCallback.create(payload -> cefQueryCallback.success(payload), jsActiveEventChannel);
    		
			display.asyncExec(() -> {
				try {
					callJava.callJava(method, params, callback);
				} catch (Exception e1) {
					// An exception from the target method is reported to JS as a failure status
					// carrying its message, so the query is not left waiting.
					callback.callValue(OperateStatus.failure(e1.getMessage()));
				}
			});
			
		} catch (Exception e) {
			// Base64-encoded like the replies built by Java2JSCallback.
			cefQueryCallback.success(Base64Util.encode(JSONObject.toJSONString(OperateStatus.failure(e.getMessage()))));
    	}
    	
    	// Returning true tells JCEF this handler took the query, including the failed case, so no
    	// other router handler sees it.
    	return true;
    }

    @Override
    public void onQueryCanceled(CefBrowser cefBrowser, CefFrame cefFrame, long query_id) {
    
    }

    @Override
    public void setNativeRef(String s, long l) {
    	
    }

    @Override
    public long getNativeRef(String s) {
        return 0;
    }
    
}
