/*
 * Draws a menu separator: a canvas that paints one horizontal line along the top of its client
 * area, in the separator colour from ColorService. Its preferred height equals the line width, so
 * the item takes no more vertical space than the line. Focus changes only trigger a repaint.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 菜单分割条 <br>
 * 默认占30个像素 <br>
 */
class MenuSpaceItem extends Canvas {

	private int lineWidth;

	MenuSpaceItem(Composite parent, MenuItemEntity menuItemEntity) {
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
		lineWidth = 1;
		addListener();
	}

	private void addListener() {
		Listener listener = event -> {
			switch (event.type) {
			case SWT.Paint:
				onPaint(event);
				break;
			case SWT.FocusIn:
			case SWT.FocusOut:
				redraw();
				break;
			}
		};

		int[] eventTypes = new int[] { SWT.Paint, SWT.FocusIn, SWT.FocusOut };
		for (int i = 0; i < eventTypes.length; i++) {
			addListener(eventTypes[i], listener);
		}
	}

	private void onPaint(Event event) {
		Rectangle rect = getClientArea();
		// An empty client area, such as before the first layout, paints nothing.
		if (rect.width == 0 || rect.height == 0) {
			return;
		}

		GC gc = event.gc;
		gc.setForeground(ColorService.getInstance().getColor("MENU_SEPARATOR_COLOR"));
		gc.setLineWidth(lineWidth);
		// The line spans the full client width at its top edge.
		gc.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return computeSize(wHint, hHint);
	}

	@Override
	public Point computeSize(int wHint, int hHint) {
		checkWidget();
		Point size = new Point(0, lineWidth);
		// The height hint is ignored: computeSize(SWT.DEFAULT, 50) gives (30, 1) and
		// computeSize(200, 50) gives (200, 1).
		if (wHint == SWT.DEFAULT) {
			size.x += 30;
		} else {
			size.x = wHint;
		}
		return size;
	}

	public int getLineWidth() {
		return lineWidth;
	}
}
