/*
 * Binds shcore through JNA for per-monitor DPI: GetDpiForMonitor writes one monitor's horizontal
 * and vertical DPI into the two IntByReference arguments and returns an HRESULT.
 */
package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinUser.HMONITOR;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * shcore.dll
 */
public interface ShCoreExtended extends StdCallLibrary {

    ShCoreExtended INSTANCE = Native.load("shcore", ShCoreExtended.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * @return HRESULT, 0 on success
     */
    int GetDpiForMonitor(HMONITOR hmonitor, int dpiType, IntByReference dpiX, IntByReference dpiY);
}
