/*
 * Self-drawn project tab. It paints a rounded background and the name, starred when dirty and
 * shortened with an ellipsis to fit, plus a close cross while selected or hovered. Left presses
 * become Close or Selection events, a right press opens a menu from getMenus, and hover state from
 * mouseMove and mouseExit drives redraws. dispose also disposes the page in getData, while
 * disposeTitle detaches it first.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.ProjectRecords;

import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;

/**
 * 标题栏上的一个工程标签。点击发出 SWT.Selection，点击关闭符号发出 SWT.Close，
 * 右键菜单项发出类型 MENU_SELECTION 的事件（data 为 MenuItemEntity）。getData() 为标签对应的页面，随标签一起销毁。
 */
public class TitleItem extends DisplayControl {

	/**
	 * Custom event type for menu picks, sent through notifyListeners like the SWT types.
	 */
	public static final int MENU_SELECTION = 64;

	private static final int PADDING = 12;

	private static final int CLOSE_SIZE = 16;

	private final ProjectRecords projectRecords;

	private boolean dirty;

	private boolean select;

	private boolean hover;

	private boolean closeHover;

	private int index;

	public TitleItem(WindowTitleBar windowTitleBar, ProjectRecords projectRecords) {
		super(windowTitleBar);
		this.projectRecords = projectRecords;
		addListener(SWT.Paint, event -> paint(event.gc));
	}

	/**
	 * The base tab is always closable and has no menu; overriding these changes size, painting and
	 * clicks together.
	 */
	public boolean isClose() {
		return true;
	}

	public List<MenuItemEntity> getMenus() {
		return Collections.emptyList();
	}

	public ProjectRecords getProjectRecords() {
		return projectRecords;
	}

	public String getSid() {
		return projectRecords.getSid();
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
		redraw();
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public boolean isSelect() {
		return select;
	}

	public void select(boolean select) {
		this.select = select;
		redraw();
	}

	/**
	 * 只销毁标签，页面已移到其他窗口
	 */
	public void disposeTitle() {
		// Clearing the data first keeps the overridden dispose from disposing the page that now
		// lives elsewhere.
		setData(null);
		super.dispose();
	}

	@Override
	public void dispose() {
		// Only a live Widget page is disposed; other data or an already disposed page is left
		// alone.
		Object data = getData();
		if (data instanceof Widget && !((Widget) data).isDisposed()) {
			((Widget) data).dispose();
		}
		super.dispose();
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		try {
			gc.setFont(getFont());
			Point text = gc.textExtent(title());
			// Example: text 80 wide gives 80 + 24 + 16 + 6 = 126 with the cross; height is text
			// height plus 12.
			int width = text.x + PADDING * 2 + (isClose() ? CLOSE_SIZE + PADDING / 2 : 0);
			return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? text.y + PADDING : hHint);
		} finally {
			gc.dispose();
		}
	}

	private String title() {
		return (dirty ? "*" : "") + projectRecords.getName();
	}

	private Rectangle closeBounds() {
		Rectangle area = getClientArea();
		// Cross box is 16x16, 12 from the right edge and centred vertically; in a 126x32 tab it
		// starts at 98,8.
		return new Rectangle(area.width - PADDING - CLOSE_SIZE, (area.height - CLOSE_SIZE) / 2, CLOSE_SIZE, CLOSE_SIZE);
	}

	private void paint(GC gc) {
		ColorService colors = ColorService.getInstance();
		Rectangle area = getClientArea();
		gc.setBackground(colors.getColor(select ? ColorService.TABS_ITEM_SELECTED_BG_COLOR : ColorService.TABS_ITEM_UNSELECTED_BG_COLOR));
		gc.fillRoundRectangle(0, 0, area.width, area.height, 8, 8);
		gc.setForeground(colors.getColor(ColorService.TABS_ITEM_BORDER_COLOR));
		gc.drawRoundRectangle(0, 0, area.width - 1, area.height - 1, 8, 8);
		gc.setFont(getFont());
		gc.setForeground(colors.getColor(select ? ColorService.TABS_ITEM_SELECTED_TEXT_COLOR : ColorService.TABS_ITEM_UNSELECTED_TEXT_COLOR));
		String text = title();
		Point extent = gc.textExtent(text);
		int textWidth = area.width - PADDING * 2 - (isClose() ? CLOSE_SIZE + PADDING / 2 : 0);
		// Each pass drops two characters and adds one ellipsis, shortening by one; it stops at one
		// character even if still too wide.
		while (extent.x > textWidth && text.length() > 1) {
			text = text.substring(0, text.length() - 2) + "…";
			extent = gc.textExtent(text);
		}
		gc.drawText(text, PADDING, (area.height - extent.y) / 2, true);
		// The cross is drawn only while selected or hovered, but a left press inside its box
		// closes the tab at any time.
		if (isClose() && (select || hover)) {
			Rectangle close = closeBounds();
			if (closeHover) {
				gc.setBackground(colors.getColor(ColorService.TABS_CLOSE_BUTTON_HOVER_BG_COLOR));
				gc.fillOval(close.x, close.y, close.width, close.height);
			}
			gc.setForeground(colors.getColor(select ? ColorService.TABS_ITEM_SELECTED_ICON_COLOR : ColorService.TABS_ITEM_UNSELECTED_ICON_COLOR));
			gc.setLineWidth(2);
			gc.drawLine(close.x + 4, close.y + 4, close.x + close.width - 4, close.y + close.height - 4);
			gc.drawLine(close.x + close.width - 4, close.y + 4, close.x + 4, close.y + close.height - 4);
		}
	}

	@Override
	public void mouseDown(Event event) {
		if (event.button == 1) {
			if (isClose() && closeBounds().contains(event.x, event.y)) {
				notifyListeners(SWT.Close, new Event());
			} else {
				notifyListeners(SWT.Selection, new Event());
			}
		} else if (event.button == 3 && !getMenus().isEmpty()) {
			showMenu();
		}
	}

	@Override
	public void mouseMove(Event event) {
		// An event with data set keeps the current close-hover state instead of testing the
		// position.
		boolean inClose = event.data == null ? closeBounds().contains(event.x, event.y) : closeHover;
		// Redraws only on entering the tab or crossing the cross's edge, not on every move.
		if (!hover || inClose != closeHover) {
			hover = true;
			closeHover = inClose;
			redraw();
		}
	}

	@Override
	public void mouseExit(Event event) {
		hover = false;
		closeHover = false;
		redraw();
	}

	private void showMenu() {
		Menu menu = new Menu(this);
		for (MenuItemEntity entity : getMenus()) {
			org.eclipse.swt.widgets.MenuItem item = new org.eclipse.swt.widgets.MenuItem(menu, SWT.PUSH);
			item.setText(entity.getText());
			item.setEnabled(!entity.isDisable());
			// Each item sends MENU_SELECTION with its entity as data; disabled entries show but
			// cannot be picked.
			item.addListener(SWT.Selection, e -> {
				Event event = new Event();
				event.data = entity;
				notifyListeners(MENU_SELECTION, event);
			});
		}
		menu.setVisible(true);
	}
}
