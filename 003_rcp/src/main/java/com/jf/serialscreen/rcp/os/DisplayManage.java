/*
 * Base class for OS-specific display managers. It keeps a listener deque for subclasses and builds
 * primary-monitor lookup on top of the subclass's getDisplayInfos. getPrimary() returns the first
 * entry flagged primary, or null when none is flagged or listing fails. getPrimary(Shell) falls
 * back to SWT and AWT instead of returning null, but the fallback fills in only scale and work
 * size.
 */
package com.jf.serialscreen.rcp.os;

import java.awt.DisplayMode;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public abstract class DisplayManage implements IDisplayManage {
	/**
	 * A concurrent deque lets listeners be added or removed while another thread iterates;
	 * duplicates are kept, and remove drops only the first occurrence.
	 */
	protected final ConcurrentLinkedDeque<DisplayChangeListener> listeners = new ConcurrentLinkedDeque<>();

	public void addListener(DisplayChangeListener listener) {
		listeners.add(listener);
	}

	public void removeListener(DisplayChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public DisplayInfo getPrimary() {
		try {
			List<DisplayInfo> infos = this.getDisplayInfos();

			if (Platform.inDevelopmentMode()) {
				// In development mode, prints every entry through DisplayInfo.toString.
				infos.forEach(System.out::println);
			}

			for (DisplayInfo displayInfo : infos) {
				if (displayInfo.isPrimary) {
					return displayInfo;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取不到主屏信息时，采用SWT/AWT获取显示信息作为兜底方案。
	 */
	@Override
	public DisplayInfo getPrimary(Shell shell) {
		DisplayInfo displayInfo = getPrimary();
		if (!Objects.isNull(displayInfo)) {
			return displayInfo;
		}

		DisplayInfo javaDisplayInfo = new DisplayInfo();
		Monitor primaryMonitor = shell.getDisplay().getPrimaryMonitor();
		int zoom = primaryMonitor.getZoom();
		// 不进行缩放
		if (zoom == 100) {
			// At 100% SWT zoom, the AWT device at the primary monitor's SWT index supplies the
			// values.
			int screennum = Arrays.asList(shell.getDisplay().getMonitors()).indexOf(primaryMonitor);

			// 获取显示模式
			GraphicsDevice[] GES = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
			GraphicsDevice gd = GES[screennum];
			DisplayMode displayMode = gd.getDisplayMode();

			int displayModeWidth = displayMode.getWidth();
			int displayModeHeight = displayMode.getHeight();

			// 获取屏幕的宽度和高度
			GraphicsConfiguration gc = gd.getDefaultConfiguration();
			Rectangle screenRect = gc.getBounds();

			// 计算缩放因子
			float scaleFactor = Math.min((float) displayModeWidth / screenRect.width, (float) displayModeHeight / screenRect.height);
			BigDecimal bd = BigDecimal.valueOf(scaleFactor);
			bd = bd.setScale(2, RoundingMode.HALF_UP);
			scaleFactor = bd.floatValue();

			Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);

			javaDisplayInfo.scale = scaleFactor;
			// Insets are in scaled units, so each one is multiplied by the factor and truncated
			// before subtracting. For example, a 40-unit bottom inset at 1.5 removes 60 rows from
			// 1800, leaving 1740.
			javaDisplayInfo.workWidth = displayModeWidth - (int) (screenInsets.left * scaleFactor) - (int) (screenInsets.right * scaleFactor);
			javaDisplayInfo.workHeight = displayModeHeight - (int) (screenInsets.top * scaleFactor) - (int) (screenInsets.bottom * scaleFactor);

		} else {
			org.eclipse.swt.graphics.Rectangle clientArea = primaryMonitor.getClientArea();
			// Zoom is a percentage, so 150 gives 1.5; the work size comes straight from the client
			// area.
			javaDisplayInfo.scale = zoom / 100f;
			javaDisplayInfo.workWidth = clientArea.width;
			javaDisplayInfo.workHeight = clientArea.height;
		}

		return javaDisplayInfo;
	}
}
