/*
 * An almost invisible resize frame around an application shell. It is a trimless shell with alpha
 * 1, placed 8 pixels outside the application shell on every side and clipped to an 8-pixel ring,
 * so the middle passes clicks through. Eight handle composites line the ring, each tagged with a
 * system resize cursor constant. On press, DragListener records the cursor position and the
 * application shell's bounds. On move, it computes new bounds from the offset since the press,
 * clamped to a 565×190 minimum. Moving or resizing the application shell calls back into redraw,
 * which keeps the ring aligned.
 */
package com.jf.serialscreen.rcp.window.core;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 辅助窗口的防御
 */
class Rampart extends Shell {

	private Listener listener;
	private Shell applicationShell;
	/**
	 * Set as the application shell's minimum size, used as the floor for new width and height in
	 * onDrag, and used to compute limitValue.
	 */
	private Point minimumSize = new Point(565, 190);
	private DragListener dragListener;
	private Rectangle outerRect;
	private Rectangle innerRect;
	private Composite SIZESE;

	private Composite SIZES;
	private Composite SIZESW;
	private Composite SIZEE;
	private Composite SIZEW;
	private Composite SIZENE;
	private Composite SIZEN;
	private Composite SIZENW;

	/**
	 * Ring thickness. cornerWidth (16) is the side of each corner handle and the total growth on
	 * each axis; dCornerWidth (32) is the length two corners take from an edge.
	 */
	private int width = 8;

	private int cornerWidth = width * 2;
	private int dCornerWidth = cornerWidth * 2;

	/**
	 * One instance serves all eight handles. point and bounds are non-null only between a press
	 * and the following release or exit.
	 */
	class DragListener extends MouseAdapter implements MouseMoveListener, MouseTrackListener {

		Point point;
		Rectangle bounds;
		/**
		 * Upper bounds for the new x and y, so dragging a top or left edge stops where the size
		 * would reach the minimum; -1 in both disables the clamp.
		 */
		Point limitValue;

		public DragListener() {
			limitValue = new Point(0, 0);
			for (Control control : List.of(SIZESE, SIZES, SIZESW, SIZEE, SIZEW, SIZENE, SIZEN, SIZENW)) {
				control.addMouseTrackListener(this);
				control.addMouseListener(this);
				control.addMouseMoveListener(this);
			}
		}

		@Override
		public final void mouseDown(MouseEvent e) {
			this.point = e.display.getCursorLocation();
			this.bounds = applicationShell.getBounds();
			// The widget's data is the cursor constant stored by createCorner. Example: with
			// bounds x=100 and width 800, the x limit is 100 + (800 - 565) = 335.
			switch ((int) e.widget.getData()) {
			case SWT.CURSOR_SIZEN: {
				limitValue = new Point(bounds.x + (bounds.width - minimumSize.x), bounds.y);
				break;
			}
			case SWT.CURSOR_SIZES: {
				limitValue = new Point((bounds.x + bounds.width), (bounds.y + (bounds.height - minimumSize.y)));
				break;
			}
			case SWT.CURSOR_SIZEE: {
				limitValue = new Point((bounds.x + bounds.width - minimumSize.x), bounds.y);
				break;
			}
			case SWT.CURSOR_SIZEW: {
				limitValue = new Point(bounds.x, bounds.y + (bounds.height - minimumSize.y));
				break;
			}
			case SWT.CURSOR_SIZENE: {
				limitValue = new Point((bounds.x + bounds.width - minimumSize.x), bounds.y);
				break;
			}
			case SWT.CURSOR_SIZESE: {
				limitValue = new Point((bounds.x + bounds.width - minimumSize.x),
						(bounds.y + (bounds.height - minimumSize.y)));
				break;
			}
			case SWT.CURSOR_SIZESW: {
				limitValue = new Point((bounds.x), bounds.y + (bounds.height - minimumSize.y));
				break;
			}
			case SWT.CURSOR_SIZENW: {
				limitValue = new Point(bounds.x, bounds.y);
				break;
			}
			}
		}

		@Override
		public void mouseUp(MouseEvent e) {
			this.point = null;
			this.bounds = null;
			// Clearing point stops pending and later drags, -1 disables the clamp, and redraw
			// realigns the ring with the shell's final bounds.
			this.limitValue.y = this.limitValue.x = -1;
			redraw();
		}

