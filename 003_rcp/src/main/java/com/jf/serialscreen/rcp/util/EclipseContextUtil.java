/*
 * Stores and fetches objects in the OSGi service context of the plugin's bundle by name, and
 * creates that context on first use. getAdapter returns the stored object only when its class
 * equals the requested type or, for an interface, directly declares it; otherwise it returns null.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.Activator;

import java.util.Arrays;

import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.swt.widgets.Shell;

public class EclipseContextUtil {

	public static final String Window = "Window";

	public static Shell getWindowShell() {
		MTrimmedWindow mWindow = getAdapter(Window, MTrimmedWindow.class);
		Shell shell = (Shell) mWindow.getWidget();
		return shell;
	}

	public static <T> T getAdapter(Class<T> adapter) {
		// The key is the type's simple name, which matches set(Object), since that method stores
		// under the object's own class simple name.
		return getAdapter(adapter.getSimpleName(), adapter);
	}

	public static <T> T getAdapter(String name, Class<T> adapter) {
		IEclipseContext eclipseContext = getActivatorIEclipseContext();
		Object object = eclipseContext.get(name);
		// Only interfaces declared by the object's own class count, so an interface inherited from
		// a superclass yields null.
		if ((adapter.isInterface() && Arrays.asList(object.getClass().getInterfaces()).contains(adapter))
				|| object.getClass().equals(adapter)) {
			return adapter.cast(object);
		}
		return null;
	}

	public static void set(Object object) {
		IEclipseContext eclipseContext = getActivatorIEclipseContext();
		// A second object of the same class replaces the first, because both share one key.
		eclipseContext.set(object.getClass().getSimpleName(), object);
	}

	public static void set(String name, Object object) {
		IEclipseContext eclipseContext = getActivatorIEclipseContext();
		eclipseContext.set(name, object);
	}

	public static IEclipseContext getActivatorIEclipseContext() {
		IEclipseContext eclipseContext = EclipseContextFactory.getServiceContext(Activator.context);
		if (eclipseContext == null) {
			eclipseContext = EclipseContextFactory.createServiceContext(Activator.context);
		}
		return eclipseContext;
	}

}
