/*
 * Loads a fixed set of SWT icon images once, when the singleton is first requested, and serves
 * them from an in-memory map keyed by file name. Each public constant is both the lookup key for
 * getImage and the file name added after the icons/ folder when the image is fetched through
 * SWTResourceManager. Only the brand icon is checked against the bundle first, and it falls back
 * to a window image when the bundle has no such entry.
 */
package com.jf.serialscreen.rcp.resources;

import com.jf.serialscreen.rcp.util.SWTResourceManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 桌面图片资源管理
 * 
 */
public class ImageService {

	/**
	 * Each key below is loaded by loadImages, so a new constant needs a matching put there, or
	 * getImage returns null for it.
	 */
	public final static String ADD = "add.png";

	public final static String AUTHORIZATION = "authorization.png";

	public final static String CHECK = "check.png";

	public final static String AI_CONFIG = "ai_config.png";

	public final static String DOWNLOAD = "download.png";

	public final static String BRAND = "brand.png";

	public final static String EXPORT = "export.png";

	public final static String IR_LEARNING = "ir_learning.png";

	public final static String DRIVERS = "drivers.png";

	public final static String TEMPLATES = "templates.png";

	public final static String LANG = "lang.png";

	public final static String LOGOUT = "logout.png";

	public final static String OPEN = "open.png";

	public final static String RECENT = "recent.png";

	public final static String SAVE_AS = "saveas.png";

	public final static String SYSTEM = "system.png";

	private final Map<String, Image> imageCache = new HashMap<>();

	/**
	 * Volatile so that a thread which skips the lock in getInstance sees a fully constructed
	 * instance and not a partly built one.
	 */
	private static volatile ImageService instance;

	/**
	 * 首次调用时初始化单例<br/>
	 * 
	 * @return
	 */
	public static ImageService getInstance() {
		if (instance == null) {
			synchronized (ColorService.class) {
				if (instance == null) {
					instance = new ImageService();
				}
			}
		}
		return instance;
	}

	private ImageService() {
		// 初始化时加载图片
		loadImages();
	}

	/**
	 * Fills the cache eagerly, and calling it again replaces each entry with whatever
	 * SWTResourceManager returns for the same path.
	 */
	public void loadImages() {
		imageCache.put(ADD, SWTResourceManager.getImage("icons/" + ADD));
		imageCache.put(AUTHORIZATION, SWTResourceManager.getImage("icons/" + AUTHORIZATION));
		imageCache.put(CHECK, SWTResourceManager.getImage("icons/" + CHECK));
		imageCache.put(DOWNLOAD, SWTResourceManager.getImage("icons/" + DOWNLOAD));
		// 品牌图标
		Bundle bundle = FrameworkUtil.getBundle(ImageService.class);
		// Only whether this entry exists in the bundle decides the choice; with no
		// icons/brand.png, for example, BRAND maps to windowImages/32_32.png.
		URL url = bundle.getEntry("icons/" + BRAND);
		if (url != null) {
			imageCache.put(BRAND, SWTResourceManager.getImage("icons/" + BRAND));
		} else {
			imageCache.put(BRAND, SWTResourceManager.getImage("windowImages/32_32.png"));
		}
		imageCache.put(AI_CONFIG, SWTResourceManager.getImage("icons/" + AI_CONFIG));
		imageCache.put(EXPORT, SWTResourceManager.getImage("icons/" + EXPORT));
		imageCache.put(IR_LEARNING, SWTResourceManager.getImage("icons/" + IR_LEARNING));
		imageCache.put(DRIVERS, SWTResourceManager.getImage("icons/" + DRIVERS));
		imageCache.put(TEMPLATES, SWTResourceManager.getImage("icons/" + TEMPLATES));
		imageCache.put(LANG, SWTResourceManager.getImage("icons/" + LANG));
		imageCache.put(LOGOUT, SWTResourceManager.getImage("icons/" + LOGOUT));
		imageCache.put(OPEN, SWTResourceManager.getImage("icons/" + OPEN));
		imageCache.put(RECENT, SWTResourceManager.getImage("icons/" + RECENT));
		imageCache.put(SAVE_AS, SWTResourceManager.getImage("icons/" + SAVE_AS));
		imageCache.put(SYSTEM, SWTResourceManager.getImage("icons/" + SYSTEM));
	}

	/**
	 * 通过键获取图片
	 * 
	 * @param imageId 需要的图片键值id
	 * @return Image
	 */
	public Image getImage(String imageId) {
		// Returns null for any id that is not one of the loaded keys.
		return imageCache.get(imageId);
	}
}
