/*
 * Holds each AI vendor's connection settings and builds the prompt messages sent to it. A static
 * block reads model.json once, picks the node for the current brand, and creates up to three
 * provider instances. Each instance builds its OpenAI-compatible client lazily and rebuilds it
 * when the key changes. The static methods assemble system and user messages from rule files:
 * logic rules cached per device type, and UI and custom-module contexts filled into templates.
 * Per-project summaries sit in two static maps keyed by SID; updateSummary refreshes them through
 * AIChat.completeJson, and clearSummaryWhenProjectClose drops them.
 */
package com.jf.serialscreen.service.ai;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.info.BrandInfo;
import com.openai.client.OpenAIClient;
import com.openai.client.okhttp.OpenAIOkHttpClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AI 提供商配置
 */
public class AIProvider {
    private static final Logger logger = LoggerFactory.getLogger(AIProvider.class);

    /**
     * These three values are passed as the rule-group argument to RuleUtil.loadRules, so logic, UI
     * and module rule files are looked up separately.
     */
    private static final String LOGIC_RULE_TYPE = "logic";

    private static final String UI_RULE_TYPE = "ui";

    private static final String MODULE_RULE_TYPE = "module";

    /**
     * 规则文件按列表顺序拼接
     */
    private static final String[] LOGIC_BASE_RULE_FILES = {
            "GlobalRules",
            "ProjectStructure"
    };
    /**
     * Appended last in every getLogicRules branch, after the device-specific and UI files.
     */
    private static final String[] LOGIC_COMMON_RULE_FILES = {
            "HttpClient",
            "Ping",
            "SSHClient",
            "TCPClient",
            "TCPServer",
            "TelnetClient",
            "UDPClient",
            "UDPServer",
            "Websocket",

            "Buffer",
            "Command",
            "Comparison",
            "CRC",
            "Delay",
            "Encoder",
            "Function",
            "Interlock",
            "Join",
            "Judgement",
            "Operation",
            "Processing",
            "Scheduler",
            "Splitter",
            "Storage",
            "Switch-1",
            "Switch-2",
            "SystemEvent",
            "SystemInfo",
            "Timer",
            "Toggle",
            "TriggerInterval"
    };
    /**
     * Added by every getLogicRules branch except the WPC06R/WPC10R/WPC08 keypad group.
     */
    private static final String[] LOGIC_UI_RULE_FILES = {
            "Action",
            "Property",
            "Navigation",
            "Matrix"
    };

    /**
     * 缓存逻辑闭环规则，避免每次构建都重新拼接设备模块
     */
    private static final ConcurrentMap<String, String> LOGIC_RULE_CACHE = new ConcurrentHashMap<>();

    // 缓存 UI 设计规则和自定义模块规则，避免每次构建都重新读取固定规则文件
    private static final ConcurrentMap<String, String> UI_THEME_RULE_CACHE = new ConcurrentHashMap<>();

    /**
     * Filled on the first getUIContext call and reused after that; null means not loaded yet.
     */
    private static String UI_BASE_RULE_CACHE;

    /**
     * Filled on the first getCustomModuleContext call and reused after that.
     */
    private static String CUSTOM_MODULE_RULE_CACHE;

    /**
     * 页面设计摘要缓存，key 是工程 SID，项目关闭时统一清理。
     */
    private static final Map<String, String> UI_SUMMARY = new ConcurrentHashMap<>();

    /**
     * 自定义模块摘要缓存，key 是工程 SID，项目关闭时统一清理。
     */
    private static final Map<String, String> MODULE_SUMMARY = new ConcurrentHashMap<>();

    /**
     * 平台 AI 配置入口，brand 缺失时统一回退到 ccslic
     */
    private static final String BRAND_CONFIG_FILE_NAME = "model.json";

    // OpenAI 兼容客户端的配置键
    private static final String API_KEY_CONFIG = "key";

    private static final String BASE_URL_CONFIG = "url";

    private static final String MODEL_CONFIG = "model";

    /**
     * Read by resolveClientType; only the value dashscope-sdk-java selects DASHSCOPE.
     */
    private static final String SDK_CONFIG = "sdk";

