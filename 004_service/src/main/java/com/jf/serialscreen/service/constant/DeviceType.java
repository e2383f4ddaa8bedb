/*
 * Maps device type names to constants.
 */
package com.jf.serialscreen.service.constant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum DeviceType {
    KEYPAD("Keypad"),
    SCREEN("Screen"),
    CTL("CTL"),
    UNKNOWN("Unknown");

    private final String typeName;
    private static final Logger logger = LoggerFactory.getLogger(DeviceType.class);
    DeviceType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Matches the display name ignoring case, so "screen" gives SCREEN; any other text, including
     * null, logs a warning and yields UNKNOWN, while "unknown" matches UNKNOWN with no warning.
     */
    public static DeviceType fromString(String text) {
        for (DeviceType b : DeviceType.values()) {
            if (b.typeName.equalsIgnoreCase(text)) {
                return b;
            }
        }
        logger.warn("Unknown device type string: {}", text);
        return UNKNOWN;
    }
}
