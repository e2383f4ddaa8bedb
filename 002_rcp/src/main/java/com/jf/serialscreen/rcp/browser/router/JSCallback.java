package com.jf.serialscreen.rcp.browser.router;

/**
 * JavaScript异步调用回调
 */
public interface JSCallback {
    /**
     * 异步回调，传输当前异步调用的结果
     * @param result 异步调用结果
     */
    void success(Object result);

    /**
     * 异步回调,传输异步调用异常信息
     * @param error 异步异常调用信息，可为{@link String}、{@link Throwable}
     */
    void failure(Object error);
}
