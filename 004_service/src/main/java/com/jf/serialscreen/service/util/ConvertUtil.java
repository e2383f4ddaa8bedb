package com.jf.serialscreen.service.util;

/**
 * 工程升级步骤：public static void convert_N(String projectFullPath, String projectDirectory,
 * int projectVersionCode, int ideVersionCode) 把工程升级到版本 N（CheckProjectVersionUtil 反射调用）。
 * 当前各版本之间没有需要转换的内容，升级只更新版本号。
 */
public class ConvertUtil {
}
