/*
 * Defines the sink that a running script engine reports to: log entries, debug lines and a
 * shutdown request. logInfo and logError wrap the message in a timestamped LogInfo and hand it to
 * print, and createDefault builds an instance from three callbacks.
 */
package com.jf.serialscreen.service.debug;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.springframework.boot.logging.LogLevel;

public abstract class EngineController {

    protected EngineController() {
    }

    public void logInfo(String tag, String message) {
        print(new LogInfo(LogLevel.INFO, tag, message));
    }

    public void logError(String tag, String message) {
        print(new LogInfo(LogLevel.ERROR, tag, message));
    }

    public abstract void print(LogInfo info);

    public abstract void logDebugLine(int index, String value);

    public abstract void shutdown();

    /**
     * 创建一个 EngineController
     */
    public static EngineController createDefault(
            Consumer<LogInfo> consolePrinter,
            BiConsumer<Integer, String> debugPrinter,
            Runnable onShutdown) {

        return new EngineController() {
            @Override
            public void print(LogInfo info) {
                // Each callback given to createDefault may be null, in which case the matching
                // call does nothing.
                if (consolePrinter != null) consolePrinter.accept(info);
            }

            @Override
            public void logDebugLine(int index, String value) {
                if (debugPrinter != null) debugPrinter.accept(index, value);
            }

            @Override
            public void shutdown() {
                if (onShutdown != null) onShutdown.run();
            }
        };
    }
}
