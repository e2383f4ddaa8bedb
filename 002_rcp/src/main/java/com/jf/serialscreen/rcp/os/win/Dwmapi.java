/*
 * Binds dwmapi through JNA with the default Win32 options and exposes one window-attribute query,
 * which writes its value into an IntByReference and returns an HRESULT.
 */
package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinDef.HWND;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/**
 * dwmapi.dll
 */
public interface Dwmapi extends StdCallLibrary {

    Dwmapi INSTANCE = Native.load("dwmapi", Dwmapi.class, W32APIOptions.DEFAULT_OPTIONS);

    /**
     * @return HRESULT, 0 on success
     */
    int DwmGetWindowAttribute(HWND hwnd, int dwAttribute, IntByReference pvAttribute, int cbAttribute);
}
