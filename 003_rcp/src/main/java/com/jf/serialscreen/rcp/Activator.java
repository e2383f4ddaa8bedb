/*
 * OSGi activator: start keeps the bundle context and the instance in static fields after the
 * superclass starts, and stop clears them before the superclass stops.
 */
package com.jf.serialscreen.rcp;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * rcp 插件的激活器
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "rcp"; //$NON-NLS-1$

	/**
	 * Static so code outside the plug-in class can reach the context; it is null before start and
	 * after stop.
	 */
	public static BundleContext context;

	// The shared instance
	private static Activator plugin;

	@Override
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		context = bundleContext;
		plugin = this;
	}

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
		plugin = null;
		context = null;
		super.stop(bundleContext);
	}

	public static Activator getDefault() {
		return plugin;
	}
}
