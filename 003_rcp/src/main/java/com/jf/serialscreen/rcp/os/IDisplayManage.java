/*
 * Contract for platform display services: display-change listening, single-instance guarding,
 * monitor enumeration, primary-monitor lookup with or without a shell, and ending helper
 * processes.
 */
package com.jf.serialscreen.rcp.os;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

public interface IDisplayManage {
	/**
	 * 开启显示变化监听
	 */
	void startDisplayChangeListener();
	
	/**
	 * 停止显示变化监听
	 */
	void stopDisplayChangeListener();
	
	/**
	 * 防止重复实例
	 */
	void preventDuplicateInstance();
	
	/**
	 * 获取显示器信息
	 */
	List<DisplayInfo> getDisplayInfos();
	
	/**
	 * 获取主屏信息
	 */
	DisplayInfo getPrimary(Shell shell);
	
	/**
	 * In DisplayManage this returns null when no entry is flagged primary.
	 */
	DisplayInfo getPrimary();
	
	/**
	 * 结束jcef辅助进程
	 */
	void killJcefHelpersProcess();
}
