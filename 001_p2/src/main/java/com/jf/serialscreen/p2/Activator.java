/*
 * Holds the running plug-in instance in a static field, set after the superclass starts and
 * cleared before it stops, so helper code can reach the bundle context.
 */
package com.jf.serialscreen.p2;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "p2"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns null outside the start-to-stop window.
	 */
	public static Activator getDefault() {
		return plugin;
	}

}
