/*
 * Subclasses supply a map from language codes to document paths relative to the plugin root.
 * openDocument picks the path for the configured language and opens it with the system's default
 * program through SWT Program.launch.
 */
package com.jf.serialscreen.rcp.util;

import java.util.Map;

import org.eclipse.swt.program.Program;

/**
 * 此类是用来打开当前文档的抽象类
 */
public abstract class AbstractDocumentOpener {
    /**
     * <p>
     * 该多语言地址表包括相对系统根目录的路径。<br>
     * </p>
     *
     * @return 多语言key-value映射表
     */
    public abstract Map<String, String> getDocuments();

    /**
     * 默认使用的多语言
     *
     * @return 返回默认的多语言
     */
    public String getDefaultNL() {
        return "en";
    }

    /**
     * 打开实例文档
     */
    public void openDocument() {
        String nl = ConfigINIUtil.getNL();
        String documentPath = findDocumentPath(nl);
        Program.launch(PluginFileUtil.toFullPath(documentPath));
    }

    /**
     * 根据当前多语言配置找到合适的文档地址
     *
     * @param nl 当前语言环境
     * @return 该地址是文档相对当前项目的地址
     */
    private String findDocumentPath(String nl) {
        Map<String, String> documents = getDocuments();
        String defaultNl = getDefaultNL();
        // An exact match wins. Otherwise the first key that the language starts with is used, in
        // the map's iteration order, so "zh_CN" matches key "zh". If neither matches, the default
        // "en" entry is used, which is null if that entry is absent.
        if (documents.containsKey(nl)) {
            return documents.get(nl);
        } else {
            for(Map.Entry<String, String> entry : documents.entrySet()) {
                if (nl.startsWith(entry.getKey())) {
                    return entry.getValue();
                }
            }
            return documents.get(defaultNl);
        }
    }
}
