/*
 * A non-modal AWT dialog titled with the browser's URL whose visibility calls are redirected to
 * open or close the browser's DevTools. Because setVisible is overridden without calling super,
 * the dialog window itself is not shown by it; closing the window routes to closeDevTools.
 */
package com.jf.serialscreen.rcp.browser.cef;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import org.cef.browser.CefBrowser;

public class DevToolsDialog extends JDialog {
	
	private static final long serialVersionUID = 6859581641415822180L;

	private final transient CefBrowser browser;

	public DevToolsDialog(Frame owner, CefBrowser browser) {
        super(owner, browser.getURL(), false);
        this.browser = browser;
        setLayout(new BorderLayout());
        setSize(800, 600);
        // Placed 20 pixels right of and below the owner's top-left corner.
        setLocation(owner.getLocation().x + 20, owner.getLocation().y + 20);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                // Goes through the override below, so a close request calls closeDevTools.
                setVisible(false);
            }
        });
    }

    /**
     * JCEF shows DevTools in a window of its own.
     */
    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            browser.openDevTools();
        } else {
            browser.closeDevTools();
        }
    }
	
}
