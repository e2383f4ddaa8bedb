/*
 * Reads AI resources below ai/ on the classpath through this class's loader. readConfigFile
 * decrypts a config with AES and a fixed password and may redirect its URLs. loadRules joins rule
 * texts in the order of the names given.
 */
package com.jf.serialscreen.service.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.util.encrypt.AES;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 的规则文本（classpath:ai/类型/名称.md）和配置文件（classpath:ai/名称，AES 加密）。
 * 系统属性 ai.url 设置时，配置中各厂商的 url 都换成它（例如指向本机的替身服务）。
 */
public class RuleUtil {

    private static final Logger logger = LoggerFactory.getLogger(RuleUtil.class);

    /**
     * 与 RCP 的 AIModelManager 读取 lib/zk-service.jar 中 ai/model.json 时使用的口令相同
     */
    private static final String CONFIG_PASSWORD = "AI_MODEL_PASSWORD_PLACEHOLDER";

    public static String readConfigFile(String name) throws Exception {
        String config;
        try (InputStream in = RuleUtil.class.getClassLoader().getResourceAsStream("ai/" + name)) {
            if (in == null) {
                // A missing config is an error, unlike a missing rule file in loadRules.
                throw new IOException("Missing ai/" + name);
            }
            config = AES.decrypt(IOUtils.toByteArray(in), CONFIG_PASSWORD);
        }
        String url = System.getProperty("ai.url");
        if (StringUtils.isBlank(url)) {
            return config;
        }
        // Only reparsed when ai.url is set; otherwise the decrypted text is returned unchanged.
        JSONObject json = JSON.parseObject(config);
        replaceUrls(json, url);
        return json.toJSONString();
    }

    /**
     * Recurses into nested objects: {"a":{"url":"x"},"b":{"c":{"url":"y"}}} gets both replaced;
     * objects inside arrays are not visited.
     */
    private static void replaceUrls(JSONObject node, String url) {
        if (node.containsKey("url")) {
            node.put("url", url);
        }
        for (Object value : node.values()) {
            if (value instanceof JSONObject) {
                replaceUrls((JSONObject) value, url);
            }
        }
    }

    /**
     * 按顺序拼接 type 下各名称的规则文本
     */
    public static String loadRules(String type, List<String> names) {
        StringBuilder rules = new StringBuilder();
        for (String name : names) {
            String path = "ai/" + type + "/" + name + ".md";
            try (InputStream in = RuleUtil.class.getClassLoader().getResourceAsStream(path)) {
                if (in == null) {
                    logger.warn("Rule file not found: {}", path);
                    // Missing rule files are logged and skipped, so the result holds only the
                    // rules that were found.
                    continue;
                }
                // The blank-line separator goes only between found texts: names a and b, with b
                // missing, give a's text alone; an empty list gives "".
                if (rules.length() > 0) {
                    rules.append("\n\n");
                }
                rules.append(IOUtils.toString(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Read failures are logged and that file is skipped.
                logger.error("Read rule file {} failed", path, e);
            }
        }
        return rules.toString();
    }

    public static String loadRules(String type, String[] names) {
        return loadRules(type, Arrays.asList(names));
    }
}
