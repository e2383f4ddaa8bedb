/*
 * Holds shared string constants naming the JCEF resource directory and CEF helper executable.
 */
package com.jf.serialscreen.rcp.util;

public class CefAppBuilderUtil {
	/**
	 * JCEF 资源目录名
	 */
	public static final String jcef_bundle = "jcef-bundle";
	
	/**
	 * CEF 子进程程序名
	 */
	public static final String jcef_helper = "jcef_helper.exe";
}
