package com.jf.serialscreen.rcp.util;

import java.util.Map;

import org.eclipse.swt.program.Program;

public class HelpDocumentUtil {

	private static final String DEFAULT_DOCUMENT_NL = ConfigINIUtil.en;
	private static final Map<String, String> document = Map.of(
			ConfigINIUtil.zh, "help/系统帮助.pdf",
			ConfigINIUtil.zh_CN, "help/系统帮助.pdf",
			ConfigINIUtil.zh_TW, "help/系統幫助.pdf",
			ConfigINIUtil.en, "help/Help.pdf"
	);

	public static void openHelpDocument() {
		String nl = ConfigINIUtil.getNL();
		String documentPath = findDocumentPath(nl);
		Program.launch(PluginFileUtil.toFullPath(documentPath));
	}

	private static String findDocumentPath(String nl) {
		if (document.containsKey(nl)) {
			return document.get(nl);
		}

		for (Map.Entry<String, String> entry : document.entrySet()) {
			if (nl.startsWith(entry.getKey())) {
				return entry.getValue();
			}
		}

		return document.get(DEFAULT_DOCUMENT_NL);
	}

}
