/*
 * Turns an exception into one line of text through commons-lang3, using the deepest cause, or e
 * itself when it has no cause.
 */
package com.jf.serialscreen.service.util;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 异常信息
 */
public class ExceptionUtil {

    /**
     * @return 根因的类名和信息
     */
    public static String getMessage(Exception e) {
        return ExceptionUtils.getRootCauseMessage(e);
    }
}
