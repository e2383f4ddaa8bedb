package com.jf.serialscreen.rcp.constant;

/**
 * 分类
 *
 */
public class Classification {
	
	/**
	 * 工程
	 */
	public final static String PROJECT = "Project";
	
	/**
	 * 自定义模块
	 */
	public final static String CUSTOM_MODULE = "CustomModule";
}
