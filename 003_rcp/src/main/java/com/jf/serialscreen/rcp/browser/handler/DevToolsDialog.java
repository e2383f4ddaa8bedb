package com.jf.serialscreen.rcp.browser.handler;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

import org.cef.browser.CefBrowser;

public class DevToolsDialog extends JDialog {

	private static final long serialVersionUID = 6859581641415822180L;

	public DevToolsDialog(Frame owner, CefBrowser browser) {
		super(owner, browser.getURL(), false);
		setLayout(new BorderLayout());

		setSize(800, 600);
		setLocation(owner.getLocation().x + 20, owner.getLocation().y + 20);

		CefBrowser devTools_ = browser.getDevTools(null);

		add(devTools_.getUIComponent());

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setVisible(false);
			}
		});
	}

}
