/*
 * Page-facing error codes, kept apart from OperateStatus's 0 for success and 1 for a generic
 * failure.
 */
package com.jf.serialscreen.service.constant;

/**
 * 返回给页面的错误码
 */
public enum ResultCode {
    FILE_NOT_FOUND(1001),
    BRAND_MISMATCH(1002);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
