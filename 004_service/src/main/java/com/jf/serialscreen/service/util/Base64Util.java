/*
 * Converts text to and from Base64 with UTF-8 on both sides. decode throws
 * IllegalArgumentException on text that is not valid Base64.
 */
package com.jf.serialscreen.service.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * UTF-8 文本的 Base64 编解码
 */
public class Base64Util {

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
