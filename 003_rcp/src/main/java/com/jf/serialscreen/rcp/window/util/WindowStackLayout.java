/*
 * Stack layout that gives the top control the client area minus margins and parks every other
 * child at the same size just left of that area. Its preferred size is the largest child size plus
 * both margins.
 */
package com.jf.serialscreen.rcp.window.util;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * 只显示 topControl 的堆叠布局。其余子控件移出可见区域而不隐藏，嵌入的浏览器因此保持运行。
 */
public class WindowStackLayout extends Layout {

	public Control topControl;

	private final int marginWidth;

	private final int marginHeight;

	public WindowStackLayout(int marginWidth, int marginHeight) {
		this.marginWidth = marginWidth;
		this.marginHeight = marginHeight;
	}

	@Override
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = 0;
		int height = 0;
		for (Control child : composite.getChildren()) {
			Point size = child.computeSize(wHint, hHint, flushCache);
			width = Math.max(width, size.x);
			height = Math.max(height, size.y);
		}
		return new Point(width + 2 * marginWidth, height + 2 * marginHeight);
	}

	@Override
	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		// Clamped at zero so a composite smaller than its margins gets empty rather than negative
		// sizes.
		int width = Math.max(0, area.width - 2 * marginWidth);
		int height = Math.max(0, area.height - 2 * marginHeight);
		for (Control child : composite.getChildren()) {
			if (child == topControl) {
				child.setBounds(area.x + marginWidth, area.y + marginHeight, width, height);
			} else {
				// Example: area 0,0 800x600 with margins 5 puts the top control at 5,5 790x590 and
				// the others at -795,5.
				child.setBounds(area.x - width - marginWidth, area.y + marginHeight, width, height);
			}
		}
	}
}
