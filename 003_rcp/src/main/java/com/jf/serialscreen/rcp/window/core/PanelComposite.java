/*
 * A workspace outer container whose dispose can be skipped once: setBlockOnce(false) makes the
 * next dispose do nothing, and every dispose call resets the flag to true.
 */
package com.jf.serialscreen.rcp.window.core;

import org.eclipse.swt.widgets.Composite;

/**
 * 工作区的最外层容器
 */
public class PanelComposite extends Composite {

	/**
	 * 是否仅进行一次销毁
	 */
	private boolean blockOnce = true;

	public PanelComposite(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * 设置是否进行销毁
	 */
	public void setBlockOnce(boolean blockOnce) {
		this.blockOnce = blockOnce;
	}

	/**
	 * 是否进行销毁
	 */
	public boolean isBlockOnce() {
		return blockOnce;
	}

	@Override
	public void dispose() {
		if (blockOnce) {
			super.dispose();
		}
		blockOnce = true;
	}
}
