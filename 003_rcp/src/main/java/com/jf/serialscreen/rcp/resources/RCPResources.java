/*
 * Holds the application's localized messages as public static String fields, which the Eclipse NLS
 * mechanism fills when the class loads.
 */
package com.jf.serialscreen.rcp.resources;

import org.eclipse.osgi.util.NLS;

public class RCPResources extends NLS {

    static {
        // Binds each field to the key of the same name in this package's messages properties,
        // picked for the current locale; a new message needs both a field here and a key there
        // with exactly the same spelling.
        NLS.initializeMessages(RCPResources.class.getPackage().getName() + ".messages", RCPResources.class);
    }

    /**
     * Private so that the class is used only through its static fields.
     */
    private RCPResources() {

    }

    public static String ProjectNotExist;

    public static String ProjectFull;

    public static String InvalidPackage;

    public static String PromptUpdatePackageNoVersion;

    public static String PackageVersionMismatch;

    public static String ZoomChanged;

    public static String ZoomChangedInfo;

    public static String RestartNow;

    public static String No;

    public static String SyntaxError;

    public static String Waring;

    public static String StartPermission;

    public static String IRLearningUnsupported;

    public static String DeviceConnectionFailed;

    public static String IrCommandRequestFailed;

    public static String ServiceStopped;

    public static String SingleInstance;

    public static String DebugModule;

    public static String PortAcqFail;

    // Menu resources
    public static String AppName;

    /**
     * Like the fields above, each of these is looked up by its exact name, so renaming a field
     * means renaming its key too.
     */
    public static String MainMenu;

    public static String New;

    public static String NewProject;

    public static String NewModule;

    public static String Open;

    public static String OpenRecent;

    public static String AiConfig;

    public static String DownloadProject;

    public static String ExportProject;

    public static String SaveAs;

    public static String Authorization;

    public static String IRLearning;

    public static String Drivers;

    public static String Templates;

    public static String System;

    public static String SystemHelp;

    public static String CheckUpdate;

    public static String OfflineUpgrade;

    public static String Lang;

    public static String Lang_ZH_CN;

    public static String Lang_ZH_TW;

    public static String Lang_EN;

    public static String Exit;

    public static String Restore;

    public static String About;
}
