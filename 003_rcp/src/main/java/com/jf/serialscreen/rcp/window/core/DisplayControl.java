/*
 * Canvas base for title-bar controls that forwards mouse events to overridable hooks, all empty
 * here. While windowTitleBar.programBlocked is set, the hooks are skipped and only a left-button
 * press or double-click reaches windowTitleBar.defaultSelection.
 */
package com.jf.serialscreen.rcp.window.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class DisplayControl extends Canvas {
    
    protected WindowTitleBar windowTitleBar;
    
    /**
     * One listener serves all registered events; the blocked check runs before dispatch, so
     * subclasses see no mouse events while blocked.
     */
    Listener listener = event -> {
        if (windowTitleBar.programBlocked) {
            if (event.button == 1 && (SWT.MouseDown == event.type || SWT.MouseDoubleClick == event.type)) {
                windowTitleBar.defaultSelection(event);
            }
            return;
        }
        switch (event.type) {
        case SWT.MouseDown:
            mouseDown(event);
            break;
        case SWT.MouseUp:
            mouseUp(event);
            break;
        case SWT.MouseMove:
            mouseMove(event);
            break;
        case SWT.MouseExit:
            mouseExit(event);
            break;
        case SWT.MouseDoubleClick:
            mouseDoubleClick(event);
            break;
        case SWT.MouseHover:
            mouseHover(event);
            break;
        }
    };

    public DisplayControl(WindowTitleBar windowTitleBar) {
        // Double-buffered to avoid flicker on redraw and created without focus; it registers for
        // up, down, move, exit and double-click.
        super(windowTitleBar, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
        this.windowTitleBar = windowTitleBar;
        addListener(SWT.MouseUp, listener);
        addListener(SWT.MouseDown, listener);
        addListener(SWT.MouseMove, listener);
        addListener(SWT.MouseExit, listener);
        addListener(SWT.MouseDoubleClick, listener);
    }
    
    public void mouseUp(Event event) {
    }
    
    public void mouseDown(Event event) {
    }
    
    public void mouseMove(Event event) {
    }

    public void mouseExit(Event event) {
    }

    public void mouseHover(Event event) {
    }
    
    public void mouseDoubleClick(Event event) {
    }
    
}
