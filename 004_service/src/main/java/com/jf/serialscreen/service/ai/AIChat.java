/*
 * Sends chat prompts to one of three configured AI vendors, either streaming or all at once,
 * always asking for JSON output, and supplies the list of selectable models. Both entry points
 * resolve a provider and model from loose vendor/model strings, then branch on the provider's
 * client type to the DashScope SDK or the OpenAI SDK. Each streaming path runs the blocking SDK
 * call inside Flux.create on the bounded elastic scheduler, emits chunks as they arrive and builds
 * up the full text, which must parse as JSON before the Flux completes. The non-streaming path
 * joins all choices and repairs stray inner quotes before checking the JSON. getModelList fetches
 * a remote catalogue over HTTP and falls back to each provider's configured default model on any
 * failure.
 */
package com.jf.serialscreen.service.ai;

import com.alibaba.dashscope.aigc.generation.Generation;
import com.alibaba.dashscope.aigc.generation.GenerationParam;
import com.alibaba.dashscope.aigc.generation.GenerationResult;
import com.alibaba.dashscope.common.MessageContentText;
import com.alibaba.dashscope.common.ResponseFormat;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.util.JacksonSingleton;
import com.openai.core.JsonValue;
import com.openai.core.http.StreamResponse;
import com.openai.models.chat.completions.ChatCompletion;
import com.openai.models.chat.completions.ChatCompletionChunk;
import com.openai.models.chat.completions.ChatCompletionCreateParams;

import io.reactivex.Flowable;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;
import reactor.core.publisher.FluxSink;
import reactor.core.scheduler.Schedulers;

/**
 * Holds only static methods plus a logger and a constant, so calls share no mutable state;
 * per-request state lives in locals and in the AIProvider configuration objects.
 */
public final class AIChat {
    private static final Logger logger = LoggerFactory.getLogger(AIChat.class);

    /**
     * The response is expected to be a JSON object keyed by vendor name ("ChatGPT", "DeepSeek",
     * "Qwen"), each holding an array of model ids.
     */
    private static final String MODEL_LIST_URL = "https://models.example/ai/models";

    /**
     * Each instance carries either text or a finish reason, never both, because the only way in is
     * through the two factories; consumers tell the kinds apart by which getter is non-null.
     */
    public static final class AIStreamChunk {
        private final String content;
        private final String finishReason;

        private AIStreamChunk(String content, String finishReason) {
            this.content = content;
            this.finishReason = finishReason;
        }

        public static AIStreamChunk content(String content) {
            return new AIStreamChunk(content, null);
        }

        public static AIStreamChunk finishReason(String finishReason) {
            return new AIStreamChunk(null, finishReason);
        }

        public String getContent() {
            return content;
        }

        public String getFinishReason() {
            return finishReason;
        }
    }

    /**
     * Any failure (connect error, timeout, non-2xx status, unparsable body) yields the configured
     * fallback, so callers always get an object. A successful fetch that lacks a vendor yields an
     * empty array for that vendor, not the fallback.
     */
    public static JSONObject getModelList() {
        try {
            String response = requestModelList();
            return filterConfiguredModelList(JSON.parseObject(response));
        } catch (Exception e) {
            logger.warn("Fetch remote model list failed, fallback to configured models", e);
            return buildConfiguredModelList();
        }
    }