    // 缓存相关参数
    private static final String CACHE_RETENTION_CONFIG = "cacheRetention";

    private static final String CACHE_CONTROL_TYPE_CONFIG = "cacheControlType";

    // 深度思考参数
    private static final String THINKING_ENABLED_CONFIG = "thinkingEnabled";

    /**
     * Compared case-insensitively, so DashScope-SDK-Java also selects DASHSCOPE.
     */
    private static final String DASHSCOPE_SDK_JAVA = "dashscope-sdk-java";

    // 平台供应商配置键，用于从 brand 下钻到具体供应商
    private static final String OPENAI_CONFIG_KEY = "ChatGPT";

    /**
     * Accepted only by getProvider, as a second name that also returns OPENAI_PROVIDER.
     */
    private static final String OPENAI_LEGACY_CONFIG_KEY = "OpenAI";

    private static final String DEEPSEEK_CONFIG_KEY = "DeepSeek";

    private static final String QWEN_CONFIG_KEY = "Qwen";

    /**
     * Used twice: as the brand when none can be resolved, and as the fallback brand node in
     * model.json.
     */
    private static final String PLATFORM_AI_CONFIG_KEY = "ccslic";

    // 供应商预置实例
    public static AIProvider OPENAI_PROVIDER = null;

    /**
     * Like OPENAI_PROVIDER, this stays null when the vendor has no node in the brand config or the
     * static block fails; getProvider passes the null on.
     */
    public static AIProvider DEEPSEEK_PROVIDER = null;

    public static AIProvider QWEN_PROVIDER = null;

    static {
        // Any exception here is logged and not rethrown, so every provider not yet assigned keeps
        // its null value.
        try {
            String config = RuleUtil.readConfigFile(BRAND_CONFIG_FILE_NAME);
            JSONObject jsonObject = JSONObject.parseObject(config);
            JSONObject brandConfig = resolveBrandConfig(jsonObject);
            // buildProvider gives null for a vendor without a node under either key
            OPENAI_PROVIDER = buildProvider(brandConfig, OPENAI_CONFIG_KEY, "openai", "OpenAI");
            DEEPSEEK_PROVIDER = buildProvider(brandConfig, DEEPSEEK_CONFIG_KEY, "deepseek", "DeepSeek");
            QWEN_PROVIDER = buildProvider(brandConfig, QWEN_CONFIG_KEY, "qwen", "Qwen");
        } catch (Exception e) {
            logger.error("load config error", e);
        }
    }

    @Getter
    private final String displayName;

    @Getter
    private final String baseUrl;

    /**
     * Changing the key through this setter alone does not rebuild the client; setAPIKey calls
     * updateClient right after setting it.
     */
    @Setter
    private String apiKey;

    /**
     * Keeps the key read from the config file, so a blank runtime key falls back to it in
     * getApiKey and updateClient.
     */
    private final String defaultApiKey;

    /**
     * The model name is mutable at runtime, unlike the URL and client type.
     */
    @Setter
    @Getter
    private String model;

    @Getter
    private final ClientType clientType;

    // 缓存保留参数
    @Getter
    private final String cacheRetention;

    // 厂商缓存控制类型
    @Getter
    private final String cacheControlType;

    @Getter
    private final boolean thinkingEnabled;

    /**
     * Volatile so client() can read a client built by another thread without taking the lock. The
     * field stays null until first use, and always stays null for DASHSCOPE providers.
     */
    private volatile OpenAIClient client;

    public enum ClientType {
        OPENAI_COMPATIBLE,
        DASHSCOPE
    }

    /**
     * The config key is stored in both apiKey and defaultApiKey, so a later runtime override never
     * loses the configured value.
     */
    private AIProvider(String displayName,
                       String baseUrl, String apiKey,
                       String model, ClientType clientType,
                       String cacheRetention, String cacheControlType,
                       boolean thinkingEnabled) {
        this.displayName = displayName;
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.defaultApiKey = apiKey;
        this.model = model;
        this.clientType = clientType;
        this.cacheRetention = cacheRetention;
        this.cacheControlType = cacheControlType;
        this.thinkingEnabled = thinkingEnabled;
    }

