/*
 * Uniform response body for the service. The factory methods read localized text from Language at
 * call time, so msg follows the current language. Success always uses status 0, and failure leaves
 * data null. The no-argument constructor and setters let it be built as a bean, for example by a
 * JSON reader.
 */
package com.jf.serialscreen.core.status;

import com.jf.serialscreen.core.lang.Language;

/**
 * 统一的操作结果 {success, status, msg, data}，成功时 status 为 0
 */
public class OperateStatus {

    public static final int SUCCESS = 0;

    public static final int FAILURE = 1;

    private boolean success;

    private int status;

    private String msg;

    private Object data;

    public OperateStatus() {
    }

    public OperateStatus(boolean success, int status, String msg, Object data) {
        this.success = success;
        this.status = status;
        this.msg = msg;
        this.data = data;
    }

    public static OperateStatus success(Object data) {
        return new OperateStatus(true, SUCCESS, Language.getInstance().OperationSuccess, data);
    }

    public static OperateStatus defaultSuccess() {
        return success(null);
    }

    public static OperateStatus failure(String msg) {
        // For example failure("x") gives success false, status 1, msg x and data null.
        return failure(FAILURE, msg);
    }

    public static OperateStatus failure(int status, String msg) {
        return new OperateStatus(false, status, msg, null);
    }

    public static OperateStatus defaultFailure() {
        // Generic failure with status 1 and the localized OperationFailure text.
        return failure(Language.getInstance().OperationFailure);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
