/*
 * Title-bar button that reports itself as maximized exactly when it holds the shared restore image
 * array.
 */
package com.jf.serialscreen.rcp.window.core;

import org.eclipse.swt.graphics.Image;

class MaxTitleButton extends TitleButton {

	MaxTitleButton(WindowTitleBar windowTitleBar, Image[] images) {
		super(windowTitleBar, images);
	}

	/**
	 * return true 表示最大化，false 表示还原
	 */
	public boolean isMaximized() {
		if (ImageConstant.getRestoreimages() == images) {
			return true;
		}
		return false;
	}

}