    /**
     * Returns null when the vendor node is missing under both keys. Missing string fields become
     * null, and a missing thinkingEnabled reads as false through getBooleanValue.
     */
    private static AIProvider buildProvider(JSONObject config,
                                            String configKey,
                                            String legacyConfigKey,
                                            String displayName) {
        JSONObject providerConfig = resolveVendorConfig(config, configKey, legacyConfigKey);
        if (providerConfig == null) {
            return null;
        }
        return new AIProvider(
                displayName,
                providerConfig.getString(BASE_URL_CONFIG),
                providerConfig.getString(API_KEY_CONFIG),
                providerConfig.getString(MODEL_CONFIG),
                resolveClientType(providerConfig),
                providerConfig.getString(CACHE_RETENTION_CONFIG),
                providerConfig.getString(CACHE_CONTROL_TYPE_CONFIG),
                providerConfig.getBooleanValue(THINKING_ENABLED_CONFIG)
        );
    }

    /**
     * 每个品牌可以有不同的 AI 配置
     *
     * @param config 平台 AI 配置
     * @return 当前品牌的 AI 配置
     */
    private static JSONObject resolveBrandConfig(JSONObject config) {
        // Lookup order: the brand's own node, then the ccslic node with a warning, then the whole
        // file, which is treated as a flat vendor map. Example: with brand X absent and ccslic
        // present, the ccslic node is used.
        String brand = resolveBrand();
        JSONObject brandConfig = config.getJSONObject(brand);
        if (brandConfig != null) {
            return brandConfig;
        }
        JSONObject platformConfig = config.getJSONObject(PLATFORM_AI_CONFIG_KEY);
        if (platformConfig != null) {
            logger.warn("AI model config for brand {} not found, fallback to {}", brand, PLATFORM_AI_CONFIG_KEY);
            return platformConfig;
        }
        return config;
    }

    private static String resolveBrand() {
        // The ea.brand system property takes precedence over BrandInfo, and a failure inside
        // BrandInfo is swallowed.
        String brand = System.getProperty("ea.brand");
        if (StringUtils.isBlank(brand)) {
            try {
                brand = BrandInfo.getBrand();
            } catch (Exception ignored) {
                // 获取失败时回退到平台默认品牌。
            }
        }
        // Reached when both sources give a blank brand, so resolveBrand never returns blank or
        // null.
        if (StringUtils.isBlank(brand)) {
            brand = PLATFORM_AI_CONFIG_KEY;
        }
        return brand;
    }

    /**
     * 兼容历史品牌配置，优先使用新的供应商配置键
     *
     * @param config          品牌 AI 配置
     * @param configKey       优先读取的供应商配置键
     * @param legacyConfigKey 兼容读取的旧配置键
     * @return 供应商配置节点，不存在则返回 null
     */
    private static JSONObject resolveVendorConfig(JSONObject config, String configKey, String legacyConfigKey) {
        // Keys match exactly. When both the new key (for example DeepSeek) and the legacy key
        // (deepseek) exist, the legacy node is ignored.
        JSONObject providerConfig = config.getJSONObject(configKey);
        if (providerConfig == null) {
            providerConfig = config.getJSONObject(legacyConfigKey);
        }
        return providerConfig;
    }

    /**
     * 获取具有对应 vendor 的 provider
     *
     * @param vendor 厂商
     * @return 对应的 provider
     */
    public static AIProvider getProvider(String vendor) {
        // Matching ignores case, so openai, ChatGPT and chatgpt all return OPENAI_PROVIDER. A null
        // or unknown vendor returns null, which may also be the result for a known vendor that is
        // not configured.
        if (OPENAI_CONFIG_KEY.equalsIgnoreCase(vendor)
                || OPENAI_LEGACY_CONFIG_KEY.equalsIgnoreCase(vendor)) {
            return OPENAI_PROVIDER;
        }
        if (DEEPSEEK_CONFIG_KEY.equalsIgnoreCase(vendor)) {
            return DEEPSEEK_PROVIDER;
        }
        if (QWEN_CONFIG_KEY.equalsIgnoreCase(vendor)) {
            return QWEN_PROVIDER;
        }
        return null;
    }

