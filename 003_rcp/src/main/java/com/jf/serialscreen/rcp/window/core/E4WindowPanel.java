/*
 * Abstract window part whose postConstruct, called after injection with the parent Composite,
 * builds the main window: a MainTitleBar stacked over a MainPanel, with title-bar selections
 * switching the panel to the PanelComposite carried by the selected item. The window starts out
 * filling the primary monitor, while a centred restore rectangle is kept in the title bar's
 * controlPoint. Subclasses supply the home page, and getAdapter hands out the title bar and panel.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

public abstract class E4WindowPanel implements IAdaptable {

    private Color contentBorder = ColorService.getInstance().getColor("CONTENT_BORDER_COLOR");
    private MainTitleBar windowTitleBar;
    private MainPanel mainPanel;

    @Inject
    public E4WindowPanel() {
    }

    @PostConstruct
    public void postConstruct(Composite parent) throws IOException {
        Shell mainShell = parent.getShell();
        // Stored under the key E4WindowPanel so other code holding the shell can reach this panel.
        mainShell.setData(E4WindowPanel.class.getSimpleName(), this);
        
        // 设置背景色
        parent.setBackground(contentBorder);
        parent.setBackgroundMode(SWT.INHERIT_DEFAULT);
        // The 1 px bottom extended margin leaves a strip of the contentBorder background visible.
        parent.setLayout(GridLayoutFactory.swtDefaults()
                .numColumns(1).equalWidth(false)
                .spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 1).create());

        // 创建标题栏并进行初始化
        windowTitleBar = new MainTitleBar(mainShell, parent, SWT.CLOSE | SWT.MIN | SWT.MAX);
        windowTitleBar.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).create());
        mainPanel = new MainPanel(parent);
        mainPanel.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
        mainPanel.setHomePage(createHomePage(mainPanel));
        windowTitleBar.addListener(SWT.Selection, (Event e) -> {
            // The selected item's data must be a PanelComposite, or the cast throws.
            mainPanel.select((PanelComposite) e.item.getData());
        });

        // 获取系统最大屏幕大小，作为应用最大化时候的屏幕大小
        Rectangle displayBounds = mainShell.getDisplay().getPrimaryMonitor().getClientArea();
        // Restore images, because the shell is about to fill the screen.
        windowTitleBar.maxBarButton.setImages(ImageConstant.getRestoreimages());
        Point size = mainShell.getSize();
        // Centres the current size: on a 1920x1040 area at 0,0 a 1200x800 shell gives 360,120; a
        // larger shell is clamped, giving the area's origin.
        windowTitleBar.controlPoint.x = displayBounds.x + (displayBounds.width - Math.min(size.x, displayBounds.width)) / 2;
        windowTitleBar.controlPoint.y = displayBounds.y + (displayBounds.height - Math.min(size.y, displayBounds.height)) / 2;
        windowTitleBar.controlPoint.width = size.x;
        windowTitleBar.controlPoint.height = size.y;

        mainShell.setBounds(displayBounds);
        windowTitleBar.recording.setVisible(false);
    }

    public abstract PanelComposite createHomePage(MainPanel panel);

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (MainTitleBar.class.equals(adapter)) {
            return (T) windowTitleBar;
        }
        if (MainPanel.class.equals(adapter)) {
            return (T) mainPanel;
        }
        // Other adapter types are left to the platform adapter manager.
        return (T) Platform.getAdapterManager().getAdapter(this, adapter);
    }

}
