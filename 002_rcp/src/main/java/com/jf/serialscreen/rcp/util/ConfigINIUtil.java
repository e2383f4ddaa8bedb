/*
 * Reads and writes the osgi.nl language setting and reduces it to one of zh_CN, zh_TW or en. getNL
 * takes the value from a system property in development mode and from config.ini otherwise, and
 * asks LanguageProvider whether the Chinese variant has messages. saveConfig and getConfig share
 * the config.ini path fixed at class load.
 */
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

	// osgi
	public static final String OSGI_NL = "osgi.nl";

	// 默认
	public static final String zh = "zh";
	public static final String zh_CN = "zh_CN";
	public static final String zh_TW = "zh_TW";
	public static final String en = "en";

	private static final String CONFIG_INI = Platform.getInstallLocation().getURL().getFile() + "configuration"
			+ File.separator + "config.ini";

	public static String getNL() {
		String defaultVal = Locale.getDefault().toString();
		String nl = Platform.inDevelopmentMode() ? System.getProperty(OSGI_NL, defaultVal) : getConfig(OSGI_NL, defaultVal);

		if (StringUtils.isNotBlank(nl)) {
			nl = nl.toLowerCase();

			if (nl.startsWith(zh)) {
				// Only zh_tw or zh-tw pick zh_TW, and any other zh value, such as zh_hk, becomes
				// zh_CN; a non-Chinese or unsupported value ends at en.
				String targetNl = ("zh_tw".equals(nl) || "zh-tw".equals(nl)) ? zh_TW : zh_CN;
				if (LanguageProvider.isSupported(targetNl)) {
					return targetNl;
				}
			}
		}

		return en;
	}

	public static void setNL(String value) {
		saveConfig(OSGI_NL, value);
	}

	public static String saveConfig(String key, String value) {
		try {
			Properties props = new Properties();

			// Loading first lets store rewrite the file with every existing key kept; if it can't
			// be read, nothing is written and the error is only logged.
			try (FileInputStream fis = new FileInputStream(CONFIG_INI)) {
				props.load(fis);
			}

			props.setProperty(key, value);

			try (FileOutputStream fos = new FileOutputStream(CONFIG_INI)) {
				props.store(fos, "This configuration file was written by: org.eclipse.equinox.internal.frameworkadmin.equinox.EquinoxFwConfigFileParser");
			}
		} catch (IOException e) {
			log.error("Error saving config.ini", e);
		}

		return value;
	}

	public static String getConfig(String key, String defaultValue) {
		// config.ini is read only when the same key is also set as a non-blank system property;
		// otherwise the default is returned without opening the file.
		if (key == null || StringUtils.isBlank(System.getProperty(key))) {
			return defaultValue;
		}

		Properties props = new Properties();

		try {
			try (FileInputStream fis = new FileInputStream(CONFIG_INI)) {
				props.load(fis);
			}

			if (!props.containsKey(key)) {
				return defaultValue;
			} else {
				return props.getProperty(key);
			}
		} catch (IOException e) {
			log.error("Error loading config.ini", e);
			return defaultValue;
		}
	}
}
