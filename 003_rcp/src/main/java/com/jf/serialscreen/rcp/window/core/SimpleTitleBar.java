/*
 * Title bar for a panel split off from the main window: one TitleItem, whose only menu entry is
 * RESTORE, plus the inherited bar buttons placed from the right edge. Choosing RESTORE, or
 * releasing a drag of the item over the main title bar's item area, hands the panel back through
 * MainTitleBar.addTitleItem. The drop test requires a visible main shell and, on Windows, no
 * visible window of another process covering the drop point.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.window.jna.JNAWindowUtil;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.MenuItemModel;
import com.jf.serialscreen.rcp.window.vo.OSDesktopWindow;
import com.jf.serialscreen.rcp.window.vo.ProjectRecords;
import com.jf.serialscreen.rcp.window.vo.WindowConstant;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.cef.OS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

public class SimpleTitleBar extends WindowTitleBar {

	/**
	 * Id of this JVM process, taken from the runtime name before the '@'; used to separate this
	 * application's desktop windows from other processes'.
	 */
	private static final int	pid				= Integer.valueOf(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
	private TitleItem			titleItem;
	private List<PanelComposite> controls = new ArrayList<PanelComposite>();
	private Shell				mainShell;
	private MainTitleBar		mainTitleBar;

	SimpleTitleBar(E4WindowPanel windowPanel, SimplePanel shell, Composite parent, int style, ProjectRecords projectRecords ) {
		super(shell, parent, style);
		mainTitleBar = windowPanel.getAdapter(MainTitleBar.class);
		this.mainShell = mainTitleBar.getShell();
		this.titleItem = new TitleItem(this, projectRecords) {
			@Override
			public boolean isClose() {
				return false;
			}

			@Override
			public List<MenuItemEntity> getMenus() {
				return menus;
			}
		};
		this.titleItem.setFont(WindowConstant.font);
		this.titleItem.setBackground(this.getBackground());
		this.titleItem.addListener(SWT.MouseDown, listener);
		this.titleItem.addListener(SWT.MouseMove, listener);
		this.titleItem.addListener(SWT.MouseUp, listener);
		this.titleItem.addListener(TitleItem.MENU_SELECTION, listener);
	}

	/**
	 * Links panel and title item both ways through setData, after moving the panel under the given
	 * composite; a second call points the item at the newer panel while the list keeps both.
	 */
	public void configBar(Composite composite, PanelComposite control) {
		this.controls.add(control);
		control.setParent(composite);
		titleItem.setData(control);
		control.setData(titleItem);
	}

	private static final Pattern EasyAccomplish = Pattern.compile("Easy Accomplish\\(\\d+(?:\\.\\d+){0,2}\\)");
	@Override
	public void selectionListener(WindowBarEvent e, Event event) {
		// Only RESTORE acts here, passing a null location where the drag path passes the cursor
		// point.
		if (event.type == TitleItem.MENU_SELECTION && event.widget instanceof TitleItem) {
			MenuItemEntity menuItemEntity = (MenuItemEntity) event.data;
			MenuItemModel model = menuItemEntity.getModel();
			switch (model) {
			case RESTORE:
				mainTitleBar.addTitleItem((SimplePanel) this.shell, null);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onMouseUp(Event event) {
		boolean snapWindowToPositionOnDrag = snapWindowToPositionOnDrag(event.display);
		if (!snapWindowToPositionOnDrag) super.onMouseUp(event);
	}

	/**
	 * 拖动释放在主窗口标题栏上且未被其他窗口遮挡时，将面板合并回主标题栏
	 */
	private boolean snapWindowToPositionOnDrag(Display display) {
		// Each early return means no merge: a blocked program, a release not over a TitleItem, or
		// a hidden or minimised main shell.
		if(mainTitleBar.isProgramBlocked()) return false;
		Control cursorControl = display.getCursorControl();
		if(!(cursorControl instanceof TitleItem)) return false;
		if(!mainShell.isVisible() || mainShell.getMinimized()) return false;
		Point cursorLocation = display.getCursorLocation();
		Rectangle itemRectangle = mainTitleBar.getItemRectangle(true);
		// 只有 Windows 能列出桌面窗口判断遮挡，其它系统直接按光标位置合并
		if (!OS.isWindows()) return itemRectangle.contains(cursorLocation) && addTitleItem(cursorLocation);
		// The main window is the first window of this process whose title equals the non-blank
		// main shell text or matches the title pattern.
		String easyAccomplishTitle = mainTitleBar.getShell().getText();
		OSDesktopWindow mainWindow = null;
		List<OSDesktopWindow> desktopWindows = JNAWindowUtil.queryDesktopWindows(true);
		for (OSDesktopWindow desktopWindow : desktopWindows) {
			int processId = desktopWindow.getProcessId();
			String title = desktopWindow.getTitle();
			if(processId != pid ) continue;
			if(
				(StringUtils.isNotBlank(easyAccomplishTitle) && easyAccomplishTitle.equals(title))
				|| EasyAccomplish.matcher(title).find()
			){
				mainWindow = desktopWindow;
				break;
			}
		}
		if(mainWindow == null) return false;
		boolean reduction = true;
		// Occlusion test: a visible window of another process with a lower order than the main
		// window blocks the merge if its overlap with the drop area contains the cursor.
		same: for (OSDesktopWindow desktopWindow : desktopWindows) {
			// The scan ends at the first window whose order is not below the main window's; later
			// entries are not examined.
			if(desktopWindow.getOrder() >= mainWindow.getOrder()) break same;
			if(desktopWindow.getProcessId() == pid || !desktopWindow.isVisible()) continue;
			Rectangle locAndSize = desktopWindow.getLocAndSize();
			Rectangle intersection = itemRectangle.intersection(locAndSize);
			// E.g. drop area (100,0,400,30) and a window at (300,0,500,400) overlap in
			// (300,0,200,30); a cursor at (350,10) blocks the merge, one at (150,10) does not.
			if(intersection.width > 0 && intersection.height > 0 && intersection.contains(cursorLocation)){
				reduction = false;
				break;
			}
		}
		if(!reduction || !itemRectangle.contains(cursorLocation)) return false;
		return addTitleItem(cursorLocation);
	}

	/**
	 * Always returns true, so onMouseUp skips the base handling; each live registered panel is
	 * relaid out after the hand-over.
	 */
	private boolean addTitleItem(Point cursorLocation) {
		mainTitleBar.addTitleItem((SimplePanel) this.shell, cursorLocation);
		this.controls.forEach(control->{
			if(control !=null && !control.isDisposed())
			control.layout();
		});
		return true;
	}

	private static final List<MenuItemEntity> menus = Arrays.asList(new MenuItemEntity(MenuItemModel.RESTORE, RCPResources.Restore, null));

	@Override
	public void createControl(int style, Color defaultColor) {
		super.createControl(style, defaultColor);
		Image[] closeimages = ImageConstant.getCloseimages();
		final int width = closeimages[0].getBounds().width;
		this.setLayout(new Layout() {

			@Override
			protected void layout(Composite composite, boolean flushCache) {
				Point windowTitleBarSize = SimpleTitleBar.this.getSize();
				int x = spacing;
				int y = spacing;
				int barButtonx = windowTitleBarSize.x;
				int size = SimpleTitleBar.this.barButtons.size();
				// Buttons go right to left from the bar's right edge at y 0, so the last button is
				// rightmost.
				for (int i = size - 1; i >= 0; i--) {
					TitleButton titleBarButton = SimpleTitleBar.this.barButtons.get(i);
					titleBarButton.setLocation(barButtonx - width, 0);
					barButtonx -= width;
				}
				// Three button widths are reserved whatever the button count. Width 400, spacing
				// 4, button width 30: 400 - 4 - 90 = 306, less spacing 302, floored at 0 and
				// capped by maxProjectWidth.
				int remainingWidth = windowTitleBarSize.x - x - width * 3;
				int itemWidth = Math.min(Math.max(remainingWidth - spacing,0), maxProjectWidth);
				SimpleTitleBar.this.titleItem.setBounds(x, y, itemWidth, contentHeight);
			}

			@Override
			protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
				return composite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			}
		});
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int width = 0;
		if (wHint == SWT.DEFAULT && hHint == SWT.DEFAULT) {
			Point computeSize = titleItem.computeSize(SWT.DEFAULT, contentHeight);
			titleItem.setSize(computeSize);
			width += computeSize.x;
			width += spacing * 2;
			for (int i = 0; i < this.barButtons.size(); i++) {
				TitleButton barButton = barButtons.get(i);
				Point barSize = barButton.computeSize(SWT.DEFAULT, height);
				barButton.setSize(barSize);
				width += barSize.x;
			}
		} else
			width = wHint;
		return new Point(width, height);
	}

	public TitleItem getTitleItem() {
		return titleItem;
	}
	@Override
	public List<PanelComposite> getControls() {
		return controls;
	}
}
