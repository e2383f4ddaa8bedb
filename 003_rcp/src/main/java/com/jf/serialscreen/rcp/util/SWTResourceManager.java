/*
 * Caches SWT fonts and images in static maps under one class-wide lock. Fonts are keyed by name,
 * height and style and created on the default display. Images are keyed by path and loaded from
 * the plug-in bundle entry, or from the class loader when there is no bundle; a disposed cached
 * image is loaded again.
 */
package com.jf.serialscreen.rcp.util;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 字体和图片缓存；图片路径相对于本插件的根目录
 */
public class SWTResourceManager {

	private static final Log log = LogFactory.getLog(SWTResourceManager.class);

	private static final Map<String, Font> fonts = new HashMap<>();

	private static final Map<String, Image> images = new HashMap<>();

	public static synchronized Font getFont(String name, int height, int style) {
		// Key example: name Arial, height 10, style 1 gives Arial|10|1.
		return fonts.computeIfAbsent(name + '|' + height + '|' + style, key -> new Font(Display.getDefault(), name, height, style));
	}

	/**
	 * @return 图片，找不到时为 null
	 */
	public static synchronized Image getImage(String path) {
		Image image = images.get(path);
		if (image == null || image.isDisposed()) {
			Bundle bundle = FrameworkUtil.getBundle(SWTResourceManager.class);
			URL url = bundle != null ? bundle.getEntry(path) : SWTResourceManager.class.getClassLoader().getResource(path);
			// A missing resource or a failed decode returns null and leaves the cache as it was.
			if (url == null) {
				log.warn("Image not found: " + path);
				return null;
			}
			try (InputStream in = url.openStream()) {
				image = new Image(Display.getDefault(), in);
				images.put(path, image);
			} catch (Exception e) {
				log.error("Load image failed: " + path, e);
				return null;
			}
		}
		return image;
	}
}
