package com.jf.serialscreen.rcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;

public class ConfigINIUtil {

	private static final Log log = LogFactory.getLog(ConfigINIUtil.class);

	public static final String OSGI_NL = "osgi.nl";

	public static final String zh = "zh";
	public static final String zh_CN = "zh_CN";
	public static final String zh_TW = "zh_TW";

	public static final String en = "en";

	private static final String CONFIG_INI = Platform.getInstallLocation().getURL().getFile() + "configuration" + File.separator + "config.ini";

	public static String getNL() {
		String defaultVal = Locale.getDefault().toString();

		String nl = Platform.inDevelopmentMode() ? System.getProperty(OSGI_NL, defaultVal)
				: getConfig(OSGI_NL, defaultVal);
		if(StringUtils.isBlank(nl)) {
			return en;
		}

		if(nl.toLowerCase().startsWith(zh)) {
			if (!zh_TW.equalsIgnoreCase(nl)) {
				nl = zh;
			}
		} else if (nl.toLowerCase().startsWith(en)) {
			nl = en;
		}

		String finalNl = nl;
		boolean isSupported = com.jf.serialscreen.rcp.util.LanguageProvider.locales.stream().anyMatch(locale ->
				locale.toString().equalsIgnoreCase(finalNl) ||
						locale.getLanguage().equalsIgnoreCase(finalNl)
		);
		return isSupported ? (nl.equals(zh) ? zh_CN : nl) : en;
	}

	public static void setNL(String value) {
		saveConfig(OSGI_NL, value);
	}

	public static String saveConfig(String key, String value) {
		try {
			Properties props = new Properties();
			FileInputStream fis = new FileInputStream(CONFIG_INI);
			// 输入打开的配置文件
			props.load(fis);
			fis.close();
			// 输出到配置文件
			props.setProperty(key, value);
			FileOutputStream fos = new FileOutputStream(CONFIG_INI);
			props.store(fos, "This configuration file was written by: org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxFwConfigFileParser");
			fos.close();
		} catch (IOException e) {
			log.error("Error saving config.ini", e);
		}
		return value;
	}

	public static String getConfig(String key, String defaultValue) {
		if (key == null || StringUtils.isBlank(System.getProperty(key))) {
			return defaultValue;
		}
		Properties props = new Properties();
		try {
			FileInputStream fis = new FileInputStream(CONFIG_INI);
			props.load(fis);
			fis.close();
			if (!props.containsKey(key)) {
				return defaultValue;
			}
			return props.getProperty(key);
		} catch (IOException e) {
			log.error("Error loading config.ini", e);
			return defaultValue;
		}
	}

}
