/*
 * Keeps AI API keys per supplier in local storage, as one JSON array under a single storage key,
 * and passes them to AIProvider when the user saves a config and at startup. storeAIData updates
 * the key of the stored entry with the same supplier or adds a new entry, applies it at once, then
 * writes the whole array back. hasAIKey says whether any usable key exists. It checks the
 * encrypted model file in the bundled service jar first, then the stored entries. The jar result
 * is cached in builtIn only once a key has been found.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.util.encrypt.AES;
import com.jf.serialscreen.service.ai.AIProvider;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Optional;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;

public class AIModelManager {

    /**
     * -1 means the jar has not yet given a key and 1 means it has. A failed or keyless read leaves
     * -1, so the jar is read again on the next call.
     */
    private static int builtIn = -1;

    /**
     * 存储保存的AI配置
     * @param aiConfig 待保存的AI配置JSON格式
     */
    public static void storeAIData(JSONObject aiConfig) {
        if (aiConfig == null) {
            return;
        }
        String supplier = aiConfig.getString("supplier");
        String aiConfigValue = LocalStorageConfig.getLocalStorage("serialscreen_aiConfigs");
        JSONArray aiConfigs = StringUtils.isNotBlank(aiConfigValue) ? JSONObject.parseArray(aiConfigValue) : new JSONArray();
        // Picks the first stored entry whose supplier matches the incoming one, so only that first
        // entry is ever updated.
        Optional<JSONObject> optional = aiConfigs.stream()
            .map(o -> (JSONObject) o)
            .filter(o -> supplier.equals(o.getString("supplier")))
            .findFirst();
        if (optional.isPresent()) {
            JSONObject fAIConfig = optional.get();
            // Only the key is copied into the stored entry, and that entry is applied instead of
            // the incoming one. Saving {supplier:A,key:k2,x:1} over {supplier:A,key:k1} stores
            // {supplier:A,key:k2}.
            fAIConfig.put("key", aiConfig.getString("key"));
            aiConfig = fAIConfig;
        } else {
            aiConfigs.add(aiConfig);
        }
        //存储当前设置到本地并立即生效
        initSingleConfig(aiConfig);
        // The found entry is changed in place inside aiConfigs, so serializing the array also
        // saves the updated key.
        LocalStorageConfig.setLocalStorage("serialscreen_aiConfigs", JSONObject.toJSONString(aiConfigs));
    }

    /**
     * 在用户启动工具初始化AI信息
     */
    public static void initStartupConfig() {
        //读取本地数据初始化AI Key
        String aiConfigValue = LocalStorageConfig.getLocalStorage("serialscreen_aiConfigs");
        if (StringUtils.isNotBlank(aiConfigValue)) {
            JSONArray aiConfigs = JSONObject.parseArray(aiConfigValue);
            for (int i = 0; i < aiConfigs.size(); i++) {
                JSONObject aiConfig = aiConfigs.getJSONObject(i);
                // Entries are applied in array order, one AIProvider.setAPIKey call each.
                initSingleConfig(aiConfig);
            }
        }
    }

    private static void initSingleConfig(JSONObject aiConfig) {
        if (aiConfig == null) {
            return;
        }
        String key = aiConfig.getString("key");
        String supplier = aiConfig.getString("supplier");
        AIProvider.setAPIKey(supplier, key);
    }

    private static boolean hasLocalAIKey() {
        String aiConfigValue = LocalStorageConfig.getLocalStorage("serialscreen_aiConfigs");
        if (StringUtils.isNotBlank(aiConfigValue)) {
            JSONArray aiConfigs = JSONObject.parseArray(aiConfigValue);
            for (int i = 0; i < aiConfigs.size(); i++) {
                JSONObject aiConfig = aiConfigs.getJSONObject(i);
                String key = aiConfig.getString("key");
                String supplier = aiConfig.getString("supplier");
                // An entry counts only if both its key and its supplier are non-blank. An empty
                // array gives false.
                if (StringUtils.isNotBlank(key) && StringUtils.isNotBlank(supplier)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    private static boolean hasServiceAIKey() {
        if (builtIn == -1) {
            String file = PluginFileUtil.toFullPath("lib/zk-service.jar");
            try (JarFile jarFile = new JarFile(file)) {
                // Any exception, such as a missing jar, missing entry or failed decryption, is
                // caught below. It returns false and leaves the cache unset.
                try (InputStream fis = jarFile.getInputStream(jarFile.getEntry("ai/model.json"))) {
                    byte[] fileBytes = fis.readAllBytes();
                    String modelStr = AES.decrypt(fileBytes, "AI_MODEL_PASSWORD_PLACEHOLDER");
                    if (StringUtils.isNotBlank(modelStr)) {
                        JSONObject modelJson = JSONObject.parseObject(modelStr);
                        if (modelJson == null) {
                            return false;
                        }
                        // The decrypted JSON maps model names to objects. The first object with a
                        // non-blank "key" sets the cache to 1.
                        Iterator<String> iterator = modelJson.keySet().iterator();
                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            JSONObject modelObject = modelJson.getJSONObject(name);
                            String key = modelObject.getString("key");
                            if(StringUtils.isNotBlank(key)) {
                                builtIn = 1;
                                return true;
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                return false;
            }
        }
        if (builtIn == 1) {
            return true;
        }
        return false;
    }

    /**
     * 判断程序包是否存在配置好的AI Key
     * @return true：有，false：没有
     */
    public static boolean hasAIKey() {
        // The jar check runs first. Once cached as 1, it answers without reading local storage.
        if (hasServiceAIKey() || hasLocalAIKey()) {
            return true;
        }
        return false;
    }

}
