/*
 * Turns mouse events on this list's menu items into events fired from the list itself. configItem
 * attaches one shared listener to each item. That listener rebuilds each event in the list's
 * coordinates, with the item and its entity attached. It keeps the selection on the item under the
 * pointer, opens the child list for that item, and fires a release only for a left click on an
 * item without children. The child list lives in its own popup shell, parented to this one, and
 * takes this list's font.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class MenuList extends JMenuList {

	private ChildrenMenuList childrenMenuList;
	/**
	 * Only these three event types are registered on items, so the listener reacts to nothing
	 * else.
	 */
	private List<Integer> notifyEvents = Arrays.asList(SWT.MouseMove, SWT.MouseHover, SWT.MouseUp);
	private Listener notifyListener = event -> {
		MenuItem menuItem = (MenuItem) event.widget;
		MenuItemEntity menuItemEntity = menuItem.getMenuItemEntity();
		Point pt = getDisplay().map((Control) event.widget, this, event.x, event.y);

		Event e = new Event();
		e.x = pt.x;
		e.y = pt.y;
		e.widget = this;
		e.item = menuItem;
		e.data = menuItemEntity;
		e.button = event.button;
		e.doit = event.doit;
		e.type = event.type;

		switch (event.type) {
		// A move selects only the item under the pointer, then falls through to the hover case so
		// that the item's child list is shown as well.
		case SWT.MouseMove: {
			items.stream().filter(i -> (i instanceof MenuItem)).map(i -> (MenuItem) i)
					.forEach(i -> i.setSelect(i.equals(menuItem)));
		}
		case SWT.MouseHover: {
			childrenMenuList.show(menuItemEntity, menuItem);
			break;
		}

		case SWT.MouseUp: {
			if (event.button != 1) {
				event.doit = false;
				return;
			}

			// Items with children only open their child list and never fire a release.
			if (menuItemEntity.hasChildren()) {
				return;
			}

			// e.x and e.y were mapped into this list's coordinates, so a release fires only when
			// it lands inside the item's bounds; releasing after dragging off the item does
			// nothing.
			if (menuItem.getBounds().contains(e.x, e.y)) {
				notifyListeners(e.type, e);
			}
			break;
		}
		case SWT.MouseDown: {
			if (event.button != 1) {
				event.doit = false;
				return;
			}
			notifyListeners(e.type, e);
			break;
		}
		}
	};

	MenuList(PopupShell popupShell, int minWidth, int maxWidth) {
		super(popupShell, 0, minWidth, maxWidth);
		// The child list gets a new popup shell whose parent is the given popup shell.
		childrenMenuList = new ChildrenMenuList(new PopupShell(popupShell), this);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);

		childrenMenuList.setFont(font);
	}

	@Override
	void configItem(MenuItem item) {
		notifyEvents.forEach(event -> {
			item.addListener(event, notifyListener);
		});
	}

	public void closeChildren() {
		childrenMenuList.closeChildren();
	}
}
