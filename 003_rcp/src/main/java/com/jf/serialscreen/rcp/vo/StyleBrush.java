/*
 * Pairs a sid with a string value, fixed in the constructor and exposed only through getters.
 */
package com.jf.serialscreen.rcp.vo;

public class StyleBrush {
    private String sid;
    private String value;
    
    public StyleBrush(String sid, String value) {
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
