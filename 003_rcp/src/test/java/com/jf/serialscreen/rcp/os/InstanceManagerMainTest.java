/*
 * Integration test that runs InstanceManager as two separate JVMs sharing one temporary user.home.
 * It checks that the second start finds the running first one, prints that it retrieved the old
 * window handle and exits with code 0, while the first keeps running.
 */
package com.jf.serialscreen.rcp.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceManagerMainTest {

    @Test
    void aSecondInstanceFindsTheFirstAndEnds(@TempDir Path home) throws Exception {
        Path firstLog = home.resolve("first.log");
        Process first = start(home).redirectOutput(firstLog.toFile()).start();
        try {
            // Polls the first process's log up to 100 times at 200 ms, about 20 seconds, and goes
            // on even if the marker never appears.
            for (int i = 0; i < 100 && !Files.readString(firstLog).contains("UI loop started"); i++) {
                Thread.sleep(200);
            }
            Process second = start(home).start();
            assertTrue(second.waitFor(30, TimeUnit.SECONDS));
            String out = new String(second.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals(0, second.exitValue(), out);
            assertTrue(out.contains("Successfully retrieved old window handle"), out);
            assertTrue(first.isAlive());
        } finally {
            first.destroyForcibly();
        }
    }

    private static ProcessBuilder start(Path home) {
        // Merged stderr lets the assertion messages show all the output.
        return new ProcessBuilder("java", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), InstanceManager.class.getName())
                .redirectErrorStream(true);
    }
}
