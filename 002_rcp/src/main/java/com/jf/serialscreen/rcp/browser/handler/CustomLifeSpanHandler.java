/*
 * Deactivates the JS event channel when the browser is about to close; a repeat call does nothing,
 * because the channel's dispose only acts once.
 */
package com.jf.serialscreen.rcp.browser.handler;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefLifeSpanHandlerAdapter;

public class CustomLifeSpanHandler extends CefLifeSpanHandlerAdapter {
    private final JSActiveEventChannel eventChannel;

    public CustomLifeSpanHandler(JSActiveEventChannel eventChannel) {
        this.eventChannel = eventChannel;
    }

    @Override
    public void onBeforeClose(CefBrowser browser) {
        // A null channel is allowed, and closing then does nothing.
        if (eventChannel != null) {
            //销毁js事件通道
            eventChannel.dispose();
        }
    }
}
