/*
 * Holds one named setting value, with Lombok generating its getters and setters.
 */
package com.jf.serialscreen.service.debug;

import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * Setting infomation
 * </p>
 */
@Setter
@Getter
public class SettingInfo {

    private String name;
    private String value;

}
