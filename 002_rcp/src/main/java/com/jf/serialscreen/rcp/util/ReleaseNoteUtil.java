/*
 * Opens the bundled release notes with the system's default handler for HTML and passes the
 * current language along. openReleaseNotes goes through one shared instance, whose openDocument
 * builds the note path directly instead of looking it up in the empty document map. It then writes
 * a temporary redirect page and launches it.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.resources.RCPResources;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

import org.eclipse.swt.program.Program;

public class ReleaseNoteUtil extends AbstractDocumentOpener {

	private static final ReleaseNoteUtil INSTANCE = new ReleaseNoteUtil();

	private static final Map<String, String> DOCUMENTS = Map.of();

	private ReleaseNoteUtil() {
		PluginFileUtil.toFullPath("docs/");
	}

	@Override
	public Map<String, String> getDocuments() {
		return DOCUMENTS;
	}
	
	@Override
	public void openDocument() {
		String docPath = PluginFileUtil.toFullPath("docs/ReleaseNote.html");
		File docTempFile = null;
		try {
			docTempFile = File.createTempFile(RCPResources.AppName + "_doc_", ".html");
			docTempFile.deleteOnExit();

			// redirect page that passes the current language to the release notes via window.name
			try (FileWriter fw = new FileWriter(docTempFile)) {
				fw.write("<!DOCTYPE html><html><body><script>");
				// The value written is whatever getNL returns, e.g. zh_CN or en; location.replace
				// swaps the page out without leaving the redirect in the browser history.
				fw.write("window.name = '" + ConfigINIUtil.getNL() + "';");
				fw.write("window.location.replace('" + docPath + "');");
				fw.write("</script></body></html>");
			}

			// The temporary file is removed only when the JVM exits. Any failure is printed, and
			// nothing opens.
			Program.launch(docTempFile.getAbsolutePath());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Open the release notes (static convenience method)
	 */
	public static void openReleaseNotes() {
		INSTANCE.openDocument();
	}
}
