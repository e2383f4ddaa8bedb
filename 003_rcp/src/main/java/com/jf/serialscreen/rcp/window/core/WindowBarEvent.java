/*
 * Typed title-bar event whose public item and doit fields are shared by sender and listeners; doit
 * starts false.
 */
package com.jf.serialscreen.rcp.window.core;

import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.widgets.Widget;

/**
 * 标题栏事件：item 为触发的标签或按钮，doit 置为 false 可取消默认处理
 */
public class WindowBarEvent extends TypedEvent {

	private static final long serialVersionUID = 1L;

	public Widget item;

	public boolean doit;

	public WindowBarEvent(Object source) {
		super(source);
	}
}
