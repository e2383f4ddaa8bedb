/*
 * Lists top-level desktop windows through JNA as OSDesktopWindow records, kept in the order
 * WindowUtils.getAllWindows returns them. Windows without a handle are always dropped. With filter
 * set, windows without a non-blank title are also dropped, as are invisible, cloaked, tool-style
 * and zero-sized ones and those of class Progman or WorkerW.
 */
package com.jf.serialscreen.rcp.window.jna;

import com.jf.serialscreen.rcp.os.win.Dwmapi;
import com.jf.serialscreen.rcp.os.win.User32Extended;
import com.jf.serialscreen.rcp.window.vo.OSDesktopWindow;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.DesktopWindow;
import com.sun.jna.platform.WindowUtils;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinUser;
import com.sun.jna.ptr.IntByReference;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class JNAWindowUtil {
	// 工具窗口的样式标志
	private static final int WS_EX_TOOLWINDOW = 0x80;

	public static List<OSDesktopWindow> queryDesktopWindows(boolean filter) {
		List<OSDesktopWindow> windows = new ArrayList<OSDesktopWindow>();
		// Increases only for kept windows, so order is the position among returned windows, not in
		// the raw enumeration.
		int zIndex =0;
		for (DesktopWindow window : WindowUtils.getAllWindows(true)) {
			// 获取窗口句柄
			WinDef.HWND hwnd = window.getHWND();
			if(hwnd == null) {
				continue;
			}
			// 获取窗口标题和程序路径
			String title = window.getTitle();
			String command = window.getFilePath();
			if (filter) {
				if(!(title != null && !title.trim().isEmpty())) {
					continue;
				}
				if(!User32Extended.INSTANCE.IsWindowVisible(hwnd)) {
					continue;
				}
				if (isWindowCloaked(hwnd)) {
					continue;
				}
				// 判断是否为工具窗口，若是，则跳过
				int exStyle = User32Extended.INSTANCE.GetWindowLong(hwnd, WinUser.GWL_EXSTYLE);
				if ((exStyle & WS_EX_TOOLWINDOW) != 0) {
					continue;
				}
				// 判断是否为桌面窗口
				char[] className = new char[512];
				User32Extended.INSTANCE.GetClassName(hwnd, className, 512);
				// Native.toString stops at the first NUL, trimming the 512-char buffer down to the
				// actual class name.
				String classNameStr = Native.toString(className);
				if ("Progman".equals(classNameStr) || "WorkerW".equals(classNameStr)) {
					// 若是，则跳过
					continue;
				}
			}
			// 获取窗口句柄ID
			long windowId = Pointer.nativeValue(hwnd.getPointer());
			// 获取窗口位置和大小
			Rectangle locAndSize = window.getLocAndSize();
			if (filter && (locAndSize.width == 0 || locAndSize.height == 0)) {
				// 若窗口宽/高为0，则跳过
				continue;
			}
			org.eclipse.swt.graphics.Rectangle swtLocAndSize = new org.eclipse.swt.graphics.Rectangle(locAndSize.x,
					locAndSize.y, locAndSize.width, locAndSize.height);
			// 获取窗口所属应用程序进程ID
			IntByReference processReference = new IntByReference();
			User32Extended.INSTANCE.GetWindowThreadProcessId(hwnd, processReference);
			int processId = processReference.getValue();
			int order = zIndex++;
			// Always true when filtering; without the filter, hidden windows are kept and reported
			// as not visible.
			boolean visible = User32Extended.INSTANCE.IsWindowVisible(hwnd);

			// 存储窗口信息
			windows.add(new OSDesktopWindow(windowId, title, command, swtLocAndSize, processId,order,visible));
		}
		return windows;
	}

	private static boolean isWindowCloaked(WinDef.HWND hwnd) {
		IntByReference cloakedRef = new IntByReference();
		int result = Dwmapi.INSTANCE.DwmGetWindowAttribute(hwnd, 14, cloakedRef, 4);
		// A failed call (non-zero result) is treated as not cloaked.
		if (result == 0 && cloakedRef.getValue() != 0) {
			return true;
		} else {
			return false;
		}
	}
}
