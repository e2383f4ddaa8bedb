/*
 * Reads the launcher .ini in the install folder as properties and returns its -preview entry.
 */
package com.jf.serialscreen.rcp.util;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.datalocation.Location;

public class PropertiesUtil {
	
	public static final String previewKey = "-preview";
	
	public static String getPreviewData() {
		Location location = Platform.getInstallLocation();
		// 获取启动ini文件路径
		String iniPath = location.getURL().getFile() + System.getProperty("eclipse.launcher.name") + ".ini";
		Properties pro = new Properties();
		try (FileInputStream fis = new FileInputStream(new File(iniPath))) {
			pro.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		// A missing or unreadable file only prints the error, so the result is null, as it is when
		// the key is absent.
		return (String) pro.get(previewKey);
	}

}
