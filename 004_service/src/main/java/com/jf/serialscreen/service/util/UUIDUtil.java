/*
 * Builds a random UUID string without hyphens, leaving 32 hex characters.
 */
package com.jf.serialscreen.service.util;

import java.util.UUID;

/**
 * 32 位无连字符的 UUID
 */
public class UUIDUtil {

    public static String getUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
