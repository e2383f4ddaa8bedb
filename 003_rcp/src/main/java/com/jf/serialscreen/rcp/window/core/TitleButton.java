/*
 * Image-backed bar button: it paints images[0] at rest, images[1] on hover or release, images[2]
 * while pressed, and fires SWT.Selection when button 1 is released inside its bounds. The array
 * needs at least three images.
 */
package com.jf.serialscreen.rcp.window.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class TitleButton extends DisplayControl {

	Image[] 	images;
	/**
	 * Own GC for drawing outside paint events; disposed and nulled on dispose, hence the null
	 * checks below.
	 */
	private GC gc = new GC(this);
	private Rectangle bounds;
	private boolean mousedown = false;

	TitleButton(WindowTitleBar windowTitleBar, Image[] images) {
		super(windowTitleBar);
		this.images = images;
		// Bounds and preferred size come from the first image here; setImages does not update
		// them.
		this.bounds = images[0].getBounds();
		Listener listener = event->{
			switch (event.type) {
			case SWT.Paint:
				event.gc.drawImage(this.images[0], 0, 0);
				break;
			case SWT.Dispose:
				this.gc.dispose();
				this.gc = null;
			default:
				break;
		}
		};
		int[] events = new int[]{SWT.Paint ,SWT.Dispose};
		for (int i = 0; i < events.length; i++) {
			this.addListener(events[i], listener);
		}
	}

	/**
	 * 设置按钮图片并重绘
	 */
	public void setImages(Image[] images) {
		this.images = images;
		redraw();
	}

	public Image[] getImages() {
		return images;
	}

	@Override
	public void mouseUp(Event event) {
		// Release runs the same code; event.type decides between the pressed and hover image.
		mouseDown(event);
	}

	@Override
	public void mouseDown(Event event) {
		if(event.button==1){
			// The pressed flag is set from the event type: a press selects index 2, a release
			// index 1.
			Image image = images[(mousedown = event.type==SWT.MouseDown)?2:1];
			if(gc !=null && !gc.isDisposed())
				gc.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height,0,0,bounds.width, bounds.height);
			if(!mousedown && bounds.contains(new Point(event.x, event.y)))
				this.notifyListeners(SWT.Selection, null);
		}
	}

	@Override
	public void mouseMove(Event event) {
		Image image = mousedown?images[2]:images[1];
		if(gc !=null && !gc.isDisposed())
			gc.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height,0,0,bounds.width, bounds.height);
	}

	@Override
	public void mouseExit(Event event) {
		mousedown=false;
		if(gc !=null && !gc.isDisposed())
			gc.drawImage(images[0], 0, 0);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(bounds.width, bounds.height);
	}
}
