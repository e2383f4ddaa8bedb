/*
 * Gives a one-way on/off switch that guards callbacks into the browser page. Construction posts a
 * task to the SWT display thread. That task records the control's hash code for logging and ties
 * the channel's life to the control's disposal. After dispose, execute silently drops every
 * runnable.
 */
package com.jf.serialscreen.rcp.browser.handler;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class JSActiveEventChannel {
    private static final Log log = LogFactory.getLog(JSActiveEventChannel.class);

    /**
     * Stays 0 until the posted display task runs, so an early dispose logs 0.
     */
    private int hashCode;

    /**
     * Starts true and only ever moves to false.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);

    public JSActiveEventChannel(Display display, Control control) {
        if (control != null) {
            display.asyncExec(() -> {
                if (control != null && !control.isDisposed()) {
                    hashCode = control.hashCode();
                    // Disposing the widget deactivates the channel, even if the browser never
                    // closes.
                    control.addDisposeListener(e -> dispose());
                }
            });
        }
    }


    public void dispose() {
        // compareAndSet lets only the first caller log, so dispose from several threads or
        // listeners is idempotent.
        if (active.compareAndSet(true, false)) {
            log.info(String.format("JSEventChannel disposed %d successfully.", hashCode));
        }
    }

    public void execute(Runnable runnable) {
        // Runs the runnable on the caller's thread, not the display thread.
        if (!active.get()) {
            return;
        }
        try {
            runnable.run();
        } catch (Throwable t) {
            // Any Throwable is logged and swallowed, so a failing callback never reaches the
            // caller.
            log.warn("Execute ", t);
        }
    }
}
