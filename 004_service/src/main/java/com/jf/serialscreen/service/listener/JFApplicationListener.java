/*
 * Records the port the embedded web server actually bound once Spring publishes
 * WebServerInitializedEvent, so other code can read it through the static getPort.
 */
package com.jf.serialscreen.service.listener;

import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * 记录内嵌服务器实际监听的端口
 */
@Component
public class JFApplicationListener implements ApplicationListener<WebServerInitializedEvent> {

    /**
     * Static and volatile, so a read on any thread sees the value written by the event thread. It
     * stays 0 until the event arrives.
     */
    private static volatile int port;

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        port = event.getWebServer().getPort();
    }

    public static int getPort() {
        return port;
    }
}
