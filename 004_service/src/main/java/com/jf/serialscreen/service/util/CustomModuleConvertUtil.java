package com.jf.serialscreen.service.util;

/**
 * 自定义模块升级步骤：public static void convert_N(CustomModule customModule, int ideVersionCode,
 * int customModuleVersionCode) 把模块升级到版本 N（CheckCustomModuleVersionUtil 反射调用）。
 * 当前各版本之间没有需要转换的内容，升级只更新版本号。
 */
public class CustomModuleConvertUtil {
}
