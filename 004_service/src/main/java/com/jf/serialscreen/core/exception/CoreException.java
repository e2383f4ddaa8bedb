/*
 * Unchecked exception that carries a page-facing error code with its message; the one-argument
 * form uses OperateStatus.FAILURE, which is 1.
 */
package com.jf.serialscreen.core.exception;

import com.jf.serialscreen.core.status.OperateStatus;

/**
 * 业务异常：本地化的提示信息和错误码
 */
public class CoreException extends RuntimeException {

    private final int errorCode;

    public CoreException(String message) {
        this(OperateStatus.FAILURE, message);
    }

    public CoreException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
