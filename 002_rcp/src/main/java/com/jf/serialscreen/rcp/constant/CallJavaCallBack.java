/*
 * Contract for Java code invoked from JavaScript, receiving the browser, a key, JSON arguments and
 * a Java2JSCallback; handleEvent is optional.
 */
package com.jf.serialscreen.rcp.constant;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.rcp.browser.JFBrowser;
import com.jf.serialscreen.rcp.browser.bridge.Java2JSCallback;

import org.eclipse.swt.widgets.Event;

/**
 * JS调用Java时的回调
 */
public interface CallJavaCallBack {
	/**
	 * 处理浏览器事件,默认不做任何处理
	 */
	default void handleEvent(Event event){
	}
	boolean callback(JFBrowser browser, String key, JSONArray args, Java2JSCallback call);
}
