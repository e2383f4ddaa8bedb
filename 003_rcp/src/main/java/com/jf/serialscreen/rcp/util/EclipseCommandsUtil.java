/*
 * Reads the eclipse.commands system property once at class load and sets a debug flag if any of
 * its lines equals -debug, ignoring case.
 */
package com.jf.serialscreen.rcp.util;

public class EclipseCommandsUtil {

	private static boolean debug = false;

	static {
		String cmd = System.getProperty("eclipse.commands", "");
		String[] commands = cmd.split("\r\n|\r|\n");
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].equalsIgnoreCase("-debug")) {
				debug = true;
				break;
			}
		}
	}

	public static boolean isDebug() {
		return debug;
	}
}
