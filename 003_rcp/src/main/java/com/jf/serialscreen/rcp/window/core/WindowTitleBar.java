/*
 * Draws a custom title bar for an SWT shell, with minimize, maximize and close buttons chosen by
 * style bits, and turns mouse actions on the bar into moving, snap-maximizing and restoring the
 * window. A single Listener handles both the bar's mouse events and the buttons' Selection events.
 * Each button action is passed first to the registered WindowBarListeners, and then the bar
 * changes the shell itself. controlPoint keeps the shell bounds taken before maximizing, so the
 * window can return to that size, while point and onDrag carry drag state from MouseDown through
 * MouseMove to MouseUp. Subclasses supply getControls, which are laid out again after each size
 * change.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.window.listener.WindowBarListener;
import com.jf.serialscreen.rcp.window.vo.ControlPoint;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public abstract class WindowTitleBar extends Composite {
	protected boolean programBlocked = false;
	protected Shell shell;
	protected int spacing = 5;
	public static final int height = 50;
	/**
	 * Height left for content after spacing above and below: 50 - 5 * 2 = 40.
	 */
	protected int contentHeight = height - spacing * 2;
	protected Rampart recording;
	protected final int maxProjectWidth = 275;
	protected TitleButton minBarButton, closeBarButton;
	protected MaxTitleButton maxBarButton;
	protected List<TitleButton> barButtons;
	
	protected ControlPoint controlPoint = new ControlPoint();

	protected WindowBarListener[] windowBarListeners = new WindowBarListener[0];

	private Point point = new Point(-1, -1);
	private boolean onDrag = false; // mouse drag the title to move the program frame

	/**
	 * createControl must run before the button list is built, because the list picks up whichever
	 * button fields it has set.
	 */
	WindowTitleBar(Shell shell,Composite parent, int style) {
		super(parent, SWT.NONE);
		this.shell = shell;
		recording = new Rampart(shell);
		
		setBackground(ColorService.getInstance().getColor("TABS_BG_COLOR"));
		// INHERIT_DEFAULT makes the child buttons paint with the bar's background.
		setBackgroundMode(SWT.INHERIT_DEFAULT);
		createControl(style, getBackground());
		// a style without one of the buttons leaves it out
		barButtons = Stream.of(minBarButton, maxBarButton, closeBarButton).filter(Objects::nonNull).collect(Collectors.toList());
		for (int i = 0; i < barButtons.size(); i++) {
			TitleButton barButton = barButtons.get(i);
			barButton.addListener(SWT.Selection, listener);
		}

		addListener(SWT.MouseUp, listener);
		addListener(SWT.MouseDown, listener);
		addListener(SWT.MouseMove, listener);
		addListener(SWT.MouseDoubleClick, listener);
	}

	public void createControl(int style, Color normalColor) {
		if ((style & SWT.MIN) != 0) {
			minBarButton = new TitleButton(this, ImageConstant.getMinimages());
		}
		if ((style & SWT.MAX) != 0) {
			maxBarButton = new MaxTitleButton(this, ImageConstant.getMaximages());
		}

		if ((style & SWT.CLOSE) != 0) {
			closeBarButton = new TitleButton(this, ImageConstant.getCloseimages());
		}
		
	}

	/**
	 * Empty here; an override receives Selection events from widgets other than the three buttons,
	 * plus menu-selection events.
	 */
	public void selectionListener(WindowBarEvent e, Event event) {
	}

	/**
	 * Adds the listener to receive events.
	 * 
	 * @param listener
	 */
	public final void addWindowBarListener(WindowBarListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);

		// ALERT: unsynchronized array modification

		int length = windowBarListeners.length;
		// Copy-on-write growth by one slot; the same listener added twice is kept twice and is
		// notified twice.
		WindowBarListener[] newListeners = new WindowBarListener[length + 1];
		System.arraycopy(windowBarListeners, 0, newListeners, 0, length);
		windowBarListeners = newListeners;
		windowBarListeners[length] = listener;
	}

	Listener listener = new Listener() {

		public void handleEvent(Event event) {
			// While blocked, only left-button presses and double-clicks go out, as defaultSelect;
			// every other event is dropped.
			if (programBlocked) {
				if (event.button == 1 && (SWT.MouseDown == event.type || SWT.MouseDoubleClick == event.type)) {
					defaultSelection(event);
				}
				return;
			}
			switch (event.type) {
			case SWT.MouseDoubleClick:
				if (event.button != 1)
					return;
				onMouseDoubleClick();
				onDrag = false;
				return;
			case SWT.MouseDown:
				if (event.button != 1)
					return;
				// Records the current bounds before any drag starts, so a later restore from
				// maximized returns to them; while maximized they are left alone so the
				// pre-maximize size survives.
				if (!maxBarButton.isMaximized()) {
					updateShellBounds();
				}
				onDrag = true;
				break;
			case SWT.MouseUp:
				if (event.button != 1)
					return;
				onMouseUp(event);
				point.x = point.y = -1;
				onDrag = false;
				break;
			case SWT.MouseMove:
				// Only moves with the left button held count, and only after a left press on the
				// bar itself has set onDrag.
				if ((event.stateMask & SWT.BUTTON1) != 0 && onDrag) {
					// The first move records where the cursor grabbed the bar; later moves shift
					// the shell by the distance from that grab offset.
					point.x = point.x == -1 ? event.x : point.x;
					point.y = point.y == -1 ? event.y : point.y;
					onDrag(event);
				}
				break;
			case SWT.Selection: {
				WindowBarEvent e = new WindowBarEvent(WindowTitleBar.this);

				e.widget = WindowTitleBar.this;
				e.time = event.time;
				e.item = event.widget;
				e.doit = true;
				// Listeners are told first, and then the shell is minimized.
				if (event.widget == minBarButton) {
					for (WindowBarListener listener : windowBarListeners) {
						listener.minimize(e);
					}
					e.doit = true;
					shell.setMinimized(true);
				} else if (event.widget == maxBarButton) {
					// The button's own state decides the direction: maximized means restore to the
					// saved bounds and show recording, otherwise save the bounds and fill the
					// monitor's client area.
					if (maxBarButton.isMaximized()) {
						for (WindowBarListener listener : windowBarListeners) {
							listener.restore(e);
						}
						e.doit = true;
						maxBarButton.setImages(ImageConstant.getMaximages());
						if (controlPoint != null) {
							controlPoint.pointControl(shell);
						}
						recording.setVisible(true);
						layoutControls();
					} else {
						for (WindowBarListener listener : windowBarListeners) {
							listener.maximize(e);
						}
						e.doit = true;
						maxBarButton.setImages(ImageConstant.getRestoreimages());
						updateShellBounds();
						Rectangle clientArea = shell.getMonitor().getClientArea();
						shell.setBounds(clientArea);
						recording.setVisible(false);
						layoutControls();
					}

				} else if (event.widget == closeBarButton) {
					for (WindowBarListener listener : windowBarListeners) {
						listener.close(e);
					}
				} else {
					selectionListener(e, event);
				}
				return;
			}
			case TitleItem.MENU_SELECTION: {
				WindowBarEvent e = new WindowBarEvent(WindowTitleBar.this);

				e.widget = WindowTitleBar.this;
				e.time = event.time;
				e.item = event.widget;
				e.doit = true;
				selectionListener(e, event);
				return;
			}
			default:
				return;
			}
		}
	};

	private void onMouseDoubleClick() {
		// Fires the maximize button's Selection, which reaches the shared listener registered in
		// the constructor, so a double-click toggles maximize and restore just as a click on the
		// button does.
		maxBarButton.notifyListeners(SWT.Selection, null);//maxButton自己的监听器执行
	}

	protected void onMouseUp(Event event) {
		Monitor monitor = shell.getMonitor();
		Rectangle shellBounds = shell.getBounds();
		Rectangle monitorBounds = monitor.getClientArea();
		Point cursorLocation = event.display.getCursorLocation();
		// Cursor distance below the top of the client area. For example, with the client area at
		// y=0 and the cursor at y=8, the value is 8, which falls within 0..14 and so maximizes.
		int value = cursorLocation.y - monitorBounds.y;
		// Dropping the dragged title bar at the top edge of the screen maximizes the window
		if (point.x != -1 && point.y != -1 && value >= 0 && value < 15) {
			maxBarButton.setImages(ImageConstant.getRestoreimages());
			shell.setBounds(monitorBounds);
			recording.setVisible(!maxBarButton.isMaximized());
			layoutControls();
		} else if (shellBounds.y < monitorBounds.y && shellBounds.y + height > monitorBounds.y) {
			// Title bar partly above the screen top: move it back into the client area
			Point location = shell.getLocation();
			location.y = monitorBounds.y;
			shell.setLocation(location);
		}
	}

	private void onDrag(Event event) {
		Point location = shell.getLocation();
		// mouse move
		if (maxBarButton.isMaximized()) {
			maxBarButton.setImages(ImageConstant.getMaximages());
			Monitor monitor = shell.getMonitor();
			Rectangle bounds = monitor.getBounds();
			// Dragging a maximized window restores its saved size and places it under the cursor.
			// With width 800 (xoffset 400) on a 1920-wide monitor: at x=100 point.x stays 100; at
			// x=1800, 1800+400 > 1920, so point.x = 400+(400-120) = 680; otherwise the cursor sits
			// at the window's middle.
			int xoffset = ((controlPoint.width / 2));
			if (event.x - xoffset < 0) {
				point.x = event.x;
			} else if (event.x + xoffset > bounds.width) {
				point.x = xoffset + ((xoffset - (bounds.width - event.x)));
			} else
				point.x = xoffset;
			// This sets point.y equal to the changed event.y, so the y shift on the next line is
			// zero.
			point.y = (event.y += event.y - point.y);
			location.x += event.x - point.x;
			location.y += event.y - point.y;
			location.x += bounds.x;
			location.y += bounds.y;
			// Keeps the restored window from starting left of or above the monitor's origin.
			location.x = Math.max(location.x, bounds.x);
			location.y = Math.max(location.y, bounds.y);
			shell.setBounds(location.x, location.y, controlPoint.width, controlPoint.height);
			layoutControls();
		} else {
			location.x += event.x - point.x;
			location.y += event.y - point.y;
			shell.setLocation(location);
		}
		minBarButton.redraw();
		maxBarButton.redraw();
		closeBarButton.redraw();
		recording.setVisible(!maxBarButton.isMaximized());

	}

	public void updateShellBounds() {
		controlPoint.updatePoint(shell);
	}

	/**
	 * Matches by identity and removes only the first match; an absent listener is ignored without
	 * error.
	 */
	public void removeWindowBarListener(WindowBarListener listener) {
		checkWidget();
		if (listener == null)
			SWT.error(SWT.ERROR_NULL_ARGUMENT);
		// ALERT: unsynchronized array modification
		if (windowBarListeners.length == 0) {
			return;
		}
		int index = -1;
		for (int i = 0; i < windowBarListeners.length; i++) {
			if (listener == windowBarListeners[i]) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			return;
		}
		if (windowBarListeners.length == 1) {
			windowBarListeners = new WindowBarListener[0];
			return;
		}
		WindowBarListener[] newTabListeners = new WindowBarListener[windowBarListeners.length - 1];
		System.arraycopy(windowBarListeners, 0, newTabListeners, 0, index);
		System.arraycopy(windowBarListeners, index + 1, newTabListeners, index,
				windowBarListeners.length - index - 1);
		windowBarListeners = newTabListeners;
	}

	void defaultSelection(Event event) {
		WindowBarEvent e = new WindowBarEvent(WindowTitleBar.this);
		e.widget = WindowTitleBar.this;
		e.item = event.widget;
		e.doit = true;
		for (WindowBarListener listener : windowBarListeners) {
			listener.defaultSelect(e);
		}
	}

	public boolean isProgramBlocked() {
		// Lays the bar out again as a side effect of reading the flag.
		layout();
		return programBlocked;
	}

	public void setProgramBlocked(boolean programBlocked) {
		this.programBlocked = programBlocked;
	}

	public abstract List<PanelComposite> getControls();

	/**
	 * Null or disposed controls are skipped, so the list may contain either.
	 */
	public void layoutControls() {
		getControls().forEach(control -> {
			if (control != null && !control.isDisposed()) {
				control.layout();
			}
		});
	}
}
