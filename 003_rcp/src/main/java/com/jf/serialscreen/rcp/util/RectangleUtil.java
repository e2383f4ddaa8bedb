/*
 * Centres a window of the given size on the client area of the monitor under the mouse, or on the
 * primary monitor when none contains it.
 */
package com.jf.serialscreen.rcp.util;

import java.util.Arrays;
import java.util.Optional;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;

public class RectangleUtil {

	/**
	 * 获取鼠标所在屏幕上居中显示的区域
	 */
	public static Rectangle getBounds(Display display, int width, int height) {
		Point cursorLocation = display.getCursorLocation();
		int x = cursorLocation.x;
		int y = cursorLocation.y;

		Monitor[] monitors = display.getMonitors();
		Optional<Monitor> findFirst = Arrays.asList(monitors).stream().filter(m -> {
			Rectangle rectangle = m.getBounds();
			// Edges count as inside, so a cursor on a border shared by two monitors picks the
			// first one listed.
			if (x >= rectangle.x && x <= (rectangle.x + rectangle.width) && y >= rectangle.y
					&& y <= (rectangle.y + rectangle.height))
				return true;
			else
				return false;
		}).findFirst();
		Monitor monitor = findFirst.isPresent() ? findFirst.get() : display.getPrimaryMonitor();
		Rectangle displayBounds = monitor.getClientArea();

		Rectangle bounds = new Rectangle(0, 0, width, height);
		// Size is capped at the area, so an oversized window starts at the area's edge; e.g. width
		// 800 in a 1920-wide area at x 0 gives x 560. The returned width and height stay
		// unclamped.
		bounds.x = displayBounds.x + (displayBounds.width - Math.min(bounds.width, displayBounds.width)) / 2;
		bounds.y = displayBounds.y + (displayBounds.height - Math.min(bounds.height, displayBounds.height)) / 2;

		return bounds;
	}
}
