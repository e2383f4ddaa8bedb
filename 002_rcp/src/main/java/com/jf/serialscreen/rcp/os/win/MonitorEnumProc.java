/*
 * Callback type for EnumDisplayMonitors, called once per monitor with its handle, device context,
 * bounds and the caller's LPARAM; returning false stops the enumeration.
 */
package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.platform.win32.WinDef.HDC;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.RECT;
import com.sun.jna.platform.win32.WinUser.HMONITOR;
import com.sun.jna.win32.StdCallLibrary.StdCallCallback;

/**
 * MONITORENUMPROC returning a Java boolean
 */
public interface MonitorEnumProc extends StdCallCallback {

    boolean callback(HMONITOR hMonitor, HDC hdcMonitor, RECT lprcMonitor, LPARAM dwData);
}
