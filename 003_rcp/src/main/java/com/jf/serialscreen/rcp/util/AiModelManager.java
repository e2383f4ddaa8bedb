/*
 * Keeps AI provider settings as a JSON array in local storage under serialscreen_aiConfigs, with
 * one entry per model, and pushes each stored key to AIProvider at startup.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.ai.AIProvider;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AiModelManager {

	/**
	 * 存储Ai信息
	 * 
	 * @param aiConfig new Item
	 */
	public static void storeAiData(JSONObject aiConfig) {
		if (aiConfig == null) {
			return;
		}
		String key = aiConfig.getString("key");
		String model = aiConfig.getString("model");
		String supplier = aiConfig.getString("supplier");

		String aiConfigValue = LocalStorageConfig.getLocalStorage("serialscreen_aiConfigs");
		JSONArray aiConfigs;
		if (StringUtils.isNotBlank(aiConfigValue)) {
			aiConfigs = JSONObject.parseArray(aiConfigValue);
		} else {
			aiConfigs = new JSONArray();
		}
		// Entries are matched on model only. A match keeps its other fields and gets the new key
		// and supplier; otherwise the whole incoming object is appended. For example, saving model
		// m twice with different keys leaves one entry holding the second key.
		Optional<JSONObject> optional = aiConfigs.stream().map(o -> (JSONObject) o)
				.filter(o -> model.equals(o.getString("model"))).findFirst();
		if (optional.isPresent()) {
			JSONObject fAiConfig = optional.get();
			fAiConfig.put("key", key);
			fAiConfig.put("supplier", supplier);
		} else {
			aiConfigs.add(aiConfig);
		}
		// The full array is written back on every call and replaces the stored text.
		LocalStorageConfig.setLocalStorage("serialscreen_aiConfigs",
				JSONObject.toJSONString(aiConfigs));
	}

	/**
	 * 初始化时将保存的key设置到对应厂商
	 */
	public static void initStartupConfig() {
		String aiConfigValue = LocalStorageConfig.getLocalStorage("serialscreen_aiConfigs");
		if (StringUtils.isNotBlank(aiConfigValue)) {
			JSONArray aiConfigs = JSONObject.parseArray(aiConfigValue);
			// Entries are applied in their stored order, each through initSingleConfig.
			for (int i = 0; i < aiConfigs.size(); i++) {
				JSONObject aiConfig = aiConfigs.getJSONObject(i);
				initSingleConfig(aiConfig);
			}
		}
	}

	/**
	 * 初始化单条配置
	 * 
	 * @param aiConfig Config item
	 */
	public static void initSingleConfig(JSONObject aiConfig) {
		if (aiConfig == null) {
			return;
		}
		String key = aiConfig.getString("key");
		String model = aiConfig.getString("model");
		String supplier = aiConfig.getString("supplier");
		AIProvider.setAPIKey(supplier, key);
	}
}
