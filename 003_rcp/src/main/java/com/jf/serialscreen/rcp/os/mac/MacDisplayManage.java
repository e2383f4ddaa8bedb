/*
 * Display and process handling on AWT and ProcessHandle. getDisplayInfos turns each AWT screen
 * into a DisplayInfo; the change listener is a daemon thread that polls that list every two
 * seconds and notifies the inherited listeners when it differs. preventDuplicateInstance exits on
 * a matching command line, and killJcefHelpersProcess kills every descendant process.
 */
package com.jf.serialscreen.rcp.os.mac;

import com.jf.serialscreen.rcp.os.DisplayChangeListener;
import com.jf.serialscreen.rcp.os.DisplayInfo;
import com.jf.serialscreen.rcp.os.DisplayManage;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 用 AWT 和 ProcessHandle 实现的显示管理，用于 macOS 和 Linux
 */
public class MacDisplayManage extends DisplayManage {

	private static final Log log = LogFactory.getLog(MacDisplayManage.class);

	private static final long POLL_MILLIS = 2000;

	/**
	 * The running poller, or null; start and stop are synchronized on this instance and replace
	 * it.
	 */
	private volatile Thread monitor;

	/**
	 * 定时比较显示器信息，变化时通知监听器
	 */
	@Override
	public synchronized void startDisplayChangeListener() {
		// Calling start while a poller is recorded does nothing, so a second thread is not
		// started.
		if (monitor != null) {
			return;
		}
		monitor = new Thread(() -> {
			// Baseline taken on the poller thread, so only a change after the thread starts is
			// reported.
			List<DisplayInfo> last = getDisplayInfos();
			while (!Thread.currentThread().isInterrupted()) {
				try {
					Thread.sleep(POLL_MILLIS);
				} catch (InterruptedException e) {
					return;
				}
				List<DisplayInfo> current = getDisplayInfos();
				if (!current.equals(last)) {
					DisplayInfo primary = current.stream().filter(d -> d.isPrimary).findFirst().orElse(null);
					// Scale counts as changed when a new primary exists and no old primary had its
					// scale, e.g. 1.0 to 2.0; otherwise the resolution branch runs.
					boolean scaleChanged = primary != null && last.stream().noneMatch(d -> d.isPrimary && d.scale == primary.scale);
					for (DisplayChangeListener listener : listeners) {
						if (scaleChanged) {
							// Scale becomes DPI with 96 as 1.0: scale 1.5 gives 144 for both axes.
							listener.onDpiChanged((int) (96 * primary.scale), (int) (96 * primary.scale));
						} else {
							listener.onResolutionChanged(primary == null ? 0 : primary.width, primary == null ? 0 : primary.height);
						}
					}
					last = current;
				}
			}
		}, "display-monitor");
		monitor.setDaemon(true);
		monitor.start();
	}

	@Override
	public synchronized void stopDisplayChangeListener() {
		if (monitor != null) {
			monitor.interrupt();
			monitor = null;
		}
	}

	/**
	 * 同一程序（同一可执行文件和参数）已在运行时退出本进程
	 */
	@Override
	public void preventDuplicateInstance() {
		ProcessHandle current = ProcessHandle.current();
		Optional<String> commandLine = current.info().commandLine();
		// Without a readable command line there is nothing to compare, so this process keeps
		// running.
		if (commandLine.isEmpty()) {
			return;
		}
		// Other processes with an unreadable command line give an empty Optional, which never
		// equals the present one.
		boolean running = ProcessHandle.allProcesses()
				.anyMatch(p -> p.pid() != current.pid() && p.info().commandLine().equals(commandLine));
		if (running) {
			log.info("Another instance is running, exiting");
			System.exit(0);
		}
	}

	@Override
	public List<DisplayInfo> getDisplayInfos() {
		List<DisplayInfo> infos = new ArrayList<>();
		GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (GraphicsEnvironment.isHeadless()) {
			return infos;
		}
		GraphicsDevice primary = environment.getDefaultScreenDevice();
		GraphicsDevice[] devices = environment.getScreenDevices();
		for (int i = 0; i < devices.length; i++) {
			GraphicsDevice device = devices[i];
			GraphicsConfiguration configuration = device.getDefaultConfiguration();
			Rectangle bounds = configuration.getBounds();
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
			AffineTransform transform = configuration.getDefaultTransform();
			DisplayInfo info = new DisplayInfo();
			info.windowsScreenNumber = i;
			info.deviceId = device.getIDstring();
			info.deviceName = device.getIDstring();
			info.deviceString = device.getIDstring();
			info.x = bounds.x;
			info.y = bounds.y;
			info.width = bounds.width;
			info.height = bounds.height;
			// Work area is bounds shrunk by insets, e.g. 1440x900 with a 25-pixel top inset gives
			// workY 25 and workHeight 875.
			info.workX = bounds.x + insets.left;
			info.workY = bounds.y + insets.top;
			info.workWidth = bounds.width - insets.left - insets.right;
			info.workHeight = bounds.height - insets.top - insets.bottom;
			info.scale = (float) transform.getScaleX();
			info.isPrimary = device == primary;
			infos.add(info);
		}
		return infos;
	}

	/**
	 * 结束本进程的所有子孙进程（CEF 的辅助进程）
	 */
	@Override
	public void killJcefHelpersProcess() {
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
	}
}