    /**
     * A missing or unrecognised sdk value yields OPENAI_COMPATIBLE.
     */
    private static ClientType resolveClientType(JSONObject config) {
        String sdk = config.getString(SDK_CONFIG);
        if (DASHSCOPE_SDK_JAVA.equalsIgnoreCase(sdk)) {
            return ClientType.DASHSCOPE;
        }
        return ClientType.OPENAI_COMPATIBLE;
    }

    /**
     * 按供应商类型更新运行时 API Key。
     *
     * @param type 供应商映射值，例如 {@code ChatGPT}、{@code DeepSeek}。
     * @param key  新 API Key。
     */
    public static void setAPIKey(String type, String key) {
        // An unknown type or an unconfigured provider makes this a no-op. A blank key makes the
        // rebuilt client use the configured default key.
        AIProvider chatProvider = getProvider(type);
        if (chatProvider == null) {
            return;
        }
        // The key must be set before updateClient, because the rebuild reads apiKey.
        chatProvider.setApiKey(key);
        chatProvider.updateClient();
    }

    /**
     * 匹配具体设备的 logic 规则
     *
     * @param questionMessage 问题消息
     * @return 拼接完整规则后的消息列表
     */
    public static List<Message> getLogicRules(QuestionMessage questionMessage) {
        // A null type becomes an empty string and falls through to the default branch; the trimmed
        // type is also the cache key.
        String type = Objects.toString(questionMessage.getType(), "").trim();
        if (!LOGIC_RULE_CACHE.containsKey(type)) {
            // 缓存中没有时，按设备类型拼接规则文件
            String[] files;
            List<String> result = new ArrayList<>();
            // Files are concatenated in this order: base rules, the device file, peripheral files,
            // UI files, then common files. For CTL801S that gives GlobalRules, ProjectStructure,
            // CTL801S, COM, IO, Relay, IR, Action, and so on.
            Collections.addAll(result, LOGIC_BASE_RULE_FILES);
            switch (type) {
                case "CL400", "CTL801P" -> {
                    result.add(type);
                    files = new String[]{
                            "COM",
                            "FPGA_IO",
                            "Relay",
                            "SerialIR"
                    };
                    Collections.addAll(result, files);
                    Collections.addAll(result, LOGIC_UI_RULE_FILES);
                    Collections.addAll(result, LOGIC_COMMON_RULE_FILES);
                }
                case "CTL801S" -> {
                    result.add(type);
                    files = new String[]{
                            "COM",
                            "IO",
                            "Relay",
                            "IR"
                    };
                    Collections.addAll(result, files);
                    Collections.addAll(result, LOGIC_UI_RULE_FILES);
                    Collections.addAll(result, LOGIC_COMMON_RULE_FILES);
                }
                case "TS06R" -> {
                    result.add(type);
                    files = new String[]{
                            "COM"
                    };
                    Collections.addAll(result, files);
                    Collections.addAll(result, LOGIC_UI_RULE_FILES);
                    Collections.addAll(result, LOGIC_COMMON_RULE_FILES);
                }
                // The keypad panels get no LOGIC_UI_RULE_FILES, only their peripheral files and
                // the common files.
                case "WPC06R", "WPC10R", "WPC08" -> {
                    result.add(type);
                    files = new String[]{
                            "Keypad_COM",
                            "IO",
                            "Relay",
                            "IR"
                    };
                    Collections.addAll(result, files);
                    Collections.addAll(result, LOGIC_COMMON_RULE_FILES);
                }
                // These two models add no file named after the type; they share the BBScreen file
                // instead.
                case "BB069", "BB101" -> {
                    files = new String[]{
                            "BBScreen"
                    };
                    Collections.addAll(result, files);
                    files = new String[]{
                            "COM"
                    };
                    Collections.addAll(result, files);
                    Collections.addAll(result, LOGIC_UI_RULE_FILES);
                    Collections.addAll(result, LOGIC_COMMON_RULE_FILES);
                }
                // BB001 adds its own file but no peripheral files before the UI and common sets.
                case "BB001" -> {
                    result.add(type);
                    Collections.addAll(result, LOGIC_UI_RULE_FILES);
                    Collections.addAll(result, LOGIC_COMMON_RULE_FILES);
                }
                // Any other type, including the empty string, gets the generic Screen and COM
                // files.
                default -> {
                    // 默认的保底规则
                    files = new String[]{
                            "Screen"
                    };
                    Collections.addAll(result, files);
                    files = new String[]{
                            "COM"
                    };
                    Collections.addAll(result, files);
                    Collections.addAll(result, LOGIC_UI_RULE_FILES);
                    Collections.addAll(result, LOGIC_COMMON_RULE_FILES);
                }
            }
            LOGIC_RULE_CACHE.put(type, RuleUtil.loadRules(LOGIC_RULE_TYPE, result));
        }
        // The cached string is never modified; appending UIData creates a new string, so
        // per-request data does not leak into the cache.
        String rules = LOGIC_RULE_CACHE.get(type);
        List<Message> messages = questionMessage.getMessages();
        Map<String, Object> state = questionMessage.getState();
        // 附加 UIData 规则及其数据
        if (state.containsKey("UIData")) {
            rules = rules + RuleUtil.loadRules(LOGIC_RULE_TYPE, new String[]{"UIData"});
            // The UIData value is wrapped in a json code fence right after the loaded UIData rule
            // text.
            rules = rules + "```json\r\n" + state.get("UIData").toString() + "```";
        }
        // The rules message goes first, ahead of the conversation messages returned by
        // getMessages.
        messages.add(0, new Message("system", rules));
        return messages;
    }

