package com.jf.serialscreen.rcp.window.core;

/**
 * 窗口的菜单使用的常量
 * 
 */
public class MenuConstant {

	/**
	 * 当菜单项的文本存在图标的时候，会把不同的菜单项的高度用较大的值作为所有的菜单项的高度
	 */
	public static int itemHeight = 0;

	/**
	 * 文本和图标的间隔
	 */
	public static final int spacing = 6;

	/**
	 * 表示图标的左边距的宽度
	 */
	public static final int leftMargin = 15;

	/**
	 * 表示图标和文本到弹框的上边距的高度
	 */
	public static final int topMargin = 4;
	
	/**
	 * 表示最后一个图标或者文本到弹框的右边距的宽度
	 */
	public static final int rightMargin = 15;
	
	/**
	 * 表示图标和文本到弹框的下边距的高度
	 */
	public static final int bottomMargin = 4;
	
	
}
