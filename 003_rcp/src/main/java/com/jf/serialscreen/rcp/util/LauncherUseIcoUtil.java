/*
 * Loads the PNG files in the bundle's windowImages folder as SWT images and keeps them in a static
 * list. setUseIco applies the list as a shell's icon set, and disposeUseIco frees the images and
 * empties the list. Loading uses the current thread's Display, which SWT provides only on the UI
 * thread. In development mode nothing is loaded, so shells keep their default icons.
 */
package com.jf.serialscreen.rcp.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class LauncherUseIcoUtil {

	private static final Log log = LogFactory.getLog(LauncherUseIcoUtil.class);

	public static final List<Image> useIcoImages = new ArrayList<>();

	public static void loadUseIco() {

		/**
		 * 开发时不走此方法
		 */
		if (Platform.inDevelopmentMode()) {
			return;
		}

		String icons = "windowImages/";

		Bundle bundle = FrameworkUtil.getBundle(LauncherUseIcoUtil.class);
		// getEntryPaths returns null when the folder is missing, which leaves the list empty.
		Enumeration<String> entries = bundle.getEntryPaths(icons);
		if (entries != null) {
			Display display = Display.getCurrent();
			while (entries.hasMoreElements()) {
				String entry = entries.nextElement();
				if (entry.endsWith(".png")) {
					try {
						URL cssUrl = FileLocator.find(bundle, new Path(entry), null);
						if (cssUrl != null) {
							try (InputStream inputStream = cssUrl.openStream()) {
								Image image = new Image(display, inputStream);
								useIcoImages.add(image);
							}
						}
					} catch (IOException e) {
						// An image that fails to read is logged and skipped, and the remaining
						// files still load.
						log.error("Error reading Image file " + entry + ": " + e.getMessage(), e);
					}
				}
			}
		}
	}

	public static void setUseIco(Shell shell) {
		// When the list is empty, the shell's existing icons are left unchanged.
		if (!useIcoImages.isEmpty()) {
			shell.setImages(useIcoImages.toArray(new Image[0]));
		}
	}

	public static void disposeUseIco() {
		for (Image image : useIcoImages) {
			if (!image.isDisposed()) {
				image.dispose();
			}
		}
		// Clearing the list lets a later load refill it without holding images that were already
		// disposed.
		useIcoImages.clear();
	}
}
