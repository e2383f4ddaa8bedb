package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef.HDC;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.platform.win32.WinDef.LPARAM;
import com.sun.jna.platform.win32.WinDef.RECT;
import com.sun.jna.platform.win32.WinUser.HMONITOR;
import com.sun.jna.win32.W32APIOptions;

/**
 * user32.dll: JNA's User32 plus the display and window functions with the signatures used here
 */
public interface User32Extended extends User32 {

    User32Extended INSTANCE = Native.load("user32", User32Extended.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * @return 1 when the window is maximized
     */
    int IsZoomed(HWND hWnd);

    boolean EnumDisplayDevicesW(String lpDevice, int iDevNum, DISPLAY_DEVICE lpDisplayDevice, int dwFlags);

    boolean GetMonitorInfoW(HMONITOR hMonitor, MONITOR_INFO lpmi);

    boolean EnumDisplayMonitors(HDC hdc, RECT lprcClip, MonitorEnumProc lpfnEnum, LPARAM dwData);
}
