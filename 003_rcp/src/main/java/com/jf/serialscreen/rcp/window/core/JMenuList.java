/*
 * Scrollable list of menu rows shown inside a PopupShell. The rows live in an inner one-column
 * composite. setItems rebuilds that composite from MenuItemEntity data: a MenuSpaceItem for each
 * SPACE entry and a MenuItem for every other entry. It then lays everything out and passes each
 * MenuItem to the subclass's configItem. computeSize works out the size from the rows themselves
 * and clamps the width to the optional minimum and maximum.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.MenuItemModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

abstract class JMenuList extends ScrolledComposite {

	protected PopupShell popupShell;
	private Composite composite;
	protected List<Canvas> items = new ArrayList<Canvas>();
	/**
	 * A value of 0 means no limit, both here and for minWidth.
	 */
	private int maxWidth = 0;
	private int minWidth = 0;

	JMenuList(PopupShell popupShell, int style) {
		this(popupShell, style, 0, 0);
	}

	JMenuList(PopupShell popupShell, int style, int minWidth, int maxWidth) {
		super(popupShell, style);
		this.popupShell = popupShell;
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
		setBackground(ColorService.getInstance().getColor("MENU_ITEM_SELECTED_BG_COLOR"));
		setExpandHorizontal(true);
		setExpandVertical(true);
		setLayout(new FillLayout());
		composite = new Composite(this, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		composite.setLayout(gridLayout);
		setContent(composite);
		// This is the minimum scroll size of the still-empty content; setItems computes it again
		// once rows exist.
		setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	public void setMin(int minWidth, int maxWidth) {
		this.minWidth = minWidth;
		this.maxWidth = maxWidth;
	}

	public void setItems(List<MenuItemEntity> menuItemEntitys) {
		checkWidget();
		// Old rows are disposed and the items list is cleared first, so computeSize never counts
		// disposed rows.
		Arrays.asList(composite.getChildren()).forEach(Control::dispose);
		items.clear();
		MenuItem item;
		Font font = getFont();
		int length = menuItemEntitys.size();
		for (int i = 0; i < length; i++) {
			MenuItemEntity menuItemEntity = menuItemEntitys.get(i);
			MenuItemModel model = menuItemEntity.getModel();
			if (MenuItemModel.SPACE == model) {
				MenuSpaceItem menuSpaceItem = new MenuSpaceItem(composite, menuItemEntity);
				menuSpaceItem.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				items.add(menuSpaceItem);
				continue;
			}
			item = new MenuItem(this, composite, menuItemEntity);
			if (MenuItemModel.PROJECT == model) {
				// For PROJECT entries, getData must hold a String, or this cast throws.
				item.setToolTipText((String) menuItemEntity.getData());
			}
			if (font != null) {
				item.setFont(font);
			}
			item.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			items.add(item);
		}
		// The minimum size is set before layout, and configItem runs only after the layout passes,
		// so rows already have bounds when they are configured.
		setMinSize(composite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		composite.layout();
		layout();
		getParent().layout();

		for (Canvas canvas : items) {
			if (canvas instanceof MenuItem) {
				configItem((MenuItem) canvas);
			}
		}
	}

	abstract void configItem(MenuItem menuItem);

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The hints are ignored. The width is the widest MenuItem, and the height adds each
		// spacer's line width plus MenuConstant.itemHeight for each other row. For example, with
		// three items whose widest is 120, one spacer of width 1 and minWidth 150, the result is
		// (150, 3·itemHeight + 1). The maximum is applied after the minimum, so it wins when
		// minWidth > maxWidth.
		Point point = new Point(0, 0);
		for (Canvas menuItem : items) {
			if (menuItem instanceof MenuSpaceItem) {
				MenuSpaceItem menuSpaceItem = (MenuSpaceItem) menuItem;
				point.y += menuSpaceItem.getLineWidth();
				continue;
			}
			point.x = Math.max(point.x, menuItem.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
			point.y += MenuConstant.itemHeight;
		}
		if (minWidth != 0) {
			point.x = Math.max(minWidth, point.x);
		}
		if (maxWidth != 0) {
			point.x = Math.min(maxWidth, point.x);
		}
		return point;
	}

	@Override
	public Control[] getChildren() {
		checkWidget();
		// Callers see the rows inside the inner composite, not the scroll content itself.
		return composite.getChildren();
	}

	public Point getMinMaxWidth() {
		return new Point(minWidth, maxWidth);
	}

}
