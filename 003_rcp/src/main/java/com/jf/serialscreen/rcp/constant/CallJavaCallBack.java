package com.jf.serialscreen.rcp.constant;

import com.alibaba.fastjson.JSONArray;
import com.jf.serialscreen.rcp.browser.JFBrowser;
import com.jf.serialscreen.rcp.browser.Java2JSCallback;

import org.eclipse.swt.widgets.Event;

/**
 * 通信JS和Java回调函数
 *
 */
public interface CallJavaCallBack {
	/**
	 * 
	 * @param browser 回调该函数的JFBrowser
	 * @param requestData 接收到的请求数据
	 * @param dataArr 请求参数
	 * @param callback jsToJavaCallBack中的success和cancel 可用
	 */
	boolean callback(JFBrowser browser, String requestData, JSONArray dataArr, Java2JSCallback callback);

	default public void handleEvent(Event event) {
		
	}

}
