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

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class LanguageProvider {

	private static final String PACKAGE_PATH = "com/jf/serialscreen/rcp/resources";

	private static final String BASE_NAME = "messages";

	public static final List<Locale> locales = getAvailableLocales();

	public static List<Locale> getAvailableLocales() {
		Set<Locale> foundLocales = new HashSet<>();

		// 始终添加默认Locale（Locale.ENGLISH）
		foundLocales.add(Locale.ENGLISH);

		Bundle bundle = FrameworkUtil.getBundle(RCPResources.class);
		if (bundle == null ) {
			return new ArrayList<>(foundLocales);
		}
		// 获取包路径
		String searchPath = Platform.inDevelopmentMode()
				? "/src/" + PACKAGE_PATH // 开发环境路径
				: "/" + PACKAGE_PATH; // 打包后路径

		// 查找所有符合 messages*.properties 的资源
		Enumeration<URL> entries = bundle.findEntries(searchPath, BASE_NAME + "*.properties", false);

		if (entries != null) {
			Pattern pattern = Pattern.compile(BASE_NAME + "_([a-zA-Z_]+)\\.properties");

			while (entries.hasMoreElements()) {
				URL url = entries.nextElement();
				String filePath = url.getPath();
				String fileName = filePath;
				if (filePath.contains("/")) {
					fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				}

				Matcher matcher = pattern.matcher(fileName);
				if (matcher.matches()) {
					String code = matcher.group(1);
					foundLocales.add(parseLocale(code));
				}
			}
		}

		// 按照语言顺序排序（英语始终最后）
		List<Locale> result = new ArrayList<>(foundLocales);
		Collections.sort(result, (l1, l2) -> {
			// 如果是英语，排在最后
			boolean isEn1 = l1.getLanguage().equals(ConfigINIUtil.en);
			boolean isEn2 = l2.getLanguage().equals(ConfigINIUtil.en);

			if (isEn1 && !isEn2)
				return 1;
			if (!isEn1 && isEn2)
				return -1;

			// 按照字符串顺序排序
			return l1.toString().compareTo(l2.toString());
		});

		return result;
	}

	/**
	 * 将语言代码解析为Locale对象
	 * 
	 * @param code 语言代码，如 zh_CN
	 * @return Locale对象
	 */
	private static Locale parseLocale(String code) {
		String[] parts = code.split("_");
		if (parts.length == 1) {
			return new Locale(parts[0]);
		} else if (parts.length == 2) {
			return new Locale(parts[0], parts[1]);
		} else if (parts.length >= 3) {
			return new Locale(parts[0], parts[1], parts[2]);
		}
		return Locale.ENGLISH;
	}
}
