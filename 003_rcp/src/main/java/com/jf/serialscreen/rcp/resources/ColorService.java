/*
 * Turns CSS color declarations packaged in the bundle into SWT Color objects looked up by string
 * id. The first getInstance call builds the single instance, whose constructor scans each .css
 * entry directly under the bundle's css/ folder. It passes the color value of every
 * ColorDefinition#id block through parseRgb and stores the resulting RGB in the static
 * STANDARD_COLORS map, which already holds lowercase named colors. getColor then turns an id from
 * that shared map into a Color, creating it once and reusing it from colorCache. dispose frees the
 * cached Colors and empties both maps, so no color resolves again until loadColorsFromCss
 * repopulates the map.
 */
package com.jf.serialscreen.rcp.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ColorService {
	// 颜色定义
	public static final String TABS_BG_COLOR = "TABS_BG_COLOR";
	/**
	 * Each id is matched case-sensitively against the name after ColorDefinition# in the CSS, so
	 * the CSS must spell it exactly as this value; an id the CSS never defines makes getColor
	 * return the system red.
	 */
	public static final String TABS_TEXT_COLOR = "TABS_TEXT_COLOR";
	
	// 竖向按钮颜色定义
	public static final String TABS_BUTTON_UNSELECTED_BG_COLOR = "TABS_BUTTON_UNSELECTED_BG_COLOR";
	public static final String TABS_BUTTON_UNSELECTED_ICON_COLOR = "TABS_BUTTON_UNSELECTED_ICON_COLOR";
	public static final String TABS_BUTTON_HOVER_BG_COLOR = "TABS_BUTTON_HOVER_BG_COLOR";
	public static final String TABS_BUTTON_HOVER_ICON_COLOR = "TABS_BUTTON_HOVER_ICON_COLOR";
	public static final String TABS_BUTTON_SELECTED_BG_COLOR = "TABS_BUTTON_SELECTED_BG_COLOR";
	public static final String TABS_BUTTON_SELECTED_ICON_COLOR = "TABS_BUTTON_SELECTED_ICON_COLOR";
	
	// 窗口按钮颜色定义
	public static final String TABS_WIN_BUTTON_UNSELECTED_BG_COLOR = "TABS_WIN_BUTTON_UNSELECTED_BG_COLOR";
	public static final String TABS_WIN_BUTTON_UNSELECTED_ICON_COLOR = "TABS_WIN_BUTTON_UNSELECTED_ICON_COLOR";
	public static final String TABS_WIN_BUTTON_HOVER_BG_COLOR = "TABS_WIN_BUTTON_HOVER_BG_COLOR";
	public static final String TABS_WIN_BUTTON_HOVER_ICON_COLOR = "TABS_WIN_BUTTON_HOVER_ICON_COLOR";
	public static final String TABS_WIN_BUTTON_SELECTED_BG_COLOR = "TABS_WIN_BUTTON_SELECTED_BG_COLOR";
	public static final String TABS_WIN_BUTTON_SELECTED_ICON_COLOR = "TABS_WIN_BUTTON_SELECTED_ICON_COLOR";
	
	// 返回按钮颜色定义
	public static final String TABS_RST_BUTTON_UNSELECTED_BG_COLOR = "TABS_RST_BUTTON_UNSELECTED_BG_COLOR";
	public static final String TABS_RST_BUTTON_UNSELECTED_ICON_COLOR = "TABS_RST_BUTTON_UNSELECTED_ICON_COLOR";
	public static final String TABS_RST_BUTTON_UNSELECTED_ICON_COLOR2 = "TABS_RST_BUTTON_UNSELECTED_ICON_COLOR2";
	public static final String TABS_RST_BUTTON_HOVER_BG_COLOR = "TABS_RST_BUTTON_HOVER_BG_COLOR";
	public static final String TABS_RST_BUTTON_HOVER_ICON_COLOR = "TABS_RST_BUTTON_HOVER_ICON_COLOR";
	public static final String TABS_RST_BUTTON_HOVER_ICON_COLOR2 = "TABS_RST_BUTTON_HOVER_ICON_COLOR2";
	public static final String TABS_RST_BUTTON_SELECTED_BG_COLOR = "TABS_RST_BUTTON_SELECTED_BG_COLOR";
	public static final String TABS_RST_BUTTON_SELECTED_ICON_COLOR = "TABS_RST_BUTTON_SELECTED_ICON_COLOR";
	public static final String TABS_RST_BUTTON_SELECTED_ICON_COLOR2 = "TABS_RST_BUTTON_SELECTED_ICON_COLOR2";
	
	// 关闭按钮颜色定义
	public static final String TABS_CLOSE_BUTTON_UNSELECTED_BG_COLOR = "TABS_CLOSE_BUTTON_UNSELECTED_BG_COLOR";
	public static final String TABS_CLOSE_BUTTON_UNSELECTED_ICON_COLOR = "TABS_CLOSE_BUTTON_UNSELECTED_ICON_COLOR";
	public static final String TABS_CLOSE_BUTTON_HOVER_BG_COLOR = "TABS_CLOSE_BUTTON_HOVER_BG_COLOR";
	public static final String TABS_CLOSE_BUTTON_HOVER_ICON_COLOR = "TABS_CLOSE_BUTTON_HOVER_ICON_COLOR";
	public static final String TABS_CLOSE_BUTTON_SELECTED_BG_COLOR = "TABS_CLOSE_BUTTON_SELECTED_BG_COLOR";
	public static final String TABS_CLOSE_BUTTON_SELECTED_ICON_COLOR = "TABS_CLOSE_BUTTON_SELECTED_ICON_COLOR";
	
	public static final String TABS_ITEM_BORDER_COLOR = "TABS_ITEM_BORDER_COLOR";
	public static final String TABS_ITEM_SELECTED_BG_COLOR = "TABS_ITEM_SELECTED_BG_COLOR";
	public static final String TABS_ITEM_SELECTED_TEXT_COLOR = "TABS_ITEM_SELECTED_TEXT_COLOR";
	public static final String TABS_ITEM_SELECTED_ICON_COLOR = "TABS_ITEM_SELECTED_ICON_COLOR";
	public static final String TABS_ITEM_UNSELECTED_BG_COLOR = "TABS_ITEM_UNSELECTED_BG_COLOR";
	public static final String TABS_ITEM_UNSELECTED_TEXT_COLOR = "TABS_ITEM_UNSELECTED_TEXT_COLOR";
	public static final String TABS_ITEM_UNSELECTED_ICON_COLOR = "TABS_ITEM_UNSELECTED_ICON_COLOR";
	
	// 菜单按钮颜色定义
	public static final String MENU_SELECTED_BG_COLOR = "MENU_SELECTED_BG_COLOR";
	public static final String MENU_SELECTED_TEXT_COLOR = "MENU_SELECTED_TEXT_COLOR";
	public static final String MENU_SELECTED_ICON_COLOR = "MENU_SELECTED_ICON_COLOR";
	public static final String MENU_UNSELECTED_BG_COLOR = "MENU_UNSELECTED_BG_COLOR";
	public static final String MENU_UNSELECTED_TEXT_COLOR = "MENU_UNSELECTED_TEXT_COLOR";
	public static final String MENU_UNSELECTED_ICON_COLOR = "MENU_UNSELECTED_ICON_COLOR";
	
	// 菜单项颜色定义
	public static final String MENU_ITEM_SELECTED_BG_COLOR = "MENU_ITEM_SELECTED_BG_COLOR";
	public static final String MENU_ITEM_SELECTED_TEXT_COLOR = "MENU_ITEM_SELECTED_TEXT_COLOR";
	public static final String MENU_ITEM_SELECTED_ICON_COLOR = "MENU_ITEM_SELECTED_ICON_COLOR";
	public static final String MENU_ITEM_UNSELECTED_BG_COLOR = "MENU_ITEM_UNSELECTED_BG_COLOR";
	public static final String MENU_ITEM_UNSELECTED_TEXT_COLOR = "MENU_ITEM_UNSELECTED_TEXT_COLOR";
	public static final String MENU_ITEM_UNSELECTED_ICON_COLOR = "MENU_ITEM_UNSELECTED_ICON_COLOR";
	
	// 菜单项扩展样式
	public static final String MENU_SEPARATOR_COLOR = "MENU_SEPARATOR_COLOR";
	public static final String MENU_SUBMENU_ARROW_COLOR = "MENU_SUBMENU_ARROW_COLOR";
	
	// 内容区颜色定义
	public static final String CONTENT_BORDER_COLOR = "CONTENT_BORDER_COLOR";
	public static final String CONTENT_BG_COLOR = "CONTENT_BG_COLOR";
	
	private static final Log log = LogFactory.getLog(ColorService.class);
	
	// 缓存已创建的颜色，避免重复创建
	private final Map<String, Color> colorCache = new HashMap<String, Color>();
	
	// 正则表达式用于解析RGB颜色值
	private static final Pattern rgbPattern = Pattern.compile(
			"rgba?\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*(?:,\\s*[\\d.]+\\s*)?\\)");
	/**
	 * Captures the id after ColorDefinition# (letters, digits, underscore, hyphen) and the text
	 * after color: up to the next semicolon inside the braces. CASE_INSENSITIVE lets the selector
	 * and property be written in any case without changing the captured id, and DOTALL with [^}]*
	 * lets a block span lines. For ColorDefinition#CONTENT_BG_COLOR { color: #fff; } group 1 is
	 * CONTENT_BG_COLOR and group 2 is #fff. The greedy [^}]* makes the last color: in a block win,
	 * and because color: is not anchored, a background-color: declaration also matches.
	 */
	private static final Pattern colorDefinitionPattern = Pattern.compile(
			"ColorDefinition#([\\w-]+)\\s*\\{[^}]*color:\\s*([^;]+);[^}]*\\}",
			Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
	
	// 标准颜色名到RGB的映射
	private static final Map<String, RGB> STANDARD_COLORS = new HashMap<String, RGB>();
	
	// Singleton instance
	private static volatile ColorService instance;
	
	/**
	 * 获取ColorService的单例实例
	 * @return ColorService实例
	 */
	public static ColorService getInstance() {
		// Double-checked locking: the volatile field makes a fully built instance visible to other
		// threads, and the second null check inside the lock stops two threads that both saw null
		// from building two instances.
		if (instance == null) {
			synchronized (ColorService.class) {
				if (instance == null) {
					// Construction reads the CSS files while holding the class lock, so other
					// first-time callers block until loading finishes.
					instance = new ColorService();
				}
			}
		}
		return instance;
	}
	
	static {
		// 初始化常用标准颜色
		STANDARD_COLORS.put("black", new RGB(0, 0, 0));
		// Keys are all lowercase; parseRgb lowercases a CSS value before looking it up here, so a
		// CSS value such as Red resolves to (255, 0, 0).
		STANDARD_COLORS.put("silver", new RGB(192, 192, 192));
		STANDARD_COLORS.put("gray", new RGB(128, 128, 128));
		STANDARD_COLORS.put("white", new RGB(255, 255, 255));
		STANDARD_COLORS.put("maroon", new RGB(128, 0, 0));
		STANDARD_COLORS.put("red", new RGB(255, 0, 0));
		STANDARD_COLORS.put("purple", new RGB(128, 0, 128));
		STANDARD_COLORS.put("fuchsia", new RGB(255, 0, 255));
		STANDARD_COLORS.put("green", new RGB(0, 128, 0));
		STANDARD_COLORS.put("lime", new RGB(0, 255, 0));
		STANDARD_COLORS.put("olive", new RGB(128, 128, 0));
		STANDARD_COLORS.put("yellow", new RGB(255, 255, 0));
		STANDARD_COLORS.put("navy", new RGB(0, 0, 128));
		STANDARD_COLORS.put("blue", new RGB(0, 0, 255));
		STANDARD_COLORS.put("teal", new RGB(0, 128, 128));
		STANDARD_COLORS.put("aqua", new RGB(0, 255, 255));
		STANDARD_COLORS.put("orange", new RGB(255, 165, 0));
		
		// 常用UI颜色
		STANDARD_COLORS.put("aliceblue", new RGB(240, 248, 255));
		STANDARD_COLORS.put("antiquewhite", new RGB(250, 235, 215));
		STANDARD_COLORS.put("aquamarine", new RGB(127, 255, 212));
		STANDARD_COLORS.put("azure", new RGB(240, 255, 255));
		STANDARD_COLORS.put("beige", new RGB(245, 245, 220));
		STANDARD_COLORS.put("bisque", new RGB(255, 228, 196));
		STANDARD_COLORS.put("blanchedalmond", new RGB(255, 235, 205));
		STANDARD_COLORS.put("blueviolet", new RGB(138, 43, 226));
		STANDARD_COLORS.put("brown", new RGB(165, 42, 42));
		STANDARD_COLORS.put("burlywood", new RGB(222, 184, 135));
		STANDARD_COLORS.put("cadetblue", new RGB(95, 158, 160));
		STANDARD_COLORS.put("chartreuse", new RGB(127, 255, 0));
		STANDARD_COLORS.put("chocolate", new RGB(210, 105, 30));
		STANDARD_COLORS.put("coral", new RGB(255, 127, 80));
		STANDARD_COLORS.put("cornflowerblue", new RGB(100, 149, 237));
		STANDARD_COLORS.put("cornsilk", new RGB(255, 248, 220));
		STANDARD_COLORS.put("crimson", new RGB(220, 20, 60));
		STANDARD_COLORS.put("cyan", new RGB(0, 255, 255));
		STANDARD_COLORS.put("darkblue", new RGB(0, 0, 139));
		STANDARD_COLORS.put("darkcyan", new RGB(0, 139, 139));
		STANDARD_COLORS.put("darkgoldenrod", new RGB(184, 134, 11));
		STANDARD_COLORS.put("darkgray", new RGB(169, 169, 169));
		STANDARD_COLORS.put("darkgreen", new RGB(0, 100, 0));
		STANDARD_COLORS.put("darkkhaki", new RGB(189, 183, 107));
		STANDARD_COLORS.put("darkmagenta", new RGB(139, 0, 139));
		STANDARD_COLORS.put("darkolivegreen", new RGB(85, 107, 47));
		STANDARD_COLORS.put("darkorange", new RGB(255, 140, 0));
		STANDARD_COLORS.put("darkorchid", new RGB(153, 50, 204));
		STANDARD_COLORS.put("darkred", new RGB(139, 0, 0));
		STANDARD_COLORS.put("darksalmon", new RGB(233, 150, 122));
		STANDARD_COLORS.put("darkseagreen", new RGB(143, 188, 143));
		STANDARD_COLORS.put("darkslateblue", new RGB(72, 61, 139));
		STANDARD_COLORS.put("darkslategray", new RGB(47, 79, 79));
		STANDARD_COLORS.put("darkturquoise", new RGB(0, 206, 209));
		STANDARD_COLORS.put("darkviolet", new RGB(148, 0, 211));
		STANDARD_COLORS.put("deeppink", new RGB(255, 20, 147));
		STANDARD_COLORS.put("deepskyblue", new RGB(0, 191, 255));
		STANDARD_COLORS.put("dimgray", new RGB(105, 105, 105));
		STANDARD_COLORS.put("dodgerblue", new RGB(30, 144, 255));
		STANDARD_COLORS.put("firebrick", new RGB(178, 34, 34));
		STANDARD_COLORS.put("floralwhite", new RGB(255, 250, 240));
		STANDARD_COLORS.put("forestgreen", new RGB(34, 139, 34));
		STANDARD_COLORS.put("gainsboro", new RGB(220, 220, 220));
		STANDARD_COLORS.put("ghostwhite", new RGB(248, 248, 255));
		STANDARD_COLORS.put("gold", new RGB(255, 215, 0));
		STANDARD_COLORS.put("goldenrod", new RGB(218, 165, 32));
		STANDARD_COLORS.put("greenyellow", new RGB(173, 255, 47));
		STANDARD_COLORS.put("honeydew", new RGB(240, 255, 240));
		STANDARD_COLORS.put("hotpink", new RGB(255, 105, 180));
		STANDARD_COLORS.put("indianred", new RGB(205, 92, 92));
		STANDARD_COLORS.put("indigo", new RGB(75, 0, 130));
		STANDARD_COLORS.put("ivory", new RGB(255, 255, 240));
		STANDARD_COLORS.put("khaki", new RGB(240, 230, 140));
		STANDARD_COLORS.put("lavender", new RGB(230, 230, 250));
		STANDARD_COLORS.put("lavenderblush", new RGB(255, 240, 245));
		STANDARD_COLORS.put("lawngreen", new RGB(124, 252, 0));
		STANDARD_COLORS.put("lemonchiffon", new RGB(255, 250, 205));
		STANDARD_COLORS.put("lightblue", new RGB(173, 216, 230));
		STANDARD_COLORS.put("lightcoral", new RGB(240, 128, 128));
		STANDARD_COLORS.put("lightcyan", new RGB(224, 255, 255));
		STANDARD_COLORS.put("lightgoldenrodyellow", new RGB(250, 250, 210));
		STANDARD_COLORS.put("lightgray", new RGB(211, 211, 211));
		STANDARD_COLORS.put("lightgreen", new RGB(144, 238, 144));
		STANDARD_COLORS.put("lightpink", new RGB(255, 182, 193));
		STANDARD_COLORS.put("lightsalmon", new RGB(255, 160, 122));
		STANDARD_COLORS.put("lightseagreen", new RGB(32, 178, 170));
		STANDARD_COLORS.put("lightskyblue", new RGB(135, 206, 250));
		STANDARD_COLORS.put("lightslategray", new RGB(119, 136, 153));
		STANDARD_COLORS.put("lightsteelblue", new RGB(176, 196, 222));
		STANDARD_COLORS.put("lightyellow", new RGB(255, 255, 224));
		STANDARD_COLORS.put("limegreen", new RGB(50, 205, 50));
		STANDARD_COLORS.put("linen", new RGB(250, 240, 230));
		STANDARD_COLORS.put("magenta", new RGB(255, 0, 255));
		STANDARD_COLORS.put("mediumaquamarine", new RGB(102, 205, 170));
		STANDARD_COLORS.put("mediumblue", new RGB(0, 0, 205));
		STANDARD_COLORS.put("mediumorchid", new RGB(186, 85, 211));
		STANDARD_COLORS.put("mediumpurple", new RGB(147, 112, 219));
		STANDARD_COLORS.put("mediumseagreen", new RGB(60, 179, 113));
		STANDARD_COLORS.put("mediumslateblue", new RGB(123, 104, 238));
		STANDARD_COLORS.put("mediumspringgreen", new RGB(0, 250, 154));
		STANDARD_COLORS.put("mediumturquoise", new RGB(72, 209, 204));
		STANDARD_COLORS.put("mediumvioletred", new RGB(199, 21, 133));
		STANDARD_COLORS.put("midnightblue", new RGB(25, 25, 112));
		STANDARD_COLORS.put("mintcream", new RGB(245, 255, 250));
		STANDARD_COLORS.put("mistyrose", new RGB(255, 228, 225));
		STANDARD_COLORS.put("moccasin", new RGB(255, 228, 181));
		STANDARD_COLORS.put("navajowhite", new RGB(255, 222, 173));
		STANDARD_COLORS.put("oldlace", new RGB(253, 245, 230));
		STANDARD_COLORS.put("olivedrab", new RGB(107, 142, 35));
		STANDARD_COLORS.put("orangered", new RGB(255, 69, 0));
		STANDARD_COLORS.put("orchid", new RGB(218, 112, 214));
		STANDARD_COLORS.put("palegoldenrod", new RGB(238, 232, 170));
		STANDARD_COLORS.put("palegreen", new RGB(152, 251, 152));
		STANDARD_COLORS.put("paleturquoise", new RGB(175, 238, 238));
		STANDARD_COLORS.put("palevioletred", new RGB(219, 112, 147));
		STANDARD_COLORS.put("papayawhip", new RGB(255, 239, 213));
		STANDARD_COLORS.put("peachpuff", new RGB(255, 218, 185));
		STANDARD_COLORS.put("peru", new RGB(205, 133, 63));
		STANDARD_COLORS.put("pink", new RGB(255, 192, 203));
		STANDARD_COLORS.put("plum", new RGB(221, 160, 221));
		STANDARD_COLORS.put("powderblue", new RGB(176, 224, 230));
		STANDARD_COLORS.put("rosybrown", new RGB(188, 143, 143));
		STANDARD_COLORS.put("royalblue", new RGB(65, 105, 225));
		STANDARD_COLORS.put("saddlebrown", new RGB(139, 69, 19));
		STANDARD_COLORS.put("salmon", new RGB(250, 128, 114));
		STANDARD_COLORS.put("sandybrown", new RGB(244, 164, 96));
		STANDARD_COLORS.put("seagreen", new RGB(46, 139, 87));
		STANDARD_COLORS.put("seashell", new RGB(255, 245, 238));
		STANDARD_COLORS.put("sienna", new RGB(160, 82, 45));
		STANDARD_COLORS.put("skyblue", new RGB(135, 206, 235));
		STANDARD_COLORS.put("slateblue", new RGB(106, 90, 205));
		STANDARD_COLORS.put("slategray", new RGB(112, 128, 144));
		STANDARD_COLORS.put("snow", new RGB(255, 250, 250));
		STANDARD_COLORS.put("springgreen", new RGB(0, 255, 127));
		STANDARD_COLORS.put("steelblue", new RGB(70, 130, 180));
		STANDARD_COLORS.put("tan", new RGB(210, 180, 140));
		STANDARD_COLORS.put("thistle", new RGB(216, 191, 216));
		STANDARD_COLORS.put("tomato", new RGB(255, 99, 71));
		STANDARD_COLORS.put("turquoise", new RGB(64, 224, 208));
		STANDARD_COLORS.put("violet", new RGB(238, 130, 238));
		STANDARD_COLORS.put("wheat", new RGB(245, 222, 179));
		STANDARD_COLORS.put("whitesmoke", new RGB(245, 245, 245));
		STANDARD_COLORS.put("yellowgreen", new RGB(154, 205, 50));
	}
	
	/**
	 * 私有构造函数，创建实例时加载颜色
	 */
	private ColorService() {
		// 从CSS中加载颜色定义
		loadColorsFromCss();
	}
	
	/**
	 * 从CSS文件中加载颜色定义
	 */
	public void loadColorsFromCss() {
		// The bundle that loaded this class is the one whose css/ folder is scanned. Calling this
		// again re-reads the files and overwrites ids in the map, but Colors already in colorCache
		// keep being returned by getColor until dispose clears the cache.
		Bundle bundle = FrameworkUtil.getBundle(ColorService.class);
		// getEntryPaths lists only the direct children of css/, so style sheets in subfolders are
		// not read; folder entries end in / and fail the .css test below.
		Enumeration<String> entries = bundle.getEntryPaths("css/");
		
		// OSGi returns null rather than an empty enumeration when the folder has no entries,
		// leaving the map with only what it already holds.
		if (entries == null) {
			return;
		}
		
		while (entries.hasMoreElements()) {
			String entry = entries.nextElement();
			if (entry.endsWith(".css")) {
				try {
					// FileLocator resolves the entry to a URL that can be opened; a null result
					// skips the file without logging.
					URL url = FileLocator.find(bundle, new Path(entry), null);
					if (url != null) {
						// try-with-resources closes the reader and stream even when reading
						// throws; InputStreamReader here decodes with the platform default
						// charset.
						try (InputStream inputStream = url.openStream();
								BufferedReader reader = new BufferedReader(
										new InputStreamReader(inputStream))) {
							
							StringBuilder content = new StringBuilder();
							String line;
							while ((line = reader.readLine()) != null) {
								// Lines are rejoined with newlines so a ColorDefinition block
								// spread over several lines is still matched as one string.
								content.append(line).append("\n");
							}
							
							// Each file is parsed right after it is read; a later file's
							// definition for the same id overwrites an earlier one, and file order
							// follows the enumeration.
							parseCssContent(content.toString());
						}
					}
				} catch (IOException e) {
					// A failing file is logged and skipped; the loop goes on with the remaining
					// entries and keeps colors already parsed.
					log.error("Error reading CSS file " + entry + ": " + e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * 解析CSS内容，提取颜色定义
	 * @param cssContent CSS内容
	 */
	private void parseCssContent(String cssContent) {
		// find() walks every ColorDefinition block in the content in order of appearance.
		Matcher matcherColor = colorDefinitionPattern.matcher(cssContent);
		while (matcherColor.find()) {
			String colorId = matcherColor.group(1);
			// The pattern already skips spaces after color:, and trim drops those before the
			// semicolon, so color: #fff ; yields #fff.
			String colorValue = matcherColor.group(2).trim();
			RGB rgb = parseRgb(colorValue);
			if (rgb != null) {
				// Parsed ids go into the same map as the named colors, so an id equal to a color
				// name such as red replaces that name's RGB; values parseRgb rejects are dropped
				// without touching an earlier entry.
				STANDARD_COLORS.put(colorId, rgb);
			}
		}
	}
	
	/**
	 * 获取指定颜色ID的Color对象
	 * @param colorId 颜色ID
	 * @return Color对象
	 */
	public Color getColor(String colorId) {
		// 检查缓存
		if (colorCache.containsKey(colorId)) {
			// A cache hit returns the same Color object every time, so callers share it and must
			// not dispose it themselves; dispose() releases it.
			return colorCache.get(colorId);
		}
		
		// 创建新的颜色
		Display display = Display.getCurrent();
		// Display.getCurrent is non-null only on the UI thread, so getColor is meant to be called
		// there; colorCache is a plain HashMap with no locking.
		Color color = null;
		
		// Lookup uses the exact id string with no lowercasing, so a named color must be asked for
		// in lowercase. Unknown ids fall through to the display's system red, which is not cached
		// and, being owned by the display, is not disposed by dispose().
		if (STANDARD_COLORS.containsKey(colorId)) {
			RGB rgb = STANDARD_COLORS.get(colorId);
			if (rgb != null) {
				// The new Color is a native resource created on the current display and kept in
				// colorCache until dispose.
				color = new Color(display, rgb);
				colorCache.put(colorId, color);
				return color;
			}
		}
		
		// 如果找不到颜色，返回系统红色
		return display.getSystemColor(SWT.COLOR_RED);
	}
	
	/**
	 * 解析CSS中的RGB颜色值
	 * @param colorValue 颜色值
	 * @return RGB对象
	 */
	private RGB parseRgb(String colorValue) {
		// Any exception while parsing, such as a NumberFormatException from bad hex digits or the
		// IllegalArgumentException SWT's RGB throws for a component above 255, is logged and turns
		// into a null result.
		try {
			// 处理十六进制颜色
			if (colorValue.startsWith("#")) {
				// Hex lengths other than 3, 6 or 8 match no branch and return null.
				String hex = colorValue.substring(1);
				// 处理3位简写形式
				if (hex.length() == 3) {
					// Each shorthand digit is doubled: #1af becomes 11, aa, ff, giving (17, 170,
					// 255).
					int r = Integer.parseInt(hex.substring(0, 1) + hex.substring(0, 1), 16);
					int g = Integer.parseInt(hex.substring(1, 2) + hex.substring(1, 2), 16);
					int b = Integer.parseInt(hex.substring(2, 3) + hex.substring(2, 3), 16);
					return new RGB(r, g, b);
				}
				// 处理普通6位形式
				else if (hex.length() == 6) {
					// Two digits per channel: #FF8800 gives (255, 136, 0).
					int r = Integer.parseInt(hex.substring(0, 2), 16);
					int g = Integer.parseInt(hex.substring(2, 4), 16);
					int b = Integer.parseInt(hex.substring(4, 6), 16);
					return new RGB(r, g, b);
				}
				// 处理带alpha的8位形式（忽略alpha）
				else if (hex.length() == 8) {
					// Only the first six digits are read, so #11223344 gives (17, 34, 51) and the
					// last pair is dropped.
					int r = Integer.parseInt(hex.substring(0, 2), 16);
					int g = Integer.parseInt(hex.substring(2, 4), 16);
					int b = Integer.parseInt(hex.substring(4, 6), 16);
					return new RGB(r, g, b);
				}
			}
			// 处理rgb或rgba格式
			else if (colorValue.startsWith("rgb")) {
				// rgbPattern accepts rgb( or rgba( with three whole-number components and an
				// optional fourth number that is matched but not captured, so rgba(10, 20, 30,
				// 0.5) gives (10, 20, 30). Percentages or negative numbers fail the pattern and
				// yield null.
				Matcher matcher = rgbPattern.matcher(colorValue);
				if (matcher.find()) {
					int r = Integer.parseInt(matcher.group(1));
					int g = Integer.parseInt(matcher.group(2));
					int b = Integer.parseInt(matcher.group(3));
					return new RGB(r, g, b);
				}
			}
			// 处理标准颜色名称
			else if (STANDARD_COLORS.containsKey(colorValue.toLowerCase())) {
				// The value is lowercased before lookup; because parsed ids share this map, a
				// value may also name an earlier-parsed id if that id is all lowercase.
				return STANDARD_COLORS.get(colorValue.toLowerCase());
			}
		} catch (Exception e) {
			// Only the message is logged here, not the stack trace, and parsing of the rest of the
			// file continues.
			log.error("Error parsing color value: " + colorValue + ", " + e.getMessage());
		}
		
		// Reached for unmatched formats as well as after a logged exception; parseCssContent skips
		// such values.
		return null; // 解析失败
	}
	
	/**
	 * 处理资源清理
	 */
	public void dispose() {
		// 释放所有缓存的颜色资源
		for (Color color : colorCache.values()) {
			// Colors a caller has already disposed are skipped by the isDisposed check.
			if (color != null && !color.isDisposed()) {
				color.dispose();
			}
		}
		// Clearing the cache makes later getColor calls build fresh Colors instead of returning
		// disposed ones.
		colorCache.clear();
		// The static map is emptied too, including the named colors from the static initializer,
		// which runs only once per class load; afterwards getColor returns system red for every id
		// until loadColorsFromCss adds CSS ids back.
		STANDARD_COLORS.clear();
	}
}
