/*
 * Shallow copy of same-named properties from source to target through Spring BeanUtils.
 */
package com.jf.serialscreen.core.util;

import org.springframework.beans.BeanUtils;

/**
 * 同名属性复制
 */
public class BeanMapper {

    public static void copy(Object source, Object target) {
        BeanUtils.copyProperties(source, target);
    }
}
