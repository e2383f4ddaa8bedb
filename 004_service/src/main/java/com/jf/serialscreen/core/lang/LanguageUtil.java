/*
 * Keeps the process-wide language code and builds message objects for it from properties bundles.
 * getMessages caches them by class name and language, so each pair is loaded once. A language
 * switch makes later calls load and cache a new object, while objects already handed out keep the
 * old texts.
 */
package com.jf.serialscreen.core.lang;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 当前语言及消息格式化
 */
public class LanguageUtil {

    private static volatile String language = "en";

    private static final Map<String, Object> bundles = new ConcurrentHashMap<>();

    public static String getLanguage() {
        return language;
    }

    /**
     * @param nl 语言代码，例如 en、zh_CN、zh_TW
     */
    public static void setLanguage(String nl) {
        // Null or blank falls back to "en".
        language = nl == null || nl.isBlank() ? "en" : nl;
    }

    public static String format(String pattern, Object[] args) {
        return MessageFormat.format(pattern, args);
    }

    /**
     * 取当前语言的消息类实例：public String 字段按字段名从 baseName 的 properties 中填充
     */
    public static <T> T getMessages(Class<T> type, String baseName) {
        // Read once so the cache key and the loaded bundle agree even if setLanguage runs
        // meanwhile.
        String lang = language;
        return type.cast(bundles.computeIfAbsent(type.getName() + "#" + lang, k -> load(type, baseName, lang)));
    }

    private static Object load(Class<?> type, String baseName, String lang) {
        String[] parts = lang.split("[_-]");
        // For example "zh_CN" or "zh-cn" gives Locale zh_CN, and "en" gives Locale en.
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase()) : new Locale(parts[0]);
        // No fallback to the JVM default locale; if no bundle is found this throws out of
        // computeIfAbsent and nothing is cached.
        ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale, type.getClassLoader(),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        try {
            Object messages = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getFields()) {
                if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                    try {
                        field.set(messages, bundle.getString(field.getName()));
                    } catch (MissingResourceException e) {
                        // A missing key leaves the field holding its own name, such as
                        // SessionInvalid.
                        field.set(messages, field.getName());
                    }
                }
            }
            return messages;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