    /**
     * 获取 UI 规则
     */
    public static List<Message> getUIContext(QuestionMessage questionMessage) {
        // The result always holds two messages: a system message with the base and theme rules,
        // and a user message with the filled Context template.
        List<Message> messages = new ArrayList<>();

        Map<String, Object> state = questionMessage.getState();
        if (UI_BASE_RULE_CACHE == null) {
            UI_BASE_RULE_CACHE = RuleUtil.loadRules(UI_RULE_TYPE, new String[]{"UIBase"});
        }
        // 主题规则
        String theme = Objects.toString(state.get("theme"), "EmberGlow");
        // Example: width 1920 and height 1080 give 1920x1080; if both are missing the result is
        // just x.
        String resolution = Objects.toString(state.get("width"), "") + "x" + Objects.toString(state.get("height"), "");
        if (!UI_THEME_RULE_CACHE.containsKey(theme)) {
            String themeRule = RuleUtil.loadRules(UI_RULE_TYPE, new String[]{theme});
            UI_THEME_RULE_CACHE.put(theme, themeRule);
        }
        String themeRule = UI_THEME_RULE_CACHE.get(theme);
        messages.add(new Message("system", UI_BASE_RULE_CACHE + themeRule));
        String context = RuleUtil.loadRules(UI_RULE_TYPE, new String[]{"Context"});
        // logicNumber, sysNo, interlockNo and matrixNo must all be present in state, or toString
        // throws.
        context = context.replace("{{number}}", state.get("logicNumber").toString());
        context = context.replace("{{sysNo}}", state.get("sysNo").toString());
        context = context.replace("{{resolution}}", resolution);
        context = context.replace("{{interlockNo}}", state.get("interlockNo").toString());
        context = context.replace("{{matrixNo}}", state.get("matrixNo").toString());
        // The messages list must not be empty; its last entry fills the current_message
        // placeholder.
        Message lastMessage = questionMessage.getMessages().get(questionMessage.getMessages().size() - 1);
        context = context.replace("{{current_message}}", lastMessage.getContent());
        // 摘要信息
        // A stored summary that is not a JSON object (blank, an array, plain text) gives an empty one.
        Object storedSummary = parseSummary(getUISummary(questionMessage.getSid()));
        JSONObject summary = storedSummary instanceof JSONObject ? (JSONObject) storedSummary : new JSONObject();
        boolean pageChanged = resolvePageChanged(questionMessage);
        // On a page change, taskBackground is dropped from this copy so the prompt no longer
        // carries the previous page's background.
        if (pageChanged) {
            summary.remove("taskBackground");
        }
        // These additions go only into the prompt text; UI_SUMMARY keeps the stored string
        // unchanged.
        summary.put("pageChanged", pageChanged);
        // customTheme is inserted as its string form, defaulting to an empty JSON object literal
        // when absent.
        summary.put("theme", Objects.toString(state.get("customTheme"), "{}"));
        context = context.replace("{{summary}}", summary.toString());
        // 当前页面数据
        String pageData = Objects.toString(state.get("currentData"), "");
        context = context.replace("{{current_data}}", pageData);
        messages.add(new Message("user", context));
        return messages;
    }

