/*
 * Callback for display changes; both methods default to no-ops, so a listener overrides only what
 * it needs.
 */
package com.jf.serialscreen.rcp.os;

public interface DisplayChangeListener {
	
	// 分辨率变化
	default void onResolutionChanged(int width, int height) {};
	
	// DPI变化
	default void onDpiChanged(int dpiX, int dpiY) {};
	
}
