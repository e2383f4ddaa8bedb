/*
 * Holds the folder names, file names and extensions used to locate project files, all as relative
 * names.
 */
package com.jf.serialscreen.service.constant;

import java.io.File;

public class FilePath {
    public static final String CONFIG = "config";

    public static final String MODULE = "module";

    public static final String UI = "ui";

    public static final String IMAGES = "images";

    public static final String UIBASE = "uibase";

    public static final String SerialScreen = "serialscreen";

    public static final String INTERFACE_INFO = "userInterface.us";

    public static final String FLOW_CONFIG_INFO = "flowConfig.fc";

    public static final String PANEL_INFO = "keypad.ke";

    public static final String INTERFACE_INFO_PATH = UI + File.separator + INTERFACE_INFO;

    public static final String FLOW_CONFIG_INFO_PATH = CONFIG + File.separator + FLOW_CONFIG_INFO;

    public static final String PANEL_INFO_PATH = CONFIG + File.separator + PANEL_INFO;

    public static final String EA = ".ea";

    public static final String EAP = ".eap";

    public static final String EDR = ".edr";

    public static final String EIR = ".eir";
}
