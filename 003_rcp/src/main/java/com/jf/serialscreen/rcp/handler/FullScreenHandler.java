/*
 * Toggles the shell's full-screen state on the display thread, but only when the flag passed in is
 * true.
 */
package com.jf.serialscreen.rcp.handler;

import org.eclipse.swt.widgets.Shell;

public class FullScreenHandler {
	/**
	 * 全屏触发事件
	 */
	public static void execute(Shell shell, boolean fullScreen) {
		if (!fullScreen) {
			return;
		}
		
		shell.getDisplay().asyncExec(() -> {
			shell.setFullScreen(! shell.getFullScreen());
		});
	}
}