    /**
     * Reads the body before checking the status so a failed call can put the server's error text
     * into the exception message; connect and read are capped at 20 and 30 seconds.
     */
    private static String requestModelList() throws Exception {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(MODEL_LIST_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");

            int statusCode = connection.getResponseCode();
            // HttpURLConnection throws from getInputStream on error statuses, so the error stream
            // is used there instead.
            InputStream responseStream = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            String response = readResponse(responseStream);

            if (statusCode < 200 || statusCode >= 300) {
                throw new RuntimeException("Model list API error: " + response);
            }
            return response;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * getErrorStream may return null when the error reply has no body, which becomes an empty
     * string; try-with-resources closes the stream either way.
     */
    private static String readResponse(InputStream inputStream) throws Exception {
        if (inputStream == null) {
            return "";
        }
        try (InputStream stream = inputStream) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Vendors whose provider is null are left out; a provider with a blank default model gives an
     * empty array rather than a one-item array.
     */
    private static JSONObject buildConfiguredModelList() {
        JSONObject modelList = new JSONObject(true);
        putConfiguredModel(modelList, "ChatGPT", AIProvider.OPENAI_PROVIDER);
        putConfiguredModel(modelList, "DeepSeek", AIProvider.DEEPSEEK_PROVIDER);
        putConfiguredModel(modelList, "Qwen", AIProvider.QWEN_PROVIDER);
        return modelList;
    }

    private static void putConfiguredModel(JSONObject modelList, String vendor, AIProvider provider) {
        if (provider == null) {
            return;
        }
        JSONArray models = new JSONArray();
        if (provider.getModel() != null && !provider.getModel().isBlank()) {
            models.add(provider.getModel());
        }
        modelList.put(vendor, models);
    }

    /**
     * Keys come out in the fixed order ChatGPT, DeepSeek, Qwen because the ordered JSONObject
     * keeps insertion order. For example, remote {"ChatGPT":["gpt-4o"],"Other":["x"]} with all
     * three providers configured gives {"ChatGPT":["gpt-4o"],"DeepSeek":[],"Qwen":[]}.
     */
    private static JSONObject filterConfiguredModelList(JSONObject remoteModelList) {
        JSONObject modelList = new JSONObject(true);
        putFilteredModels(modelList, remoteModelList, "ChatGPT", AIProvider.OPENAI_PROVIDER);
        putFilteredModels(modelList, remoteModelList, "DeepSeek", AIProvider.DEEPSEEK_PROVIDER);
        putFilteredModels(modelList, remoteModelList, "Qwen", AIProvider.QWEN_PROVIDER);
        return modelList;
    }

    /**
     * Remote model ids are copied as they are, with no check against the provider's own model; a
     * null remote object gives an empty array.
     */
    private static void putFilteredModels(JSONObject modelList, JSONObject remoteModelList, String vendor, AIProvider provider) {
        if (provider == null) {
            return;
        }
        JSONArray models = new JSONArray();
        JSONArray remoteModels = remoteModelList == null ? null : remoteModelList.getJSONArray(vendor);
        if (remoteModels != null) {
            models.addAll(remoteModels);
        }
        modelList.put(vendor, models);
    }

    /**
     * A null message yields an error Flux, but an unsupported vendor or blank question type throws
     * synchronously here, before any Flux is returned.
     */
    public static Flux<AIStreamChunk> stream(QuestionMessage questionMessage) {
        if (questionMessage == null) {
            return Flux.error(new IllegalArgumentException("Question message must not be null"));
        }

        AIProvider provider = resolveProvider(questionMessage.getVendor(), questionMessage.getModel());
        String model = resolveModel(questionMessage.getModel(), provider);
        // The list returned by AIProvider for the question type is the whole prompt sent; no other
        // messages are added.
        List<Message> promptedMessages = addSystemMessages(questionMessage);
        
        if (provider.getClientType() == AIProvider.ClientType.DASHSCOPE) {
            return streamWithDashScope(provider, model, promptedMessages);
        }

        ChatCompletionCreateParams params = buildOpenAIParams(provider, model, promptedMessages);
        return streamWithOpenAI(provider, params);
    }

    /**
     * Unlike stream, the caller supplies the full message list and no system context is added. The
     * returned text is the quote-repaired version, and a RuntimeException from validateOutput
     * escapes if even that does not parse.
     */
    public static String completeJson(String vendor, String model, List<Message> messages) {
        AIProvider provider = resolveProvider(vendor, model);
        String resolvedModel = resolveModel(model, provider);
        
        String output;
        if (provider.getClientType() == AIProvider.ClientType.DASHSCOPE) {
            output = completeWithDashScope(provider, resolvedModel, messages);
        } else {
            output = completeWithOpenAI(provider, buildOpenAIParams(provider, resolvedModel, messages));
        }
        
        String normalizedOutput = normalizeJsonOutput(output);
        validateOutput(normalizedOutput);
        return normalizedOutput;
    }

    /**
     * Joins the content of every choice in order; choices without content add nothing. SDK
     * failures are logged and rethrown with the provider name in the message.
     */
    private static String completeWithOpenAI(AIProvider provider, ChatCompletionCreateParams params) {
        try {
            ChatCompletion response = provider.client().chat().completions().create(params);
            StringBuilder output = new StringBuilder();
            response.choices().forEach(choice -> choice.message().content().ifPresent(output::append));
            return output.toString();
        } catch (Exception e) {
            logger.error("{} chat request failed", provider.getDisplayName(), e);
            throw wrapStreamError(provider, e);
        }
    }

    /**
     * incrementalOutput is false here, so the single reply already holds the complete text.
     */
    private static String completeWithDashScope(AIProvider provider, String model, List<Message> messages) {
        try {
            Generation generation = new Generation("http", resolveDashScopeBaseUrl(provider.getBaseUrl()));
            GenerationResult response = generation.call(buildDashScopeParams(provider, model, messages, false));
            return extractDashScopeOutput(response);
        } catch (Exception e) {
            logger.error("{} chat request failed", provider.getDisplayName(), e);
            throw wrapStreamError(provider, e);
        }
    }

    /**
     * The blocking streaming call starts only at subscription, on a bounded elastic thread.
     * takeWhile stops reading as soon as the subscriber cancels, and try-with-resources closes the
     * HTTP stream. JSON validation runs after every chunk has been emitted, so a subscriber may
     * receive content and then an error.
     */
    private static Flux<AIStreamChunk> streamWithOpenAI(AIProvider provider, ChatCompletionCreateParams params) {
        return Flux.<AIStreamChunk>create(sink -> {
                    StringBuilder output = new StringBuilder();
                    try (StreamResponse<ChatCompletionChunk> response = provider.client().chat().completions().createStreaming(params)) {
                        response.stream()
                                .takeWhile(ignored -> !sink.isCancelled())
                                .forEach(chunk -> emitOpenAIChunk(chunk, output, sink));
                        // Validation is skipped after cancellation, since a cut-off reply would
                        // almost never parse.
                        if (!sink.isCancelled()) {
                            validateOutput(output.toString());
                            sink.complete();
                        }
                    } catch (Exception e) {
                        logger.error("{} chat request failed", provider.getDisplayName(), e);
                        // Failures are still logged after cancellation but not signalled, as the
                        // sink no longer has a subscriber.
                        if (!sink.isCancelled()) {
                            sink.error(wrapStreamError(provider, e));
                        }
                    }
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    private static Flux<AIStreamChunk> streamWithDashScope(AIProvider provider, String model, List<Message> messages) {
        return Flux.<AIStreamChunk>create(sink -> {
                    StringBuilder output = new StringBuilder();
                    try {
                        Generation generation = new Generation("http", resolveDashScopeBaseUrl(provider.getBaseUrl()));
                        GenerationParam params = buildDashScopeParams(provider, model, messages, true);
                        Flowable<GenerationResult> response = generation.streamCall(params);
                        
                        // blockingForEach keeps draining the Flowable after cancellation; later
                        // chunks are read but dropped.
                        response.blockingForEach(chunk -> {
                            if (!sink.isCancelled()) {
                                emitDashScopeChunk(chunk, output, sink);
                            }
                        });
                        
                        if (!sink.isCancelled()) {
                            validateOutput(output.toString());
                            sink.complete();
                        }
                    } catch (Exception e) {
                        logger.error("{} chat request failed", provider.getDisplayName(), e);
                        if (!sink.isCancelled()) {
                            sink.error(wrapStreamError(provider, e));
                        }
                    }
                })
                .subscribeOn(Schedulers.boundedElastic());
    }

    /**
     * The returned exception's cause is the innermost throwable, which shortens the chain, unless
     * the exception had no cause, in which case it is kept whole.
     */
    private static RuntimeException wrapStreamError(AIProvider provider, Exception exception) {
        Throwable rootCause = unwrapThrowable(exception);
        String message = resolveErrorMessage(provider, exception);
        if (rootCause == exception) {
            return new RuntimeException(message, exception);
        }
        return new RuntimeException(message, rootCause);
    }

    /**
     * A root cause that is an InterruptedIOException, such as a socket timeout, becomes "<name>
     * API timeout". Otherwise the detail falls back from the root's message to the outer message
     * to the root's class name. Example: a wrapper "call failed" around an IOException with no
     * message gives "<name> API error: call failed".
     */
    private static String resolveErrorMessage(AIProvider provider, Throwable throwable) {
        Throwable rootCause = unwrapThrowable(throwable);
        String providerName = provider.getDisplayName();
        String detail = rootCause.getMessage();

        if (rootCause instanceof InterruptedIOException) {
            return providerName + " API timeout";
        }
        if (detail == null || detail.isBlank()) {
            detail = throwable.getMessage();
        }
        if (detail == null || detail.isBlank()) {
            detail = rootCause.getClass().getSimpleName();
        }
        return providerName + " API error: " + detail;
    }

    /**
     * Walks getCause to the end of the chain; the self-check stops at an exception that names
     * itself as its cause.
     */
    private static Throwable unwrapThrowable(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * An explicit vendor wins; otherwise the vendor is guessed from the model; if both are blank
     * the ChatGPT provider is used. Names match case-insensitively and "OpenAI" is an alias for
     * ChatGPT. Example: vendor null, model "qwen-max" resolves to "Qwen". An unknown name and a
     * known but unconfigured one both throw IllegalArgumentException.
     */
    private static AIProvider resolveProvider(String vendor, String model) {
        String providerName = vendor;
        if (providerName == null || providerName.isBlank()) {
            providerName = inferProviderName(model);
        }
        AIProvider provider;
        if (providerName == null || providerName.isBlank() || "ChatGPT".equalsIgnoreCase(providerName) || "OpenAI".equalsIgnoreCase(providerName)) {
            provider = AIProvider.getProvider("ChatGPT");
        } else if ("DeepSeek".equalsIgnoreCase(providerName)) {
            provider = AIProvider.getProvider("DeepSeek");
        } else if ("Qwen".equalsIgnoreCase(providerName)) {
            provider = AIProvider.getProvider("Qwen");
        } else {
            throw new IllegalArgumentException("Unsupported AI vendor: " + providerName);
        }

        if (provider == null) {
            throw new IllegalArgumentException("AI vendor is not configured: " + providerName);
        }
        return provider;
    }

    /**
     * Checks prefixes on the lowercased model. Any model starting with "o" counts as OpenAI, so
     * "o3-mini" maps there. Vendor names and unmatched models come back unchanged, and
     * resolveProvider then rejects an unmatched one as an unsupported vendor.
     */
    private static String inferProviderName(String model) {
        if (model == null || model.isBlank() || isVendorName(model)) {
            return model;
        }
        String normalizedModel = model.toLowerCase(Locale.ROOT);
        if (normalizedModel.startsWith("gpt-") || normalizedModel.startsWith("o")) {
            return "OpenAI";
        }
        if (normalizedModel.startsWith("deepseek")) {
            return "DeepSeek";
        }
        if (normalizedModel.startsWith("qwen")) {
            return "Qwen";
        }
        return model;
    }

    /**
     * A model field holding just a vendor name, such as "Qwen", is treated as "no model", so the
     * provider's default model is used.
     */
    private static String resolveModel(String model, AIProvider provider) {
        if (model == null || model.isBlank() || isVendorName(model)) {
            return provider.getModel();
        }
        return model;
    }

    private static boolean isVendorName(String value) {
        return "ChatGPT".equalsIgnoreCase(value)
                || "OpenAI".equalsIgnoreCase(value)
                || "DeepSeek".equalsIgnoreCase(value)
                || "Qwen".equalsIgnoreCase(value);
    }

    /**
     * The trimmed type must be exactly "UI" or "Module", case-sensitive, to select those contexts;
     * any other non-blank value gets the logic rules.
     */
    private static List<Message> addSystemMessages(QuestionMessage questionMessage) {
        String type = Objects.toString(questionMessage.getType(), "").trim();
        if (type.isEmpty()) {
            throw new IllegalArgumentException("Question type must not be blank");
        }
        return switch (type) {
            case "UI" -> AIProvider.getUIContext(questionMessage);
            case "Module" -> AIProvider.getCustomModuleContext(questionMessage);
            default -> AIProvider.getLogicRules(questionMessage);
        };
    }

    /**
     * JSON mode is sent as a raw response_format body property. Prompt cache retention is
     * requested only when the provider is set to "24h". Messages with null or blank content are
     * skipped. Roles are matched case-sensitively after trimming, so a null or unknown role
     * becomes a user message.
     */
    private static ChatCompletionCreateParams buildOpenAIParams(AIProvider provider, String model, List<Message> messages) {
        ChatCompletionCreateParams.Builder builder = ChatCompletionCreateParams.builder()
                .model(model)
                .temperature(1.0)
                .putAdditionalBodyProperty("response_format", JsonValue.from(Map.of("type", "json_object"))); // AI命令返回JSON
        if ("24h".equalsIgnoreCase(provider.getCacheRetention())) {
            builder.putAdditionalBodyProperty("prompt_cache_retention", JsonValue.from("24h"));
        }
        for (Message message : messages) {
            if (message == null || message.getContent() == null || message.getContent().isBlank()) {
                continue;
            }
            String role = Objects.toString(message.getRole(), "").trim();
            String content = message.getContent();
            switch (role) {
                case "system" -> builder.addSystemMessage(content);
                case "assistant" -> builder.addAssistantMessage(content);
                default -> builder.addUserMessage(content);
            }
        }
        return builder.build();
    }

    /**
     * MESSAGE result format puts the text under output.choices[].message.content, which
     * extractDashScopeOutput reads. incrementalOutput must be true for streaming so each chunk
     * holds only new text; otherwise appending chunks would repeat earlier text.
     */
    private static GenerationParam buildDashScopeParams(AIProvider provider, String model, List<Message> messages, boolean incrementalOutput) {
        ResponseFormat jsonMode = ResponseFormat.builder().type("json_object").build();
        return GenerationParam.builder()
                .apiKey(provider.getApiKey())
                .model(model)
                .messages(toDashScopeMessages(provider, messages))
                .resultFormat(GenerationParam.ResultFormat.MESSAGE)
                .responseFormat(jsonMode)
                .incrementalOutput(incrementalOutput)
                .enableThinking(provider.isThinkingEnabled())
                .temperature(1.0f)
                .build();
    }

    /**
     * The cache check uses the position in the original list. Cache control is attached only when
     * entry 0 itself is a non-blank system message with lowercase role and the provider sets a
     * cache control type.
     */
    private static List<com.alibaba.dashscope.common.Message> toDashScopeMessages(AIProvider provider, List<Message> messages) {
        List<com.alibaba.dashscope.common.Message> converted = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            Message message = messages.get(i);
            if (message == null || message.getContent() == null || message.getContent().isBlank()) {
                continue;
            }

            String role = Objects.toString(message.getRole(), "user").trim();
            String content = message.getContent();

            // Cache control needs the structured contents form, so this system prompt is sent as
            // one text part rather than as plain content.
            if (i == 0 && "system".equals(role) && provider.getCacheControlType() != null && !provider.getCacheControlType().isBlank()) {
                MessageContentText systemContent = MessageContentText.builder()
                        .type("text")
                        .text(content)
                        .cacheControl(MessageContentText.CacheControl.builder()
                                .type(provider.getCacheControlType())
                                .build())
                        .build();

                converted.add(com.alibaba.dashscope.common.Message.builder()
                        .role("system")
                        .contents(Collections.singletonList(systemContent))
                        .build());
            } else {
                converted.add(com.alibaba.dashscope.common.Message.builder()
                        .role(normalizeDashScopeRole(role))
                        .content(content)
                        .build());
            }
        }
        return converted;
    }

    /**
     * Unlike the OpenAI path, roles are matched case-insensitively here; anything else, including
     * the "user" default for a null role, becomes user.
     */
    private static String normalizeDashScopeRole(String role) {
        if ("system".equalsIgnoreCase(role)) {
            return "system";
        }
        if ("assistant".equalsIgnoreCase(role)) {
            return "assistant";
        }
        return "user";
    }

    private static String resolveDashScopeBaseUrl(String configuredUrl) {
        if (configuredUrl == null || configuredUrl.isBlank()) {
            return "https://dashscope.aliyuncs.com/api/v1";
        }
        // 自动转换为 DashScope SDK 后端所需的 /api/v1 路径
        if (configuredUrl.contains("/compatible-mode/")) {
            return configuredUrl.replace("/compatible-mode/v1", "/api/v1");
        } else if (configuredUrl.endsWith("/compatible-mode/v1")) {
            return configuredUrl.substring(0, configuredUrl.length() - "/compatible-mode/v1".length()) + "/api/v1";
        }
        return configuredUrl;
    }

    /**
     * Only checks the text and does not change it. If the raw text fails to parse, the repaired
     * form is tried; if that parses, a warning is logged and the call returns. Otherwise the raw
     * output is logged and the original parse exception is rethrown, so its message refers to the
     * unrepaired text.
     */
    private static void validateOutput(String output) {
        try {
            JacksonSingleton.toTree(output);
        } catch (RuntimeException originalException) {
            String repairedOutput = repairUnescapedInnerQuotes(output);
            if (!repairedOutput.equals(output)) {
                try {
                    JacksonSingleton.toTree(repairedOutput);
                    logger.warn("AI output contained unescaped quotes inside a JSON string; repaired for validation");
                    return;
                } catch (RuntimeException ignored) {
                    // Keep the original parse error below.
                }
            }
            logger.error("error json,{}", output);
            throw originalException;
        }
    }

    /**
     * Package-private so the repair used by completeJson can be called on its own.
     */
    static String normalizeJsonOutput(String output) {
        return repairUnescapedInnerQuotes(output);
    }

    /**
     * Scans once, tracking whether it is inside a string and whether the previous character was a
     * backslash. Inside a string, a quote closes the string only if the next non-whitespace
     * character is a comma, brace, bracket or colon, or if nothing follows; any other quote is
     * escaped. Example: {"a":"say "hi" now"} becomes {"a":"say \"hi\" now"}. Valid JSON passes
     * through unchanged, since its closing quotes are always followed by one of those characters
     * or by end of input.
     */
    private static String repairUnescapedInnerQuotes(String json) {
        StringBuilder repaired = new StringBuilder(json.length() + 16);
        boolean inString = false;
        boolean escaping = false;

        for (int i = 0; i < json.length(); i++) {
            char current = json.charAt(i);
            if (!inString) {
                repaired.append(current);
                if (current == '"') {
                    inString = true;
                }
                continue;
            }

            if (escaping) {
                repaired.append(current);
                escaping = false;
                continue;
            }

            if (current == '\\') {
                repaired.append(current);
                escaping = true;
                continue;
            }

            if (current == '"') {
                // Looks past the quote rather than at it, so the decision depends only on what
                // follows.
                if (isStringTerminator(json, i + 1)) {
                    repaired.append(current);
                    inString = false;
                } else {
                    repaired.append('\\').append('"');
                }
                continue;
            }

            repaired.append(current);
        }

        return repaired.toString();
    }

    /**
     * Returns true when only whitespace remains, so a quote at the end of the text counts as
     * closing.
     */
    private static boolean isStringTerminator(String json, int nextIndex) {
        for (int i = nextIndex; i < json.length(); i++) {
            char next = json.charAt(i);
            if (!Character.isWhitespace(next)) {
                return next == ',' || next == '}' || next == ']' || next == ':';
            }
        }
        return true;
    }

    /**
     * For each choice, non-empty delta text is added to the running buffer and emitted; a
     * non-blank finish reason from the same choice follows as a separate chunk.
     */
    private static void emitOpenAIChunk(ChatCompletionChunk chunk, StringBuilder output, FluxSink<AIStreamChunk> sink) {
        chunk.choices().forEach(choice -> {
            String content = choice.delta().content().orElse(null);
            if (content != null && !content.isEmpty()) {
                output.append(content);
                sink.next(AIStreamChunk.content(content));
            }
            choice.finishReason()
                    .map(Object::toString)
                    .filter(reason -> !reason.isBlank())
                    .ifPresent(reason -> sink.next(AIStreamChunk.finishReason(reason)));
        });
    }

    /**
     * Only text is emitted on this path; DashScope finish reasons are not passed on.
     */
    private static void emitDashScopeChunk(GenerationResult chunk, StringBuilder output, FluxSink<AIStreamChunk> sink) {
        String content = extractDashScopeOutput(chunk);
        if (content != null && !content.isEmpty()) {
            output.append(content);
            sink.next(AIStreamChunk.content(content));
        }
    }

    /**
     * Serializes the SDK result with fastjson and reads the generic tree
     * output.choices[].message.content, joining all choices. A missing output or choices node
     * gives an empty string.
     */
    private static String extractDashScopeOutput(GenerationResult chunk) {
        JSONObject payload = JSON.parseObject(JSON.toJSONString(chunk));
        JSONObject outputNode = payload.getJSONObject("output");
        if (outputNode == null) {
            return "";
        }
        JSONArray choices = outputNode.getJSONArray("choices");
        if (choices == null) {
            return "";
        }
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < choices.size(); i++) {
            JSONObject choice = choices.getJSONObject(i);
            if (choice == null) {
                continue;
            }
            JSONObject message = choice.getJSONObject("message");
            String content = extractDashScopeContent(message != null ? message.get("content") : null);
            if (content != null && !content.isEmpty()) {
                output.append(content);
            }
        }
        return output.toString();
    }

    /**
     * Content may be a plain string, an array of parts, or one object. For an array, the "text" of
     * each object part is joined and other non-null items are added as their string form; null
     * input returns null, which callers skip.
     */
    private static String extractDashScopeContent(Object contentNode) {
        if (contentNode == null) {
            return null;
        }
        if (contentNode instanceof String stringContent) {
            return stringContent;
        }
        if (contentNode instanceof JSONArray) {
            StringBuilder builder = new StringBuilder();
            JSONArray array = (JSONArray) contentNode;
            for (int i = 0; i < array.size(); i++) {
                Object item = array.get(i);
                if (item instanceof JSONObject) {
                    String text = ((JSONObject) item).getString("text");
                    if (text != null) {
                        builder.append(text);
                    }
                } else if (item != null) {
                    builder.append(item);
                }
            }
            return builder.toString();
        }
        if (contentNode instanceof JSONObject) {
            return ((JSONObject) contentNode).getString("text");
        }
        return String.valueOf(contentNode);
    }
}
