/*
 * Turns plugin-relative paths into URLs and absolute file system paths. When the plugin's
 * BundleContext is present, paths are resolved inside the bundle through FileLocator. Otherwise
 * they are used as given.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.Activator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.BundleContext;

public class PluginFileUtil {

	/**
	 * Copied once at class load, so a context set after this class loads is not seen.
	 */
	private static BundleContext context = Activator.context;

	private PluginFileUtil() {
	}

	private static boolean isPlugin() {
		if(context != null) {
			return true;
		}
		return false;
	}

	public static URL getURL(String path) throws MalformedURLException {
		if (isPlugin()) {
			return FileLocator.find(context.getBundle(), new Path(path), null);
		} else {
			// Outside a plugin the path becomes a file: URL with no further resolution.
			return new URL("file:" + path);
		}
	}

	public static String toFullPath(String path) {
		if (isPlugin()) {
			try {
				URL url = getURL(path);
				// toFileURL extracts the entry to a local file when the bundle is packed, so the
				// result names a real file.
				URL fileURL = FileLocator.toFileURL(url);
				String filePath = fileURL.getPath();
				// "/C:/..." on Windows; elsewhere the leading "/" belongs to the path
				if (filePath.startsWith("/") && File.separatorChar == '\\') {
					filePath = filePath.substring(1);
				}
				return filePath;
			} catch (IOException e) {
				throw new RuntimeException(path +" toFullPath is fault", e);
			}
		}
		return path;
	}

}
