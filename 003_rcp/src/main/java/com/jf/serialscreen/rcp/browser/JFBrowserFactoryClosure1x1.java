package com.jf.serialscreen.rcp.browser;

import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.vo.FindNatCrossInfoCallback;
import com.jf.serialscreen.rcp.vo.NatCrossInfo;

import java.util.Map;

/**
 * Forwards each found device, and the end of the search, to the page's "SetIP" handler.
 */
class JFBrowserFactoryClosure1x1 implements FindNatCrossInfoCallback {
    final JFBrowserFactoryClosure browser;

    JFBrowserFactoryClosure1x1(JFBrowserFactoryClosure browser) {
        this.browser = browser;
    }

    public void find(NatCrossInfo natCrossInfo) {
        this.browser.callJS("SetIP", OperateStatus.success(natCrossInfo));
    }

    public void close() {
        this.browser.callJS("SetIP", OperateStatus.success(Map.of("end", true)));
    }
}
