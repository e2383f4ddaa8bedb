package com.jf.serialscreen.rcp.browser;

import com.jf.serialscreen.rcp.constant.CallJavaCallBack;
import com.jf.serialscreen.rcp.window.core.MainPanel;
import com.jf.serialscreen.rcp.window.core.MainTitleBar;
import com.jf.serialscreen.rcp.window.vo.ProjectRecords;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Listener;

public class JFBrowserFactory {
    static final Log log = LogFactory.getLog(JFBrowserFactory.class);

    public static JFBrowser create(MainTitleBar windowTitleBar, MainPanel parent, String url) {
        return create(windowTitleBar, parent, url, null, null, null);
    }

    public static JFBrowser create(MainTitleBar windowTitleBar, MainPanel parent, String url, ProjectRecords projectRecords,
                                   Listener listener, CallJavaCallBack callJavaCallBack) {

        return new JFBrowserFactoryClosure(parent, url, windowTitleBar, projectRecords, listener, url, callJavaCallBack);
    }
}
