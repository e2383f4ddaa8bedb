/*
 * Holds a fixed snapshot of one desktop window: its id, title, command, bounds, process id, order
 * and visibility. Every field is final and is set once in the constructor.
 */
package com.jf.serialscreen.rcp.window.vo;

import org.eclipse.swt.graphics.Rectangle;

public class OSDesktopWindow {
	private final long id;
	private final String title;
	private final String command;
	private final Rectangle locAndSize;
	private final int processId;
	private final int order;
	private final boolean visible;

	public OSDesktopWindow(long id, String title, String command, Rectangle locAndSize, int processId,
			int order, boolean visible) {
		super();
		this.id = id;
		this.title = title;
		this.command = command;
		this.locAndSize = locAndSize;
		this.processId = processId;
		this.order = order;
		this.visible = visible;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * The Rectangle is returned as stored, and SWT rectangles are mutable, so changing it alters
	 * this snapshot.
	 */
	public Rectangle getLocAndSize() {
		return locAndSize;
	}

	public int getProcessId() {
		return processId;
	}

	public int getOrder() {
		return order;
	}

	public boolean isVisible() {
		return visible;
	}

	@Override
	public String toString() {
		// Calls locAndSize.toString() directly, so a null rectangle makes this throw
		// NullPointerException.
		return "[" + "id=" + id + ", " + "title=" + title + ", " + "command=" + command + ", " + "locAndSize="
				+ locAndSize.toString() + ", " + "processId=" + processId + ", " + "order=" + order + ", " + "visible="
				+ visible + "]";

	}
}
