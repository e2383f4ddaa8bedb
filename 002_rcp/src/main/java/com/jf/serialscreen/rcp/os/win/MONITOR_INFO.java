/*
 * JNA mapping of MONITORINFOEXW for GetMonitorInfoW; the constructor sets cbSize to the full size,
 * including the 32-char device name, so the extended form is filled.
 */
package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef.RECT;

/**
 * MONITORINFOEXW
 */
@Structure.FieldOrder({"cbSize", "rcMonitor", "rcWork", "dwFlags", "szDevice"})
public class MONITOR_INFO extends Structure {

    public int cbSize;
    public RECT rcMonitor;
    public RECT rcWork;
    public int dwFlags;
    public char[] szDevice = new char[32];

    public MONITOR_INFO() {
        cbSize = size();
    }
}
