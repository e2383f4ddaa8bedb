/*
 * A standalone borderless window for one project item. It copies the parent shell's size, puts a
 * SimpleTitleBar above a content area, and passes the item's PanelComposite to the title bar.
 * createContent must run before open, because open lays out the title bar's controls. As an
 * IAdaptable it returns its title bar and the bar's title item, and passes every other type on to
 * the platform adapter manager.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.util.LauncherUseIcoUtil;
import com.jf.serialscreen.rcp.window.vo.ProjectRecords;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * 简单面板
 */
public class SimplePanel extends Shell implements IAdaptable {

  private SimpleTitleBar simpleTitleBar;

  public SimplePanel(Shell parentShell, Color background) {
    // Created on the parent's display rather than as a child of the parent shell, so it is its own
    // top-level window.
    super(parentShell.getDisplay(), SWT.NO_TRIM);
    setSize(parentShell.getSize());
    setBackground(background);
    // Child controls inherit this shell's background.
    setBackgroundMode(SWT.INHERIT_DEFAULT);
    LauncherUseIcoUtil.setUseIco(this);
  }

  @Override
  protected void checkSubclass() {
  }

  public void createContent(E4WindowPanel e4WindowPanel, TitleItem item) {
    // One column with no spacing or margins, apart from a 1-pixel strip at the bottom.
    setLayout(GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(0, 0).margins(0, 0).extendedMargins(0, 0, 0, 1).create());
    ProjectRecords projectRecords = item.getProjectRecords();
    setText(projectRecords.getName());
    // The item's data must be a PanelComposite, or this cast throws.
    PanelComposite control = (PanelComposite) item.getData();
    simpleTitleBar = new SimpleTitleBar(e4WindowPanel, this, this, SWT.CLOSE | SWT.MIN | SWT.MAX, projectRecords);
    simpleTitleBar.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).grab(true, false).create());
    Composite composite = new Composite(this, SWT.NONE);
    FillLayout fillLayout = new FillLayout();
    // Gives the content a 1-pixel left and right margin, matching the 1-pixel bottom margin of the
    // outer layout.
    fillLayout.marginWidth = 1;
    composite.setLayout(fillLayout);
    composite.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
    simpleTitleBar.configBar(composite, control);
  }

  public <T> T getAdapter(Class<T> adapter) {
    // The title bar and title item lookups need createContent to have run; before that the title
    // bar field is null.
    if (SimpleTitleBar.class.equals(adapter)) {
      return (T) simpleTitleBar;
    } else if (TitleItem.class.equals(adapter)) {
      return (T) simpleTitleBar.getTitleItem();
    }
    return (T) Platform.getAdapterManager().getAdapter(this, adapter);
  }

  @Override
  public void open() {
    super.open();
    simpleTitleBar.layoutControls();
  }
}