		@Override
		public final void mouseMove(MouseEvent e) {
			if (this.point == null || this.bounds == null) {
				return;
			}
			// The resize runs 50 ms later, with the cursor read at that moment. If the button was
			// released in the meantime, point is null and onDrag returns.
			e.display.timerExec(50, () -> {
				onDrag(this.point, e.display.getCursorLocation(), bounds, (int) e.widget.getData());
			});
		}

		@Override
		public void mouseEnter(MouseEvent e) {
			// eat
		}

		@Override
		public void mouseHover(MouseEvent e) {
			// eat
		}

		@Override
		public void mouseExit(MouseEvent e) {
			// Leaving a handle ends the drag just as a release does.
			mouseUp(e);
		}

		/**
		 * 拖动size/move <br>
		 * 仅针对nwes corner <br>
		 *
		 * @param corner SWT.CURSOR_SIZEN
		 */
		private void onDrag(Point down, Point move, Rectangle bounds, int corner) {
			if (down == null) {
				return;
			}
			// Offsets are always taken from the press point and applied to the bounds saved at the
			// press, so repeated moves do not add up.
			int xOffset = move.x - down.x;
			int yOffset = move.y - down.y;
			int x = 0;
			int y = 0;
			int width = 0;
			int height = 0;
			// Each case grows or shrinks the edges that its handle's position in redraw implies.
			// Example for the CURSOR_SIZEE handle, which sits on the left edge: from x=100 and
			// width 800, dragging 300 right gives x=400 and width 500. The clamp then sets x to
			// 335 and the minimum raises width to 565, so the right edge stays at 900.
			switch (corner) {
			case SWT.CURSOR_SIZEN: {
				width = bounds.width;
				height = (bounds.height + yOffset);
				x = bounds.x;
				y = bounds.y;
				break;
			}
			case SWT.CURSOR_SIZES: {
				width = (bounds.width);
				height = (bounds.height - yOffset);
				x = bounds.x;
				y = bounds.y + yOffset;
				break;
			}
			case SWT.CURSOR_SIZEE: {
				width = (bounds.width - xOffset);
				height = bounds.height;
				x = bounds.x + xOffset;
				y = bounds.y;
				break;
			}
			case SWT.CURSOR_SIZEW: {
				width = (bounds.width + xOffset);
				height = bounds.height;
				x = bounds.x;
				y = bounds.y;
				break;
			}
			case SWT.CURSOR_SIZENE: {
				width = (bounds.width - xOffset);
				height = (bounds.height + yOffset);
				x = bounds.x + xOffset;
				y = bounds.y;
				break;
			}
			case SWT.CURSOR_SIZESE: {
				width = (bounds.width - xOffset);
				height = (bounds.height - yOffset);
				x = bounds.x + xOffset;
				y = bounds.y + yOffset;
				break;
			}
			case SWT.CURSOR_SIZESW: {
				width = (bounds.width + xOffset);
				height = (bounds.height - yOffset);
				x = bounds.x;
				y = (bounds.y + yOffset);
				break;
			}
			case SWT.CURSOR_SIZENW: {
				width = (bounds.width + xOffset);
				height = (bounds.height + yOffset);
				x = bounds.x;
				y = bounds.y;
				break;
			}
			}

			if (limitValue.x != -1 && limitValue.y != -1) {
				x = Math.min(x, limitValue.x);
				y = Math.min(y, limitValue.y);
			}

			applicationShell.setBounds(x, y, Math.max(width, minimumSize.x), Math.max(height, minimumSize.y));
		}

		public void dispose() {
			for (Control control : List.of(SIZESE, SIZES, SIZESW, SIZEE, SIZEW, SIZENE, SIZEN, SIZENW)) {
				control.removeMouseTrackListener(this);
				control.removeMouseListener(this);
				control.removeMouseMoveListener(this);
			}
		}

	}

