/*
 * Builds SWT regions for window shapes.
 */
package com.jf.serialscreen.rcp.window.util;

import org.eclipse.swt.graphics.Region;

/**
 * 窗口形状工具
 */
public class WindowUtil {

	/**
	 * @return 圆角矩形区域，圆角用折线近似
	 */
	public static Region createRoundedRectangle(int x, int y, int width, int height, int radius) {
		Region region = new Region();
		// Radius is clamped to 0 through half the shorter side, e.g. 20 on a 30-high window
		// becomes 15; zero gives a plain rectangle.
		int r = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
		if (r == 0) {
			region.add(x, y, width, height);
			return region;
		}
		// One segment per radius pixel, at least 4; each corner gets steps+1 points, so r=8 gives
		// 36 points.
		int steps = Math.max(4, r);
		int[] points = new int[(steps + 1) * 4 * 2];
		int i = 0;
		int[][] corners = {{x + width - r, y + r}, {x + width - r, y + height - r}, {x + r, y + height - r}, {x + r, y + r}};
		double[] starts = {-Math.PI / 2, 0, Math.PI / 2, Math.PI};
		for (int c = 0; c < 4; c++) {
			for (int s = 0; s <= steps; s++) {
				double angle = starts[c] + Math.PI / 2 * s / steps;
				points[i++] = (int) Math.round(corners[c][0] + r * Math.cos(angle));
				points[i++] = (int) Math.round(corners[c][1] + r * Math.sin(angle));
			}
		}
		region.add(points);
		return region;
	}
}
