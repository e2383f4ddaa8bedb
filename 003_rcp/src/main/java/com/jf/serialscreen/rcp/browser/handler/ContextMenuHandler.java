/*
 * Handles CEF's context-menu events for a browser embedded in an AWT frame. Before each menu
 * appears, its model is emptied. A command carrying the dev-tools id opens a DevToolsDialog owned
 * by that frame.
 */
package com.jf.serialscreen.rcp.browser.handler;

import java.awt.Frame;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandler;

public class ContextMenuHandler implements CefContextMenuHandler {

	private static final int MENU_ID_SHOW_DEV_TOOLS = 10000;

	private final Frame owner;

	public ContextMenuHandler(Frame owner) {
		this.owner = owner;
	}

	@Override
	public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {
		// Removes every entry, including the default items CEF supplies for the menu.
		model.clear();
	}

	@Override
	public void onContextMenuDismissed(CefBrowser browser, CefFrame frame) {
	}

	@Override
	public boolean onContextMenuCommand(CefBrowser browser, CefFrame frame, CefContextMenuParams params, int commandId, int eventFlags) {
		switch (commandId) {
		case MENU_ID_SHOW_DEV_TOOLS:
			DevToolsDialog devToolsDlg = new DevToolsDialog(owner, browser);
			devToolsDlg.setVisible(true);
			return true;
		default:
		}

		// Returning false leaves any other command id to CEF's default handling.
		return false;
	}

}
