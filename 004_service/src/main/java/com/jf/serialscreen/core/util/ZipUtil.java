package com.jf.serialscreen.core.util;

import java.io.IOException;

import net.lingala.zip4j.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * 压缩包工具
 */
public class ZipUtil {

    /**
     * @param zip      压缩包路径
     * @param destDir  解压目录
     * @param password 密码，可为 null
     */
    public static void unzip(String zip, String destDir, String password) throws IOException {
        try (ZipFile zipFile = StringUtils.isEmpty(password) ? new ZipFile(zip) : new ZipFile(zip, password.toCharArray())) {
            zipFile.extractAll(destDir);
        }
    }
}
