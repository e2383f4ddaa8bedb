/*
 * Loads the device catalog once, when the class initializes, and serves it from memory. getDevices
 * hands out the shared array, and getDeviceByName scans it by name.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * 设备目录（classpath:device/devices.json），每项含 deviceName、deviceCode、deviceType（Keypad/Screen/CTL）
 */
public class DeviceUtil {

    private static final JSONArray devices = load();

    private static JSONArray load() {
        // An IOException while reading becomes UncheckedIOException, which makes class
        // initialization fail.
        try (InputStream in = DeviceUtil.class.getClassLoader().getResourceAsStream("device/devices.json")) {
            return JSONArray.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Object getDevices() {
        return devices;
    }

    /**
     * @return 设备信息，未知设备为 null
     */
    public static JSONObject getDeviceByName(String name) {
        // A linear scan with exact, case-sensitive matching. If names repeat, the first entry with
        // that name wins.
        for (int i = 0; i < devices.size(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.getString("deviceName").equals(name)) {
                return device;
            }
        }
        return null;
    }
}
