/*
 * Holds one input value with a numeric type, 1 by default. unescape decodes JSON escapes such as
 * backslash-n only in non-null values of type 1.
 */
package com.jf.serialscreen.service.debug;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.text.StringEscapeUtils;

@Setter
@Getter
public class Parameter {

    private String value = null;

    private int type = 1;

    public Parameter() {
    }

    public Parameter(int type, String value) {
        this.value = value;
        this.type = type;
    }

    public void unescape() {
        if (value != null && type == 1) {
            value = StringEscapeUtils.unescapeJson(value);
        }
    }

}
