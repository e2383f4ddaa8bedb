/*
 * Spring advice that turns exceptions thrown by controllers into OperateStatus bodies; Spring
 * picks the most specific matching handler, so the Exception handler only gets what the other two
 * don't.
 */
package com.jf.serialscreen.core.exception;

import com.jf.serialscreen.core.status.OperateStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.BindException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 接口抛出的异常统一转换为 OperateStatus
 */
@RestControllerAdvice
public class CoreExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(CoreExceptionHandler.class);

    @ExceptionHandler(CoreException.class)
    public OperateStatus handle(CoreException e) {
        return OperateStatus.failure(e.getErrorCode(), e.getMessage());
    }

    @ExceptionHandler(BindException.class)
    public OperateStatus handle(BindException e) {
        // Only the first validation error's default message is returned, with status FAILURE.
        return OperateStatus.failure(e.getAllErrors().get(0).getDefaultMessage());
    }

    @ExceptionHandler(Exception.class)
    public OperateStatus handle(Exception e) {
        // Only unexpected errors are logged; the reply carries the generic localized failure text.
        logger.error("Request failed", e);
        return OperateStatus.defaultFailure();
    }
}
