/*
 * Plain data record of one monitor: its system screen number, device identity, full bounds,
 * work-area bounds, scale, primary flag and native handle. equals and hashCode compare device
 * identity, both rectangles and scale. They ignore the screen number, device string, primary flag
 * and handle, so the same monitor that is renumbered or re-flagged still counts as equal.
 */
package com.jf.serialscreen.rcp.os;

import com.sun.jna.platform.win32.WinUser;

import java.util.Objects;

/**
 * 显示信息
 */
public class DisplayInfo {
	/**
	 * 系统返回（虚拟）
	 */
	public int windowsScreenNumber;
	/**
	 * 显示器ID（物理）
	 */
	public String deviceId;
	/**
	 * 自定义deviceId
	 */
	public String deviceName;
	/**
	 * 显示器名称（物理）
	 */
	public String deviceString;
	/**
	 * 左偏移
	 */
	public int x;
	/**
	 * 上偏移
	 */
	public int y;
	/**
	 * 宽度
	 */
	public int width;
	/**
	 * 高度
	 */
	public int height;
	/**
	 * 可工作区域左偏移
	 */
	public int workX;
	/**
	 * 可工作区域上偏移
	 */
	public int workY;
	/**
	 * 可工作区域宽度
	 */
	public int workWidth;
	/**
	 * 可工作区域高度
	 */
	public int workHeight;
	/**
	 * 缩放
	 */
	public float scale;
	/**
	 * 主屏
	 */
	public boolean isPrimary;

	public WinUser.HMONITOR hMonitor;
	
	@Override
	public String toString() {
		// Example output: #1 ID (0,0) 1920x1080 [0,0,1920,1040] x1.25 [P]; the [P] marker appears
		// only for the primary monitor.
		return String.format("#%d %s (%d,%d) %dx%d [%d,%d,%d,%d] x%.2f %s",
		                     windowsScreenNumber,
		                     deviceId,
		                     x,
		                     y,
		                     width,
		                     height,
		                     workX,
		                     workY,
		                     workWidth,
		                     workHeight,
		                     scale,
		                     isPrimary ? "[P]" : "");
	}
	
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
		{ return true; }
		if (o == null || getClass() != o.getClass())
		{ return false; }
		DisplayInfo that = (DisplayInfo) o;
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
		// how Objects.hash treats the boxed float.
		return deviceId.equals(that.deviceId) && deviceName.equals(that.deviceName) && x == that.x && y == that.y && width == that.width &&
		       height == that.height && workX == that.workX && workY == that.workY && workWidth == that.workWidth && workHeight == that.workHeight &&
		       Float.compare(that.scale, scale) == 0;
	}
	
	
	@Override
	public int hashCode() {
		return Objects.hash(deviceName, deviceId, x, y, width, height, workX, workY, workWidth, workHeight, scale);
	}
}