    /**
     * 构建自定义模块规则上下文
     */
    public static List<Message> getCustomModuleContext(QuestionMessage questionMessage) {
        // Builds the same two-message shape as getUIContext, with the CustomModule rule as the
        // system message.
        Map<String, Object> state = questionMessage.getState();
        List<Message> messages = new ArrayList<>();
        if (CUSTOM_MODULE_RULE_CACHE == null) {
            CUSTOM_MODULE_RULE_CACHE = RuleUtil.loadRules(MODULE_RULE_TYPE, new String[]{"CustomModule"});
        }
        messages.add(new Message("system", CUSTOM_MODULE_RULE_CACHE));
        String context = RuleUtil.loadRules(MODULE_RULE_TYPE, new String[]{"Context"});
        // 摘要信息
        context = context.replace("{{summary}}", getModuleSummary(questionMessage.getSid()));
        // Like getUIContext, this needs a non-empty message list.
        Message lastMessage = questionMessage.getMessages().get(questionMessage.getMessages().size() - 1);
        context = context.replace("{{current_message}}", lastMessage.getContent());
        String moduleData = Objects.toString(state.get("currentData"), "");
        context = context.replace("{{current_data}}", moduleData);
        messages.add(new Message("user", context));
        return messages;
    }

    /**
     * 更新摘要，用于保证上下文信息的完整性
     *
     * @param questionMessage 用户提问信息
     * @param description     描述
     */
    public static void updateSummary(QuestionMessage questionMessage, String description) {
        // Only the trimmed types UI and Module trigger a refresh, matched case-sensitively; a
        // blank description also skips it.
        String type = Objects.toString(questionMessage.getType(), "").trim();
        if (!"UI".equals(type) && !"Module".equals(type)) {
            return;
        }
        if (description == null || description.isBlank()) {
            return;
        }
        if ("UI".equals(type)) {
            // The completion result is stored as returned; a null result is ignored by
            // updateUISummary, which keeps the old summary.
            String summary = AIChat.completeJson(
                    questionMessage.getVendor(),
                    questionMessage.getModel(),
                    buildUISummaryMessages(questionMessage, description)
            );
            updateUISummary(questionMessage.getSid(), summary);
            return;
        }
        String summary = AIChat.completeJson(
                questionMessage.getVendor(),
                questionMessage.getModel(),
                buildModuleSummaryMessages(questionMessage, description)
        );
        updateModuleSummary(questionMessage.getSid(), summary);
    }

    /**
     * The old summary, latest user message, assistant description and page-changed flag are packed
     * into one JSON user message.
     */
    private static List<Message> buildUISummaryMessages(QuestionMessage questionMessage, String description) {
        JSONObject input = new JSONObject();
        input.put("oldSummary", parseSummary(getUISummary(questionMessage.getSid())));
        input.put("userMessage", getLastUserMessage(questionMessage));
        input.put("assistantDescription", description);
        input.put("pageChanged", resolvePageChanged(questionMessage));
        return buildSummaryMessages(UI_RULE_TYPE, input);
    }

    /**
     * Same input as the UI version, but without the pageChanged flag.
     */
    private static List<Message> buildModuleSummaryMessages(QuestionMessage questionMessage, String description) {
        JSONObject input = new JSONObject();
        input.put("oldSummary", parseSummary(getModuleSummary(questionMessage.getSid())));
        input.put("userMessage", getLastUserMessage(questionMessage));
        input.put("assistantDescription", description);
        return buildSummaryMessages(MODULE_RULE_TYPE, input);
    }

