/*
 * Handles the browser's right-click menu: every entry is removed before the menu shows, and a
 * command whose id equals MENU_ID_SHOW_DEV_TOOLS opens a DevToolsDialog owned by the given AWT
 * frame. Other command ids return false, leaving them to CEF's default handling.
 */
package com.jf.serialscreen.rcp.browser.cef;

import java.awt.Frame;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.callback.CefContextMenuParams;
import org.cef.callback.CefMenuModel;
import org.cef.handler.CefContextMenuHandler;

public class ContextMenuHandler implements CefContextMenuHandler {
    private static final int MENU_ID_SHOW_DEV_TOOLS  = 10000;
    private final Frame owner;

    public ContextMenuHandler(Frame owner) {
        this.owner = owner;
    }

    @Override
    public void onBeforeContextMenu(CefBrowser browser, CefFrame frame, CefContextMenuParams params, CefMenuModel model) {
    	// Clearing drops CEF's built-in entries as well, and none are added back here.
    	model.clear();
    }

    @Override
    public boolean onContextMenuCommand(CefBrowser browser, CefFrame frame, CefContextMenuParams params, int commandId, int eventFlags) {
        switch (commandId) {
            case MENU_ID_SHOW_DEV_TOOLS:
                DevToolsDialog devToolsDlg = new DevToolsDialog(owner, browser);
                devToolsDlg.setVisible(true);
                return true; // 开发者工具
            default:
                // False lets CEF run its own handling for the command.
                return false;
        }
    }

    @Override
    public void onContextMenuDismissed(CefBrowser browser, CefFrame frame) {

    }

	
}
