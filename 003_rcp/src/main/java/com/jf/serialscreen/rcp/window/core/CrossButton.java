/*
 * Round title-bar button that fills a circle and draws a plus-shaped polygon over it, with colours
 * chosen by a three-state status (normal, hover, active). The mouse hooks inherited from
 * DisplayControl move status between states, using the region for hit tests, and redraw on each
 * change. A left press followed by a release inside the region sends SWT.Selection to this
 * control's listeners and starts a timer that keeps hover until the cursor leaves; moving outside
 * while pressed resets to normal, which cancels the click.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.window.util.WindowUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class CrossButton extends DisplayControl {

    private Color normalColor = ColorService.getInstance().getColor("TABS_BUTTON_UNSELECTED_BG_COLOR");
    private Color hotColor = ColorService.getInstance().getColor("TABS_BUTTON_HOVER_BG_COLOR");
    private Color activeColor = ColorService.getInstance().getColor("TABS_BUTTON_SELECTED_BG_COLOR");
    private int line = 1;
    private int margin;
    private int crossSize;
    /**
     * Polygon points, x and y alternating, for a plus sign one line wide, centred in the crossSize
     * square.
     */
    private int[] image;
    private int status = 0; // 0: normal; 1:hover; 2:active
    private Listener listener;
    /**
     * Shape of the control and hit-test area for the mouse hooks; disposed together with the
     * control.
     */
    private Region region;

    CrossButton(MainTitleBar windowTitleBar, int iconSize, int crossSize) {
        super(windowTitleBar);
        this.crossSize = crossSize;
        // margin is the space around the icon inside the square; half of it goes on each side.
        this.margin = crossSize - iconSize;
        addListener();
        setRegion(region = WindowUtil.createRoundedRectangle(0, 0, crossSize, crossSize, crossSize / 2 - 2));
        final int xOffset = 0;
        final int yOffset = 0;
        final int sideMargin = margin / 2;
        // Example: crossSize 20 and iconSize 10 give sideMargin 5, middle 5 + 9/2 = 9 and
        // middleOffset 10, so the arms span 5 to 15 and are 1 px thick between 9 and 10.
        final int middle = sideMargin + (iconSize - line) / 2;
        final int middleOffset = middle + line;
        image = new int[] {
                // top part
                middle + xOffset, sideMargin + yOffset,
                middleOffset + xOffset, sideMargin + yOffset,
                middleOffset + xOffset, middle + yOffset,
                iconSize + sideMargin + xOffset, middle + yOffset,
                iconSize + sideMargin + xOffset, middleOffset + yOffset,
                middleOffset + xOffset, middleOffset + yOffset,
                // bottom part
                middleOffset + xOffset, iconSize + sideMargin + yOffset,
                middle + xOffset, iconSize + sideMargin + yOffset,
                middle + xOffset, middleOffset + yOffset,
                sideMargin + xOffset, middleOffset + yOffset,
                sideMargin + xOffset, middle + yOffset,
                middle + xOffset, middle + yOffset};
    }
    
    private void addListener() {
        listener = event -> {
            switch (event.type) {
            case SWT.Paint:
                onPaint(event.gc);
                break;
            case SWT.FocusIn:
            case SWT.FocusOut:
                redraw();
                break;
            case SWT.Dispose:
                region.dispose();
                break;
            default:
                break;
            }
        };
        int[] events = new int[] {
            SWT.Paint,
            SWT.FocusIn,
            SWT.FocusOut,
            SWT.Dispose
        };
        for (int i = 0; i < events.length; i++) {
            addListener(events[i], listener);
        }
    }
    
    private void onPaint(GC gc) {
        gc.setAntialias(SWT.ON);
        gc.setBackground(tfBackground());
        // 计算圆的大小，宽高的最小值
        Rectangle rect = getClientArea();
        // The circle uses the smaller client dimension, drawn from the top-left, so a non-square
        // area leaves space on one side.
        int width = Math.min(rect.width, rect.height);
        int xOffset = 0;
        int yOffset = 0;
        gc.fillOval(xOffset, yOffset, width, width);
        
        // 设置图标颜色并绘制十字图标
        switch (status) {
        case 0:
            gc.setBackground(ColorService.getInstance().getColor("TABS_BUTTON_UNSELECTED_ICON_COLOR"));
            break;
        case 1:
            gc.setBackground(ColorService.getInstance().getColor("TABS_BUTTON_HOVER_ICON_COLOR"));
            break;
        case 2:
            gc.setBackground(ColorService.getInstance().getColor("TABS_BUTTON_SELECTED_ICON_COLOR"));
            break;
        // Unknown status values fall back to the normal icon colour, matching tfBackground.
        default:
            gc.setBackground(ColorService.getInstance().getColor("TABS_BUTTON_UNSELECTED_ICON_COLOR"));
        }
        gc.fillPolygon(image);
    }

    private Color tfBackground() {
        switch (status) {
        case 0:
            return normalColor;
        case 1:
            return hotColor;
        case 2:
            return activeColor;
        }
        return normalColor;
    }

    @Override
    public void mouseHover(Event event) {
        if (status != 2 && status != 1) {
            status = 1;
            redraw();
        }
    }
    
    @Override
    public void mouseExit(Event event) {
        if (status != 0) {
            status = 0;
            redraw();
        }
    }
    
    @Override
    public void mouseMove(Event event) {
        // Leaving the region always resets to normal, even from active, so a press dragged out and
        // released no longer fires.
        if (!region.contains(event.x, event.y)) {
            if (status == 0) {
                return;
            }
            status = 0;
            redraw();
        } else if (status != 2) {
            if (status == 1 || status == 2) {
                return;
            }
            status = 1;
            redraw();
        }
    }
    
    @Override
    public void mouseDown(Event event) {
        // Only the left button arms the button.
        if (event.button == 1 && status != 2) {
            status = 2;
            redraw();
        }
    }
    
    /**
     * Sends SWT.Selection synchronously to this control's own listeners unless it is disposed.
     */
    private void scheduleNotifySelection() {
        if (this != null && !isDisposed()) {
            Event e = new Event();
            e.widget = this;
            e.type = SWT.Selection;
            notifyListeners(SWT.Selection, e);
        }
    }
    
    @Override
    public void mouseUp(Event event) {
        // Ignores other buttons and releases after the press was cancelled by leaving the region.
        if (event.button != 1 || status == 0) {
            return;
        }
        status = region.contains(event.x, event.y) ? 1 : 0;
        redraw();
        if (status == 1) {
            Display display = getDisplay();
            // After 100 ms the timer checks the cursor and re-arms every 500 ms while it stays
            // inside, then drops to normal; it stops once the control is disposed.
            display.timerExec(100, new Runnable() {
                @Override
                public void run() {
                    if (isDisposed()) {
                        return;
                    }
                    Point cursorLocation = display.getCursorLocation();
                    Point control = toControl(cursorLocation);
                    int fstatus = region.contains(control.x, control.y) ? 1 : 0;
                    if (fstatus != 0) {
                        display.timerExec(500, this);
                    } else {
                        status = fstatus;
                        redraw();
                    }
                }
            });
            // Selection is sent right away, not from the timer.
            scheduleNotifySelection();
        }
    }

    @Override
    public void setBackground(Color color) {
        normalColor = color;
    }
    
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        // Explicit hints come back unchanged and SWT.DEFAULT becomes crossSize, e.g. (DEFAULT, 30)
        // gives (crossSize, 30).
        Point point = new Point(wHint, hHint);
        if (SWT.DEFAULT == wHint) {
            point.x = crossSize;
        }
        if (SWT.DEFAULT == hHint) {
            point.y = crossSize;
        }
        return point;
    }

    @Override
    public boolean isFocusControl() {
        // Reports hover as focus: true only while status is 1, whatever the real keyboard focus.
        if (status == 1) {
            return true;
        }
        return false;
    }

}
