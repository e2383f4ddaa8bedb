package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.rcp.resources.RCPResources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EAProcessExecutor {

	private static Integer port;

	private static Process process;

	private static boolean shutdownHookAdded;

	private static final String EA_EXE = "eahelper/ea.exe";

	private static final Pattern PORT_PATTERN = Pattern.compile("127\\.0\\.0\\.1:(\\d+)");

	public static int getPort() {
		// A cached port counts only while its process still runs; a dead process leads to a
		// relaunch.
		if (process != null && process.isAlive() && port != null) {
			return port;
		}
		try {
			port = startProcess(PluginFileUtil.toFullPath(EA_EXE), 5, TimeUnit.SECONDS);
		} catch (Exception e) {
			if (process != null && process.isAlive()) {
				try {
					// Uses the Windows taskkill command with /F to force-end the process by its
					// pid.
					Runtime.getRuntime().exec("taskkill /PID " + process.pid() + " /F");
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
			// Clearing both fields makes the next call start a fresh process.
			process = null;
			port = null;
			throw new CoreException(RCPResources.PortAcqFail);
		}
		return port;
	}

	private static int startProcess(String exe, long timeout, TimeUnit unit) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			ProcessBuilder pb = new ProcessBuilder(exe);
			// Merging stderr into stdout lets the reader find the port line on either stream.
			pb.redirectErrorStream(true);
			process = pb.start();

			// one hook for every restart: it ends the process that runs then
			if (!shutdownHookAdded) {
				shutdownHookAdded = true;
				Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					if (process != null ) {
						try {
							Runtime.getRuntime().exec("taskkill /PID " + process.pid() + " /F");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}));
			}

			Future<String> future = executor.submit(new Callable<String>() {
				public String call() throws IOException {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
						String line;
						while ((line = reader.readLine()) != null) {
							// Lines are echoed to standard out. If the stream ends with no match,
							// null comes back, and parseInt then throws NumberFormatException,
							// which getPort reports as a port failure.
							System.out.println(line);
							Matcher matcher = PORT_PATTERN.matcher(line);
							if (matcher.find()) {
								return matcher.group(1);
							}
						}
						return null;
					}
				}
			});

			try {
				// With getPort's arguments this waits 5 seconds and throws TimeoutException if no
				// matching line arrives.
				String portStr = future.get(timeout, unit);
				return Integer.parseInt(portStr);
			} catch (Exception e) {
				// Cancelling interrupts the reader thread before the error is passed on.
				future.cancel(true);
				throw e;
			}
		} finally {
			executor.shutdownNow();
		}
	}
}
