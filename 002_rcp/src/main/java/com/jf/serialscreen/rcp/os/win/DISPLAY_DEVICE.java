/*
 * JNA mapping of the wide-character DISPLAY_DEVICEW structure; the constructor presets cb to the
 * structure's own size, as Windows expects before filling it, and getDeviceName cuts the fixed
 * buffer at its terminating NUL.
 */
package com.jf.serialscreen.rcp.os.win;

import com.sun.jna.Native;
import com.sun.jna.Structure;

/**
 * DISPLAY_DEVICEW
 */
@Structure.FieldOrder({"cb", "DeviceName", "DeviceString", "StateFlags", "DeviceID", "DeviceKey"})
public class DISPLAY_DEVICE extends Structure {

    public int cb;
    public char[] DeviceName = new char[32];
    public char[] DeviceString = new char[128];
    public int StateFlags;
    public char[] DeviceID = new char[128];
    public char[] DeviceKey = new char[128];

    public DISPLAY_DEVICE() {
        cb = size();
    }

    public String getDeviceName() {
        return Native.toString(DeviceName);
    }
}
