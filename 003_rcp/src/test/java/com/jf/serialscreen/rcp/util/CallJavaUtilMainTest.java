/*
 * Runs CallJavaUtil.main in-process against a local DeviceStub and checks the console output of
 * the device search.
 */
package com.jf.serialscreen.rcp.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jf.serialscreen.stubs.DeviceStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CallJavaUtilMainTest {

    @Test
    void theConsoleSearchPrintsEachDeviceThatAnswers() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Limits the search to the loopback host, so only the local stub can answer; the property
        // is cleared in finally so later tests see no leftover value.
        System.setProperty(CallJavaUtil.SEARCH_HOSTS, "127.0.0.1");
        try (DeviceStub device = new DeviceStub(8090, 8091, 1024, "stand-in")) {
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            CallJavaUtil.main(new String[0]);
            // Waits up to 100 polls of 100 ms, about 10 seconds, for the closing line before
            // checking.
            for (int i = 0; i < 100 && !printed.toString(StandardCharsets.UTF_8).contains("Close."); i++) {
                Thread.sleep(100);
            }
        } finally {
            System.setOut(console);
            System.clearProperty(CallJavaUtil.SEARCH_HOSTS);
        }
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("\"label\":\"127.0.0.1(stand-in)\"") && out.endsWith("Close.\n"), out);
    }
}
