/*
 * Contract the message router runs on the SWT display thread to execute a named Java method with
 * JSON params and reply through a Java2JSCallback.
 */
package com.jf.serialscreen.rcp.browser.bridge;

import com.alibaba.fastjson.JSONArray;

public interface ICallJava {
	
    /**
     * 在JFCefMessageRouterHandler类处理中，会使用display.asyncExec()执行该函数，不会阻塞发送Js任务的线程
     * 所以该方法不用异步执行
     */
    void callJava(String method, JSONArray params, Java2JSCallback callBack);
    
}
