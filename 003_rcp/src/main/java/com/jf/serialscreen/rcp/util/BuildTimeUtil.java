/*
 * Turns the bundle version qualifier into a readable build time once, when the class loads, and
 * serves that cached string afterwards.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.Activator;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * 获取套件构建时间
 */
public class BuildTimeUtil {
    private static final Log log = LogFactory.getLog(BuildTimeUtil.class);

    private static final DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

    private static final DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Computed during static initialization, which reads Activator.context outside the try block,
     * so the context must be set before the class is first used.
     */
    private static final String buildTime = initBuildTime();

    private static String initBuildTime() {
        // 获取套件的Bundle
        Bundle bundle = Activator.context.getBundle();

        // 获取Bundle的版本信息
        String version = bundle.getVersion().toString();
        try {
            if (Platform.inDevelopmentMode()) {
                return version;
            }
            // 取版本号的最后一段
            int lastIndexOf = version.lastIndexOf(".");
            if(lastIndexOf != -1) {
                version = version.substring(lastIndexOf + 1);
            }

            // 将时间字符串解析为LocalDateTime
            LocalDateTime dateTime = LocalDateTime.parse(version, inputFormatter);
            // 格式化输出时间显示
            return dateTime.format(outputFormatter);
        } catch (Exception e) {
            // 构建时间解析错误
            log.error("BundleTime:", e);
            // After the split, version holds only the last segment, so a failed parse returns that
            // segment; for example, 1.0.0.qualifier yields qualifier, while a version with no dot
            // is parsed and returned whole.
            return version;
        }
    }

    public static String getBuildTime() {
        return buildTime;
    }
}