	Rampart(Shell applicationShell) {
		super(applicationShell, SWT.NO_TRIM);
		this.applicationShell = applicationShell;
		applicationShell.setMinimumSize(minimumSize);
		outerRect = new Rectangle(0, 0, 0, 0);
		// The inner hole starts 8 pixels in; redraw sets its size.
		innerRect = new Rectangle(width, width, 0, 0);
		SIZESE = createCorner(SWT.CURSOR_SIZESE);
		// Only the four corner handles get a fixed 16×16 size here; redraw sizes and places the
		// edge handles.
		SIZESE.setSize(cornerWidth, cornerWidth);
		SIZES = createCorner(SWT.CURSOR_SIZES);
		SIZESW = createCorner(SWT.CURSOR_SIZESW);
		SIZESW.setSize(cornerWidth, cornerWidth);
		SIZEE = createCorner(SWT.CURSOR_SIZEE);
		SIZEW = createCorner(SWT.CURSOR_SIZEW);
		SIZENE = createCorner(SWT.CURSOR_SIZENE);
		SIZENE.setSize(cornerWidth, cornerWidth);
		SIZEN = createCorner(SWT.CURSOR_SIZEN);
		SIZENW = createCorner(SWT.CURSOR_SIZENW);
		SIZENW.setSize(cornerWidth, cornerWidth);
		dragListener = new DragListener();

		// Move keeps the ring 8 pixels up and left of the application shell, Resize rebuilds it,
		// and an Escape traversal is cancelled so that Escape does not act on this shell.
		listener = event -> {
			switch (event.type) {
			case SWT.Move: {
				Point location = applicationShell.getLocation();
				location.x -= width;
				location.y -= width;
				setLocation(location);
				break;
			}
			case SWT.Resize: {
				redraw();
				break;
			}
			case SWT.Traverse: {
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = false;
					break;
				}
				break;
			}
			}
		};
		addListener(SWT.Traverse, listener);
		applicationShell.addListener(SWT.Move, listener);
		applicationShell.addListener(SWT.Resize, listener);
		// Alpha 1 out of 255 leaves the ring nearly invisible while it still takes the mouse.
		setAlpha(1);
		redraw();

		// The ring is shown on the application shell's first activation only; the listener then
		// removes itself.
		applicationShell.addListener(SWT.Activate, new Listener() {
			@Override
			public void handleEvent(Event event) {
				setVisible(true);
				applicationShell.removeListener(SWT.Activate, this);
			}
		});
	}

	private Composite createCorner(int cursor) {
		Composite composite = new Composite(this, SWT.NONE);
		composite.setCursor(applicationShell.getDisplay().getSystemCursor(cursor));
		// DragListener reads this value back as an int to tell which handle is being dragged.
		composite.setData(cursor);
		return composite;
	}

	@Override
	protected void checkSubclass() {
		// allow subclass
	}

	@Override
	public void redraw() {
		// Example: an application shell at (100, 100, 800, 600) gives a frame of (92, 92, 816,
		// 616), with x3 = 808, x4 = 800, and edge handles 784 wide and 584 tall.
		Rectangle bounds = applicationShell.getBounds();
		bounds.x -= width;
		bounds.y -= width;
		bounds.width += cornerWidth;
		bounds.height += cornerWidth;
		setBounds(bounds);
		int x1 = 0;
		int x2 = cornerWidth;
		int x3 = bounds.width - width;
		int x4 = bounds.width - cornerWidth;
		int y1 = 0;
		int y2 = cornerWidth;
		int y3 = bounds.height - width;
		int y4 = bounds.height - cornerWidth;
		int xWidth = bounds.width - dCornerWidth;
		int yHeight = bounds.height - dCornerWidth;
		SIZESE.setLocation(x1, y1);
		SIZES.setBounds(x2, y1, xWidth, width);
		SIZESW.setLocation(x4, y1);
		SIZEE.setBounds(x1, y2, width, yHeight);
		SIZEW.setBounds(x3, y2, width, yHeight);
		SIZENE.setLocation(x1, y4);
		SIZEN.setBounds(x2, y3, xWidth, width);
		SIZENW.setLocation(x4, y4);
		outerRect.height = bounds.height;
		outerRect.width = bounds.width;
		innerRect.height = outerRect.height - cornerWidth;
		innerRect.width = outerRect.width - cornerWidth;
		// Outer rectangle minus inner rectangle leaves only the 8-pixel ring as part of the shell.
		Region region = new Region();
		region.add(outerRect);
		region.subtract(innerRect);
		setRegion(region);
		region.dispose();
	}

	@Override
	public void dispose() {
		// The listener is removed from the application shell first, because that shell outlives
		// the frame and would otherwise keep calling into it.
		removeListener(SWT.Traverse, listener);
		applicationShell.removeListener(SWT.Move, listener);
		applicationShell.removeListener(SWT.Resize, listener);
		listener = null;
		dragListener.dispose();
		dragListener = null;
		super.dispose();
		innerRect = null;
		outerRect = null;
	}
}
