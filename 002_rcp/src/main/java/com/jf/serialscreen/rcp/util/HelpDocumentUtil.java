package com.jf.serialscreen.rcp.util;

import java.util.Map;

/**
 * Help document opener utility, supporting multiple languages
 */
public class HelpDocumentUtil extends AbstractDocumentOpener {

	private static final HelpDocumentUtil INSTANCE = new HelpDocumentUtil();
	/**
	 * Keys are the codes getNL can return plus zh. zh and zh_CN share the simplified-Chinese file.
	 */
	private static final Map<String, String> DOCUMENTS = Map.of(ConfigINIUtil.zh, "help/系统帮助.pdf", ConfigINIUtil.zh_CN, "help/系统帮助.pdf",
			ConfigINIUtil.zh_TW, "help/系統幫助.pdf", ConfigINIUtil.en, "help/Help.pdf");

	@Override
	public Map<String, String> getDocuments() {
		return DOCUMENTS;
	}

	/**
	 * Open help document in the appropriate language (static convenience method)
	 */
	public static void openHelpDocument() {
		INSTANCE.openDocument();
	}
}
