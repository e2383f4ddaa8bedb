/*
 * Holds a sid and a string value, set only in the constructor and read through getters.
 */
package com.jf.serialscreen.rcp.vo;

public class CopyData {
    private String sid;
    private String value;
    
    public CopyData(String sid, String value) {
        this.sid = sid;
        this.value = value;
    }

    public String getSid() {
        return sid;
    }

    public String getValue() {
        return value;
    }
}
