/*
 * Holds one log entry with its level, tag and message, stamped with the current time when
 * constructed.
 */
package com.jf.serialscreen.service.debug;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.logging.LogLevel;

@Setter
@Getter
public class LogInfo {

    private LogLevel level;

    private String tag;

    private String message;

    private Date timestamp;

    public LogInfo(LogLevel level, String tag, String message) {
        this.level = level;
        this.tag = tag;
        this.message = message;
        this.timestamp = new Date();
    }
}
