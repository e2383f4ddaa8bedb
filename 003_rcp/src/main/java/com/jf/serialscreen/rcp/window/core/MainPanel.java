/*
 * Stack of panels that shows one at a time. A home page is placed on top first, and select brings
 * any other panel forward. When the last selected panel is disposed, the home page is shown again,
 * as long as it still exists.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.window.util.WindowStackLayout;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Widget;

public class MainPanel extends Composite {

	private PanelComposite homePage;

	private List<PanelComposite> controls = new ArrayList<>();

	private WindowStackLayout stackLayout;

	/**
	 * When a tracked panel is disposed, it is dropped from the list. Once none remain, the home
	 * page is put back on top.
	 */
	private Listener listener = event -> {
		switch (event.type) {
		case SWT.Dispose:
			Widget widget = event.widget;
			if (controls.contains(widget)) {
				controls.remove(widget);
			}
			if (controls.isEmpty() && homePage != null && !homePage.isDisposed()) {
				stackLayout.topControl = homePage;
				layout();
			}
			break;
		}
	};

	MainPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(stackLayout = new WindowStackLayout(1, 0));
	}

	public void setHomePage(PanelComposite homePage) {
		WindowStackLayout stackLayout = this.stackLayout;
		this.homePage = homePage;
		stackLayout.topControl = homePage;
		layout();
	}

	public void select(PanelComposite control) {
		// The contains check adds the dispose listener only once per panel, however often that
		// panel is selected.
		if (!controls.contains(control)) {
			control.addListener(SWT.Dispose, listener);
			controls.add(control);
		}
		stackLayout.topControl = control;
		layout();
	}

	public PanelComposite getHomePage() {
		return homePage;
	}

}
