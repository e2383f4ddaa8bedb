/*
 * Maps a file name's extension, compared in lower case, to an image MIME type. Names outside the
 * eight known extensions are not images and get application/octet-stream.
 */
package com.jf.serialscreen.service.util;

import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * 按文件名判断类型
 */
public class FileTypeUtil {

    private static final Map<String, String> IMAGE_TYPES = Map.of(
            "png", "image/png",
            "jpg", "image/jpeg",
            "jpeg", "image/jpeg",
            "gif", "image/gif",
            "bmp", "image/bmp",
            "svg", "image/svg+xml",
            "webp", "image/webp",
            "ico", "image/x-icon");

    public static String getContentType(String fileName) {
        return IMAGE_TYPES.getOrDefault(extension(fileName), "application/octet-stream");
    }

    public static boolean isImageFile(String fileName) {
        return IMAGE_TYPES.containsKey(extension(fileName));
    }

    /**
     * Lower-casing lets LOGO.PNG match png. getExtension returns an empty string for names without
     * a dot, and no key matches that.
     */
    private static String extension(String fileName) {
        return FilenameUtils.getExtension(fileName).toLowerCase();
    }
}
