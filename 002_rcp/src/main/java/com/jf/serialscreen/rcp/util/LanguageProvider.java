/*
 * Finds which message bundle languages the plug-in ships by listing its messages_*.properties
 * files, and answers whether a language code is among them. The list is built once when the class
 * loads, always contains English and puts English last. ConfigINIUtil.getNL uses isSupported to
 * choose between Chinese and English.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.resources.RCPResources;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class LanguageProvider {

	private static final String PACKAGE_PATH = "com/jf/serialscreen/rcp/resources";
	private static final String BASE_NAME = "messages";

	public static final List<Locale> locales = getAvailableLocales();

	public static boolean isSupported(String langCode) {
		if (StringUtils.isBlank(langCode)) {
			return false;
		}

		// A code matches either exactly or by its base language, ignoring case, so zh_CN is
		// accepted when only messages_zh.properties exists.
		String baseLang = langCode.split("_")[0];
		return locales.stream().anyMatch(locale -> locale.toString().equalsIgnoreCase(langCode) || locale.toString().equalsIgnoreCase(baseLang));
	}

	/**
	 * 获取所有可用的语言
	 * 
	 * @return 语言列表
	 */
	public static List<Locale> getAvailableLocales() {
		Set<Locale> foundLocales = new HashSet<>();

		// 总是包含默认语言（英文）
		foundLocales.add(Locale.ENGLISH);

		Bundle bundle = FrameworkUtil.getBundle(RCPResources.class);
		// Outside an OSGi bundle there is nothing to search, so only English is offered.
		if (bundle == null) {
			return new ArrayList<>(foundLocales);
		}

		// 构建资源路径
		String searchPath = Platform.inDevelopmentMode() ? ("/src/" + PACKAGE_PATH) : ("/" + PACKAGE_PATH);

		// 搜索所有 messages_*.properties 文件
		Enumeration<URL> entries = bundle.findEntries(searchPath, BASE_NAME + "*.properties", false);

		if (entries != null) {
			// 正则表达式匹配文件名
			Pattern pattern = Pattern.compile(BASE_NAME + "_([a-zA-Z_]+)\\.properties");

			while (entries.hasMoreElements()) {
				URL url = entries.nextElement();
				String filePath = url.getPath();
				String fileName = filePath;
				if (filePath.contains("/")) {
					fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				}
				Matcher matcher = pattern.matcher(fileName);

				// The glob also returns messages.properties itself, but the regex requires an
				// underscore, so that file adds no locale; messages_zh_TW.properties yields the
				// code zh_TW.
				if (matcher.matches()) {
					String code = matcher.group(1);
					foundLocales.add(parseLocale(code));
				}
			}
		}

		// 转换为列表
		List<Locale> result = new ArrayList<>(foundLocales);

		// 排序，让英文排在最后
		Collections.sort(result, (l1, l2) -> {
			// English sorts after all others and the rest sort by toString, e.g. {en, zh_TW, zh}
			// becomes [zh, zh_TW, en].
			boolean isEn1 = l1.getLanguage().equals("en");
			boolean isEn2 = l2.getLanguage().equals("en");

			if (isEn1 && !isEn2) {
				return 1;
			} else if (!isEn1 && isEn2) {
				return -1;
			} else {
				return l1.toString().compareTo(l2.toString());
			}
		});

		return result;
	}

	private static Locale parseLocale(String code) {
		String[] parts = code.split("_");
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		} else if (parts.length >= 3) {
			return new Locale(parts[0], parts[1], parts[2]);
		}
		// Reached only when splitting leaves no parts, as for a code made only of underscores.
		return Locale.ENGLISH;
	}

}
