/*
 * Records a control's position relative to its monitor, together with its size, and later puts the
 * control back at that place, kept inside the monitor.
 */
package com.jf.serialscreen.rcp.window.vo;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Monitor;

public class ControlPoint {
	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;

	public void updatePoint(Control control) {
		Monitor monitor = control.getMonitor();
		Rectangle bounds = monitor.getBounds();
		Point location = control.getLocation();
		x = location.x - bounds.x;
		y = location.y - bounds.y;
		Point size = control.getSize();
		width = size.x;
		height = size.y;
	}

	/**
	 * Example: with monitor bounds (1920,0,1920,1080), x=1800 and width=300, fx becomes 1620 and
	 * then 3540 in absolute terms. The max steps pin the top-left corner on screen when the
	 * control is larger than the monitor. The monitor used is the control's current one.
	 */
	public Rectangle pointControl(Control control) {
		Monitor monitor = control.getMonitor();
		Rectangle bounds = monitor.getBounds();
		int fx = x;
		int fy = y;
		if (x + width > bounds.width) {
			fx = bounds.width - width;
		}
		if (y + height > bounds.height) {
			fy = bounds.height - height;
		}
		
		fx += bounds.x;
		fy += bounds.y;
		
		fx = Math.max(fx, bounds.x);
		fy = Math.max(fy, bounds.y);

		Rectangle fRectangle = new Rectangle(fx, fy, width, height);
		control.setBounds(fRectangle);
		return fRectangle;
	}
}