    /**
     * The Summary rule file is loaded from the given group, so UI and module summaries follow
     * different instructions.
     */
    private static List<Message> buildSummaryMessages(String ruleType, JSONObject input) {
        List<Message> messages = new ArrayList<>();
        messages.add(new Message("system", RuleUtil.loadRules(ruleType, new String[]{"Summary"})));
        messages.add(new Message("user", input.toJSONString()));
        return messages;
    }

    /**
     * Blank input yields an empty object. Unparsable text is returned as the raw string, so an old
     * summary that is not JSON still reaches the model as text.
     */
    private static Object parseSummary(String summary) {
        if (summary == null || summary.isBlank()) {
            return new JSONObject();
        }
        try {
            return JSON.parse(summary);
        } catch (Exception ignored) {
            return summary;
        }
    }

    /**
     * Returns an empty string for a null or empty list and for null content, unlike the context
     * builders.
     */
    private static String getLastUserMessage(QuestionMessage questionMessage) {
        List<Message> messages = questionMessage.getMessages();
        if (messages == null || messages.isEmpty()) {
            return "";
        }
        Message lastMessage = messages.get(messages.size() - 1);
        return Objects.toString(lastMessage.getContent(), "");
    }

    /**
     * Accepts a Boolean or any value whose text parses as true, ignoring case. Example: TRUE gives
     * true, while 1 or a missing key gives false.
     */
    private static boolean resolvePageChanged(QuestionMessage questionMessage) {
        Map<String, Object> state = questionMessage.getState();
        if (state == null) {
            return false;
        }
        Object value = state.get("pageChanged");
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        return Boolean.parseBoolean(Objects.toString(value, "false"));
    }

    /**
     * Rebuilds run under the instance lock so concurrent key updates do not interleave. DASHSCOPE
     * providers clear the client instead of building one.
     */
    public void updateClient() {
        synchronized (this) {
            if (clientType != ClientType.OPENAI_COMPATIBLE) {
                this.client = null;
                return;
            }
            String effectiveKey = this.apiKey;
            if (StringUtils.isBlank(effectiveKey)) {
                effectiveKey = this.defaultApiKey;
            }
            this.client = OpenAIOkHttpClient.builder()
                    .apiKey(effectiveKey)
                    .baseUrl(this.baseUrl)
                    .build();
        }
    }

    /**
     * The fast path reads the volatile field without locking; on null it rebuilds and re-reads,
     * which for DASHSCOPE still returns null.
     */
    public OpenAIClient client() {
        OpenAIClient current = this.client;
        if (current != null) return current;
        updateClient();
        return client;
    }

    /**
     * A blank runtime key means the configured default key is reported.
     */
    public String getApiKey() {
        return (StringUtils.isBlank(this.apiKey)) ? defaultApiKey : apiKey;
    }

    /**
     * 项目关闭时清理当前工程的摘要缓存。
     *
     * @param sid 工程 SID。
     */
    public static void clearSummaryWhenProjectClose(String sid) {
        // sid must not be null, since ConcurrentHashMap rejects null keys on remove.
        UI_SUMMARY.remove(sid);
        MODULE_SUMMARY.remove(sid);
    }

    public static String getUISummary(String sid) {
        // Returns an empty JSON object literal when the project has no summary yet; a null sid
        // throws for the same reason as above.
        return UI_SUMMARY.getOrDefault(sid, "{}");
    }

    public static String getModuleSummary(String sid) {
        return MODULE_SUMMARY.getOrDefault(sid, "{}");
    }

    public static void updateUISummary(String sid, String summary) {
        // A blank SID or null summary leaves the map unchanged. An empty summary string is stored
        // and later read back by parseSummary as an empty object.
        if (sid == null || sid.isBlank() || summary == null) {
            return;
        }
        UI_SUMMARY.put(sid, summary);
    }

    /**
     * Same rules as updateUISummary, applied to MODULE_SUMMARY.
     */
    public static void updateModuleSummary(String sid, String summary) {
        if (sid == null || sid.isBlank() || summary == null) {
            return;
        }
        MODULE_SUMMARY.put(sid, summary);
    }
}
