/*
 * Submenu list hosted in its own popup shell next to an item of a parent MenuList. Mouse events on
 * its items are mapped into this list's coordinates and, for the left button, re-sent to the
 * parent MenuList, while mouse moves only shift the highlight. show fills the list with an entry's
 * children, fits it to the monitor's client area and places the popup to the right of the item,
 * moving it left or upward when it would run off screen; closeChildren just hides the popup.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.MenuItemModel;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class ChildrenMenuList extends JMenuList {

    private MenuList menuList;
    private PopupShell popupShell;
    private MenuItemEntity childrenItemEntity;
    private List<Integer> notifyEvents = Arrays.asList(SWT.MouseMove, SWT.MouseDown, SWT.MouseUp);
    /**
     * Shared by every item; it builds a copy carrying this list as widget, the item, its entity as
     * data and the mapped point, and clears doit on the original press and release events.
     */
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
        case SWT.MouseDown:
            event.doit = false;
            if (event.button == 1) {
                menuList.notifyListeners(e.type, e);
            }
            break;
        case SWT.MouseUp: {
            event.doit = false;
            // Releases of other buttons are not forwarded; focus goes back to the parent list
            // instead.
            if (event.button != 1) {
                menuList.forceFocus();
                return;
            }
            e.button = 1;
            // A left release is forwarded only if it ends inside the item's bounds; releasing
            // elsewhere just returns focus to the parent list.
            if (menuItem.getBounds().contains(e.x, e.y)) {
                if (event.button == 1) {
                    menuList.notifyListeners(e.type, e);
                }
            } else {
                menuList.forceFocus();
            }
        }
            break;
        case SWT.MouseMove:
            items.stream().filter(i -> i instanceof MenuItem).map(i -> (MenuItem) i).forEach(i -> i.setSelect(i.equals(menuItem)));
            break;
        default:
            break;
        }
    };

    ChildrenMenuList(PopupShell popupShell, MenuList menuList) {
        super(popupShell, SWT.NO_FOCUS);
        this.popupShell = popupShell;
        this.menuList = menuList;
    }
    
    @Override
    void configItem(MenuItem item) {
        notifyEvents.forEach(event -> item.addListener(event, notifyListener));
    }
    
    public void show(MenuItemEntity menuItemEntity, MenuItem item) {
        // Repeated calls for the entry already on show leave the popup untouched rather than
        // rebuilding it.
        if (menuItemEntity.equals(childrenItemEntity) && popupShell.isVisible()) {
            return;
        }

        childrenItemEntity = menuItemEntity;
        // Hidden first, so an entry without children ends with no popup at all.
        popupShell.setVisible(false);
        int maxWidth = menuList.getSize().x;
        if (menuItemEntity.hasChildren()) {
            MenuItemModel model = menuItemEntity.getModel();
            switch (model) {
            case NEW:
                setMin(130, 0);
                break;
            case RECENT:
                setMin(190, maxWidth);
                break;
            default:
                setMin(0, 0);
                break;
            }
            setItems(menuItemEntity.getChildren());
            Point listSize = computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
            Rectangle displayRect = menuList.getMonitor().getClientArea();
            
            // Placed at 1,1 and capped 2 px inside the screen size, leaving a 1 px frame on each
            // side of the popup shell; hence width and height below add 2.
            setBounds(1, 1, Math.min(listSize.x, displayRect.width - 2), Math.min(listSize.y, displayRect.height - 2));
            Rectangle listRect = getBounds();
            Rectangle bounds = item.getBounds();
            Rectangle parentRect = Display.getDefault().map(item.getParent(), null, bounds);
            parentRect.x += parentRect.width;
            int width = listRect.width + 2;
            int height = listRect.height + 2;
            int x = parentRect.x;
            
            // Overflow on the right moves the popup to the item's left side: with screen width
            // 1280, item at 800 wide 200 (so parentRect.x 1000) and popup width 302, x becomes
            // 1280-302-200-280 = 498, which is 800-302.
            if (x + width > displayRect.x + displayRect.width) {
                x = displayRect.width - width - parentRect.width - (displayRect.width - parentRect.x);
            }
            int y = parentRect.y;
            // On bottom overflow it picks the larger of the room above (ending one item height
            // below the item's top) and the room below, and shrinks the list to that height.
            if (y + height > displayRect.y + displayRect.height) {
                final int popUpwardsHeight = parentRect.y - height < displayRect.y ? (parentRect.y - displayRect.y) : height;
                int popDownwardsHeight = displayRect.y + displayRect.height - y;
                if (popUpwardsHeight > popDownwardsHeight) {
                    y = parentRect.y - popUpwardsHeight + MenuConstant.itemHeight + 1;
                    height = popUpwardsHeight;
                } else {
                    height = popDownwardsHeight;
                }
                listRect.height = height - 2;
            } else {
                y = y - 1;
            }
            setSize(listRect.width, listRect.height);
            popupShell.setBounds(x, y, width, height);
            popupShell.setVisible(true);
        }
    }
    
    public void closeChildren() {
        popupShell.setVisible(false);
    }

}
