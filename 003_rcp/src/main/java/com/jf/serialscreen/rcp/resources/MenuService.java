/*
 * Reads the menu definition from data/menu.json inside this bundle once, when the singleton is
 * built, and keeps the parsed MenuEntity list for getMenus. A read failure is logged and leaves
 * the list as it was.
 */
package com.jf.serialscreen.rcp.resources;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.rcp.window.vo.MenuEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * 主要菜单管理
 * 
 */
public class MenuService {

	private static final Log log = LogFactory.getLog(MenuService.class);

	/**
	 * Stays an empty list when the file is missing from the bundle or cannot be read.
	 */
	private List<MenuEntity> menuArray = new ArrayList<>();

	private static volatile MenuService instance;

	/**
	 * 首次调用时初始化单例<br/>
	 * 
	 * @return
	 */
	public static MenuService getInstance() {
		if (instance == null) {
			synchronized (ColorService.class) {
				if (instance == null) {
					instance = new MenuService();
				}
			}
		}
		return instance;
	}

	private MenuService() {
		// 初始化时加载菜单
		loadColorsFromCss();
	}

	public void loadColorsFromCss() {
		try {
			Bundle bundle = FrameworkUtil.getBundle(MenuService.class);
			// 通过插件的资源路径获取URL
			URL menuUrl = bundle.getEntry("data/menu.json");
			if (menuUrl != null) {
				// The file is decoded as UTF-8 and its lines are joined again with newline
				// characters, and then the whole text goes to the JSON parser in one call.
				try (InputStream inputStream = menuUrl.openStream();
						BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
					// 读取 JSON 文件内容
					StringBuilder content = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						content.append(line).append("\n");
					}
					//解析为菜单对象
					menuArray = JSON.parseArray(content.toString(), MenuEntity.class);
				}
			}
		} catch (IOException e) { // 捕获文件读取异常
			log.error("Error reading menu file : " + e.getMessage(), e);
		}
	}

	public List<MenuEntity> getMenus() {
		// Hands back the stored list itself, so changes a caller makes to it are seen by every
		// later caller.
		return menuArray;
	}
}
