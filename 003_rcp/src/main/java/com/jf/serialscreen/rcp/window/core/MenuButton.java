/*
 * Implements a title-bar button that paints an icon scaled to the text height, then the text, on a
 * rounded background, and opens a popup list of the title bar's menu item entities when clicked
 * with the left mouse button. A single listener is attached to the button, the popup shell, the
 * list and the button's shell, and routes each event by comparing the source widget. A display
 * filter is added while the button has focus (FocusIn) and while the popup is open (scroll bar
 * Selection), and closes the popup when focus moves elsewhere or an ancestor scrolls. The popup
 * and list are created in the constructor and rebuilt whenever the button's shell differs from the
 * popup's parent. Selections in the list are re-sent from the button as TitleItem.MENU_SELECTION
 * events.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.resources.ImageService;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.WindowConstant;

import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Scrollable;
import org.eclipse.swt.widgets.Shell;

/**
 * MenuButton类是一个图标按钮，图标位于左边，文本位于右边，点击后会弹出一个列表框
 */
class MenuButton extends DisplayControl {

    // 按钮内容配置
    private int spacing = 6; // 图标和文本的间距
    /**
     * Only leftMargin affects drawing, where it is the icon's x position; both margins are added
     * to the preferred width in computeSize when no width hint is given.
     */
    private int leftMargin = 15; // 左边距
    private int rightMargin = 15; // 右边距
    private String text = RCPResources.MainMenu; // 按钮文本
    private Image image = ImageService.getInstance().getImage("brand.png"); // 按钮图标
    private MainTitleBar windowTitleBar; // 图标按钮所在的标题栏
    /**
     * Toggled by onDispose: the first call releases resources and sets it, and the next call only
     * clears it again, so the same resources are not disposed twice.
     */
    private boolean ignoreDispose; // 是否忽略dispose事件
    /**
     * This GC is drawn on the button but is used only for measuring text and reading font metrics;
     * painting uses the GC of the Paint event, so its font must be kept in step with the button's
     * font (constructor and setFont).
     */
    private GC gc = new GC(this); // 绘图上下文
    private MenuList list; // 下拉列表框

    // 颜色配置
    private Color selectBackground = ColorService.getInstance().getColor("MENU_SELECTED_BG_COLOR"); // 弹出显示时的背景颜色
    private Color selectForeground = ColorService.getInstance().getColor("MENU_SELECTED_TEXT_COLOR"); // 弹出显示时的前景颜色（文本颜色）
    private Color normalBackground = ColorService.getInstance().getColor("MENU_UNSELECTED_BG_COLOR"); // 正常情况下的背景颜色
    private Color normalForeground = ColorService.getInstance().getColor("MENU_UNSELECTED_TEXT_COLOR"); // 正常情况下的前景颜色（文本颜色）
    private Color borderColor = ColorService.getInstance().getColor("TABS_ITEM_BORDER_COLOR"); // 边框颜色

    private Font font = WindowConstant.font; // 字体
    private PopupShell popup; // 下拉列表框容器
    
    // 标记是否有焦点
    boolean hasFocus;
    
    // 事件监听器
    private Listener listener; // 组件事件监听器
    /**
     * Added to the display for FocusIn while the button has focus, and for Selection while the
     * popup is open; both registrations are removed on Dispose.
     */
    private Listener filter; // 过滤器监听器
    /**
     * Cached shell that the overridden getShell compares with the current one, so the Deactivate
     * listener can be taken off a shell the button no longer belongs to.
     */
    private Shell _shell; // Shell引用
    

    /**
     * 构造函数，初始化图标按钮
     * 
     * @param windowTitleBar 图标按钮所在的标题栏
     */
    MenuButton (MainTitleBar windowTitleBar) {
        super(windowTitleBar);
        this.windowTitleBar = windowTitleBar;
        gc.setFont(font);
        // Calls super.getShell() directly so the cache is seeded before the overridden getShell is
        // first used with a null cache.
        _shell = super.getShell();
        
        // 事件监听器，处理组件和弹出列表框的各种事件
        listener = (Event event) -> {
            // 组件已被处置
            if (this.isDisposed()) return;
            // 处理弹出列表框的事件
            if (popup == event.widget) { popupEvent (event); return; }
            // 处理图标按钮的事件
            if (this == event.widget) { menuBarItemEvent (event); return; }
            // 处理下拉列表框的事件
            if (list == event.widget) { listEvent (event); return; }
            // Shell Deactivate events, added in handleFocus, are handled later through asyncExec
            // so that the new focus control is known when handleFocus checks it; the button may be
            // disposed by then, hence the second check.
            if (getShell() == event.widget) this.getDisplay().asyncExec(() -> {
                if (isDisposed()) return;
                handleFocus(SWT.FocusOut);
            });
        };

        // 过滤器事件，处理焦点和滚动条事件
        filter = (Event event) -> {
            // 组件已被释放
            if (isDisposed ()) return;
            // 处理滚动条事件
            if (event.type == SWT.Selection) {
                // Any Selection event in the display reaches the filter once it is registered, but
                // only scroll bar selections are acted on.
                if (event.widget instanceof ScrollBar) handleScroll (event);
                return;
            }
            // A FocusIn anywhere in the button's own shell starts focus-out handling, which still
            // returns early when the focus control is the list or the button.
            Shell shell = ((Control) event.widget).getShell();
            if (shell == this.getShell()) {
            	handleFocus(SWT.FocusOut);
            }
        };
        
        // 注册事件监听器
        int[] events = new int [] {
            SWT.Paint, SWT.DefaultSelection, SWT.DragDetect, SWT.MenuDetect, SWT.Modify,
            SWT.MouseDown,SWT.MouseUp,SWT.MouseDoubleClick,SWT.MouseEnter,SWT.MouseExit,SWT.MouseHover,SWT.MouseMove,
            SWT.MouseWheel,SWT.FocusOut,SWT.FocusIn,SWT.Traverse,SWT.Dispose
        };
        // The same listener also receives the button's own Dispose, which removes the display
        // filters in menuBarItemEvent.
        for (int i= 0; i<events.length; i++) addListener(events[i], listener);
        // Created eagerly so that isPopupOpen, onPaint and setFont can dereference popup and list
        // from the start.
        createPopup(this.getShell());
    }

    /**
     * 处理弹出列表框的事件
     * 
     * @param event 事件信息
     */
    void popupEvent (Event event) {
        switch (event.type) {
            case SWT.Paint: {
                Shell shell = (Shell) event.widget;
                Rectangle rect = shell.getClientArea();
                // A shell with an empty client area has nothing to draw a border on.
                if (rect.width == 0 || rect.height == 0) return;
                // 绘制边框
                if (borderColor != null) {
                    GC gc = event.gc;
                    gc.setLineWidth(1);
                    // Width and height are reduced by one so the right and bottom lines fall
                    // inside the area; for a 200x100 client area they are drawn at x=199 and y=99.
                    int x = rect.x, y = rect.x, w = rect.width-1, h = rect.height-1;
                    gc.setForeground(borderColor);
                    gc.drawLine(x+w, y, x+w, y + h);
                    gc.drawLine(x, y+h, x+w, y + h);
                    gc.drawLine(x, y, x+w, y);
                    gc.drawLine(x, y, x, y + h);
                }
                break;
            }
            // Closing the popup shell is cancelled and turned into a normal collapse, so the shell
            // stays available for the next drop-down.
            case SWT.Close: {
                // 阻止弹出窗口被直接关闭，改为收起弹出列表框
                event.doit = false;
                dropDown (false);
                break;
            }
            // When the popup reports opening or closing, the button repaints so onPaint can switch
            // between the selected and normal colours according to popup.isOpen().
            case SWT.CLOSE:
            case SWT.OPEN: {
                redraw();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void mouseUp (Event event) {
        // 点击事件已经在MouseDown中完成
        boolean dropped = isPopupOpen ();
        // The popup was already toggled in mouseDown; if it is now open, focus is moved into it on
        // release.
        if (dropped) popup.setFocus ();
    }

    @Override
    public void mouseDown (Event event) {
        // 检查按钮是否已被处置
        if (isDisposed ()) return;

        // 检查事件是否应该被处理
        if (!event.doit) return;
        // Only the primary button toggles the popup; other buttons and events marked doit=false
        // are ignored.
        if (event.button != 1) return;

        // 检查弹出窗口是否打开
        boolean dropped = isPopupOpen ();
        // 如果弹出窗口未打开，获取焦点
        if (!dropped) setFocus ();
        // 切换弹出窗口的显示状态
        dropDown (!dropped);
    }

    @Override
    public void mouseMove (Event event) {
        // 不处理鼠标移动事件
    }

    @Override
    public void mouseExit (Event event) {
        // 不处理鼠标离开事件
    }

    @Override
    public void mouseDoubleClick (Event event) {
        // 不处理双击事件
    }

    /**
     * 处理图标按钮的事件
     * 
     * @param event 事件信息
     */
    void menuBarItemEvent (Event event) {
        // Handles events whose source is the button itself.
        switch (event.type) {
            case SWT.Paint: {
                // 绘制图标按钮
                onPaint(event.gc);
                break;
            }
            // Also reached when listEvent sends DefaultSelection on Enter; the popup is already
            // closed then, and dropDown returns early because the state already matches.
            case SWT.DefaultSelection: {
                // 关闭弹出列表框
                dropDown (false);
                break;
            }
            case SWT.FocusIn: {
                // 处理获取焦点事件
                handleFocus(SWT.FocusIn);
                break;
            }
            case SWT.FocusOut: {
                // 处理失去焦点事件
                handleFocus(SWT.FocusOut);
                break;
            }
            case SWT.Dispose: {
                // 移除加在显示器上的过滤器
                getDisplay().removeFilter(SWT.FocusIn, filter);
                getDisplay().removeFilter(SWT.Selection, filter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理下拉列表框的事件
     * 
     * @param event 事件信息
     */
    void listEvent (Event event) {
        switch (event.type) {
            case SWT.KeyDown: {
                // 处理KeyDown事件，Escape和Enter键关闭弹出列表框
                if (event.character == SWT.ESC) dropDown(false);
                // Alt+Up or Alt+Down closes the list, as does Escape.
                if ((event.stateMask & SWT.ALT) != 0 && (event.keyCode == SWT.ARROW_UP || event.keyCode == SWT.ARROW_DOWN)) {
                    dropDown(false);
                }
                // Enter closes the list and then sends DefaultSelection from the button, which
                // arrives back at menuBarItemEvent.
                if (event.character == SWT.CR) {
                    dropDown(false);
                    Event e = new Event();
                    e.time = event.time;
                    e.stateMask = event.stateMask;
                    notifyListeners(SWT.DefaultSelection, e);
                }
                // dropDown or the DefaultSelection listeners may have disposed the button, and
                // notifying a disposed widget would fail.
                if (isDisposed()) break;
                // Each key in the list is re-sent as KeyDown on the button so the button's
                // listeners see it; copying doit back lets them cancel the key in the list.
                Event e = new Event ();
                e.time = event.time;
                e.character = event.character;
                e.keyCode = event.keyCode;
                e.keyLocation = event.keyLocation;
                e.stateMask = event.stateMask;
                notifyListeners(SWT.KeyDown, e);
                event.doit = e.doit;
                break;
            }
            case SWT.KeyUp: {
                Event e = new Event ();
                e.time = event.time;
                e.character = event.character;
                e.keyCode = event.keyCode;
                e.keyLocation = event.keyLocation;
                e.stateMask = event.stateMask;
                notifyListeners (SWT.KeyUp, e);
                event.doit = e.doit;
                break;
            }
            // A right or middle release returns at once; a left release closes the list and then
            // falls through into the Selection case, so it also emits a selection.
            case SWT.MouseUp: {
                // 处理鼠标抬起事件，关闭弹出列表框
                if (event.button != 1) return;
                dropDown(false);
            }
            case SWT.Selection: {
                Event e = new Event ();
                e.time = event.time;
                e.detail = event.detail;
                e.doit = event.doit;
                e.widget = this;
                e.type = SWT.Selection;
                e.data = event.data;
                // The forwarded event carries the list event's data and detail, with the button as
                // its widget.
                notifyListeners (TitleItem.MENU_SELECTION, e);
                e.type = SWT.None;
                break;
            }  
            case SWT.Dispose: {
                // 重新创建弹出列表框, 在重新创建后，父视图可能已经发生了变化
                if (this.getShell() != popup.getParent()) {
                    popup = null;
                    list = null;
                    createPopup(this.getShell());
                }
                break;
            }
            case SWT.FocusIn: {
                // 处理获取焦点事件
                handleFocus(SWT.FocusIn);
                break;
            }
            case SWT.FocusOut: {
                // 处理失去焦点事件
                Point point = this.toControl(getDisplay().getCursorLocation());
                Point size = this.getSize();
                Rectangle rect = new Rectangle(0, 0, size.x, size.y);
                if (rect.contains(point)) {
                    boolean comboShellActivated = getDisplay().getActiveShell() == getShell();
                    // 只有当组合框对话框未激活时才关闭
                    if (!comboShellActivated) dropDown(false);
                } else {
                    Shell activeShell = getDisplay().getActiveShell();
                    if (activeShell instanceof PopupShell) return;
                    // 关闭弹出框
                    dropDown(false);
                }
                break;
            }
            case SWT.Traverse: {
                // Escape, Return and the arrow traversals are cancelled so they reach the list as
                // keys handled in KeyDown; Tab moves focus on from the button and closes the list
                // if it succeeds; other details are re-sent on the button and its listeners'
                // result is copied back.
                switch (event.detail) {
                    // throwaway detail values
                    case SWT.TRAVERSE_ESCAPE:
                    case SWT.TRAVERSE_RETURN:
                    case SWT.TRAVERSE_ARROW_PREVIOUS:
                    case SWT.TRAVERSE_ARROW_NEXT:
                        event.doit = false; break;
                    // Tab键遍历到其他控件时关闭弹出框
                    case SWT.TRAVERSE_TAB_PREVIOUS:
                    case SWT.TRAVERSE_TAB_NEXT:
                        event.doit = traverse (event.detail);
                        event.detail = SWT.TRAVERSE_NONE;
                        if (event.doit) dropDown (false);
                        return;
                    // preserve detail values
                    default:
                        break;
                }
                Event e = new Event ();
                e.time = event.time;
                e.detail = event.detail;
                e.doit = event.doit;
                e.character = event.character;
                e.keyCode = event.keyCode;
                e.keyLocation = event.keyLocation;
                notifyListeners (SWT.Traverse, e);
                event.doit = e.doit;
                event.detail = e.detail;
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理焦点事件
     * 
     * @param type 事件类型
     */
    void handleFocus (int type) {
        // FocusIn returns early if focus is already recorded. Each listener and filter is removed
        // before it is added, so repeated calls never register it twice.
        switch (type) {
            case SWT.FocusIn: { // 获取焦点
                if (hasFocus) return;
                hasFocus = true;
                Shell shell = this.getShell();
                shell.removeListener(SWT.Deactivate, listener);
                shell.addListener (SWT.Deactivate, listener);
                Display display = this.getDisplay();
                // 监听其他控件获取焦点
                display.removeFilter(SWT.FocusIn, filter);
                display.addFilter(SWT.FocusIn, filter);
                break;
            }
            case SWT.FocusOut: { // 失去焦点
                // Losing focus to the list or back to the button keeps the state unchanged, so the
                // popup's own focus changes do not count as leaving the control.
                if (!hasFocus) return;
                Control focusControl = this.getDisplay().getFocusControl();
                if (focusControl == list || focusControl == this) return;
                hasFocus = false;
                Shell shell = this.getShell();
                shell.removeListener (SWT.Deactivate, listener);
                Display display = this.getDisplay();
                display.removeFilter(SWT.FocusIn, filter);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 处理滚动事件
     * 
     * @param event 事件信息
     */
    void handleScroll (Event event) {
        // 检查滚动是否发生在下拉列表框中
        ScrollBar scrollBar = (ScrollBar) event.widget;
        Scrollable parent = scrollBar.getParent();
        // Scrolling inside the list itself leaves the popup open.
        if (((Object)parent).equals(list)) {
            return;
        }
        // 滚动发生在按钮的父级组件中
        if (isParentScrolling(parent)) {
            // An ancestor that scrolls moves the button away from where the popup was placed, so
            // the popup is closed.
            dropDown(false);
        }
    }

    /**
     * 检查滚动是否发生在父组件中
     * 
     * @param scrollableParent 滚动的父组件
     * @return 是否发生在父组件中
     */
    boolean isParentScrolling (Control scrollableParent) {
        // Walks up from the direct parent until getParent returns null, so any ancestor up to the
        // shell matches.
        Control parent = this.getParent();
        while (parent != null) {
            if (((Object)parent).equals(scrollableParent)){
                return true;
            }
            parent = parent.getParent ();
        }
        return false;
    }

    /**
     * 检查弹出窗口是否打开
     * 
     * @return 弹出窗口是否打开
     */
    boolean isPopupOpen () {
        // isPopupOpen is false once the button is disposed; otherwise it reflects popup.isOpen().
        if (!isDisposed() && popup.isOpen()) {
            return true;
        }
        return false;
    }
    
    /**
     * 创建弹出窗口和列表框
     * 
     * @param shell 父Shell
     */
    void createPopup(Shell shell) {
        // Replaces both fields; the list is always created inside the new popup, and the list
        // receives 350 as its minimum width and SWT.NONE as its maximum.
        popup = createPopupShell(shell);
        list = createMenuList(popup, 350, SWT.NONE);
    }

    /**
     * 创建弹出窗口对象
     * 
     * @param shell 父Shell
     * @return 弹出窗口对象
     */
    PopupShell createPopupShell (Shell shell) {
        PopupShell popup = new PopupShell(shell);
        int[] popupEvents = new int [] {
            SWT.Close, SWT.Paint, SWT.OPEN, SWT.CLOSE
        };
        // Close, Paint, OPEN and CLOSE from the popup all route to popupEvent.
        for (int i= 0; i<popupEvents.length; i++) popup.addListener (popupEvents[i], listener);
        return popup;
    }

    /**
     * 创建弹出列表框
     * 
     * @param popupShell 弹出窗口的shell
     * @param minWidth 最小宽度
     * @param maxWidth 最大宽度
     * @return 弹出列表框
     */
    MenuList createMenuList (PopupShell popupShell, int minWidth, int maxWidth) {
        MenuList list = new MenuList(popupShell, minWidth, maxWidth);
        // The list is given the button's font and uses the selected background colour of the open
        // button.
        if (font != null) list.setFont(font);
        if (selectBackground != null) list.setBackground(selectBackground);
        int[] listEvents = new int [] {
            SWT.MouseUp, SWT.Selection, SWT.Traverse, SWT.KeyDown, SWT.KeyUp, SWT.FocusIn, SWT.FocusOut, SWT.Dispose
        };
        for (int i= 0; i<listEvents.length; i++) list.addListener(listEvents[i], listener);
        return list;
    }

    /**
     * 打开或关闭弹出列表框
     * 
     * @param drop true表示打开弹出列表框，false表示关闭
     */
    void dropDown (boolean drop) {
        // 获取初始化时的窗口的菜单项的数据
        List<MenuItemEntity> menuItemEntitys = windowTitleBar.getMenuItemEntitys();
        // With no menu items the call does nothing at all, whether asked to open or to close.
        if (menuItemEntitys.isEmpty()) return;
        // 已经处于所需的状态
        if (drop == isPopupOpen ()) return;
        Display display = getDisplay ();
        // Closing removes the scroll filter first, then closes child menus inside the close
        // effect; if focus is still inside the popup (see isFocusControl), it is handed back to
        // the button.
        if (!drop) {
            // 移除滚动条事件过滤器
            display.removeFilter(SWT.Selection, filter);
            // 关闭列表框
            popup.runningEffect(SWT.CLOSE, () -> {
                // 关闭子菜单
                list.closeChildren();
            });
            // 焦点仍在弹出框内时，将焦点交还给按钮
            if (!isDisposed() && isFocusControl()) setFocus();
            return;
        }
        // A hidden button never opens its popup.
        if (!isVisible()) return;
        // 重新创建弹出列表框, 在重新创建后，父视图可能已经发生了变化
        if (this.getShell() != popup.getParent()) {
            // The Dispose listener is removed before disposing, otherwise listEvent's Dispose case
            // would build a second popup while this method builds its own.
            list.removeListener(SWT.Dispose, listener);
            popup.dispose();
            popup = null;
            list = null;
            createPopup(this.getShell());
        }
        // 设置列表框的菜单项
        list.setItems(menuItemEntitys);

        Point comboSize = this.getSize();

        // 设置列表框弹出的位置
        Point listSize = list.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
        Rectangle displayRect = this.getMonitor().getClientArea();

        // The width is at least the button width minus 2, otherwise the list's preferred width
        // capped at the monitor width minus 2; for a 120-wide button, a 300-wide list and a
        // 1920-wide monitor, max(118, min(300, 1918)) = 300. The list sits at (1,1), leaving room
        // for the one-pixel border.
        int width = Math.max(comboSize.x - 2, Math.min(listSize.x, displayRect.width - 2));
        list.setBounds(1, 1,  width, listSize.y);
        Rectangle listRect = list.getBounds();

        // Converts the button's bounds from parent coordinates to display coordinates.
        Rectangle parentRect = Display.getDefault().map(this.getParent(), null, this.getBounds());

        // The popup is two pixels larger than the list in each direction, to hold the border.
        width = listRect.width + 2;
        int height = listRect.height + 2;

        // Clamps x inside the monitor: with a monitor 1920 wide, a button at x=1800 and a popup
        // 302 wide, x becomes 1920-302 = 1618.
        int x = Math.max(parentRect.x, displayRect.x);
        if (x + width > (displayRect.x + displayRect.width)) {
            x = displayRect.x + displayRect.width - width;
        }
        // By default the popup opens directly below the button.
        int y = parentRect.y + comboSize.y;
        // If it overflows the bottom, the larger of the space above and below is used. Example:
        // monitor y=0, height 1000; button y=900, height 30, so y=930, and popup height 302.
        // Upwards 900-302 >= 0 gives 302; downwards 1000-930 gives 70. So it opens upward at y=598
        // and the list is 300 high.
        if (y + height > displayRect.y + displayRect.height) {
            int popUpwardsHeight = parentRect.y - height < displayRect.y
                ? parentRect.y - displayRect.y
                : height;

            int popDownwardsHeight = (displayRect.y + displayRect.height) - y;

            if (popUpwardsHeight > popDownwardsHeight) {
                height = popUpwardsHeight;
                y = parentRect.y - popUpwardsHeight;
            } else {
                height = popDownwardsHeight;
            }

            listRect.height = height - 2;
        }

        list.setSize(listRect.width, listRect.height);

        popup.setLocation(x, y);
        popup.setPopupShellSize(new Point(width, height));
        // Once the open effect runs, the list takes focus and the scroll filter is registered; it
        // is removed first so it is never added twice.
        popup.runningEffect(SWT.OPEN, () -> {
            list.forceFocus();
            // 注册滚动条事件过滤器，父组件滚动时关闭弹出框
            display.removeFilter(SWT.Selection, filter);
            display.addFilter(SWT.Selection, filter);
        });
    }
    
    /**
     * The preferred size is the icon plus spacing plus text, with both margins added to the width;
     * the height is the text height unless a height hint is given.
     */
    @Override
    public Point computeSize(int wHint, int hHint, boolean changed) {
        checkWidget();
        Point e = getTotalSize(image, text);
        if (wHint == SWT.DEFAULT) {
            e.x += leftMargin + rightMargin;
        } else {
            e.x = wHint;
        }
        if (hHint != SWT.DEFAULT) {
            e.y = hHint;
        }
        return e;
    }
    
    private Point getTotalSize(Image image, String text) {
        Point size = new Point(0, 0);
        Point textSize = gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
        // The icon is scaled to the text height, so its width follows the image's aspect ratio.
        Point scaledImage = getScaledImageSize(image, textSize.y);
        size.x = textSize.x + spacing + scaledImage.x;
        size.y = textSize.y;
        return size;
    }
    
    /**
     * Always returns an empty string.
     */
    public String getToolTipText () {
        checkWidget();
        return "";
    }
        
    /**
     * The background and text colours follow popup.isOpen(), and the background is a rounded
     * rectangle with 6-pixel corner arcs.
     */
    void onPaint (GC gc) {
        Rectangle rect = getClientArea();
        // 检查区域是否存在
        if (rect.width == 0 || rect.height == 0) return;
        // 设置背景颜色
        gc.setBackground(popup.isOpen() ? this.selectBackground : this.normalBackground);
        // 绘制圆角矩形背景
        gc.fillRoundRectangle(0, 0, rect.width, rect.height, 6, 6);
        
        // 计算文本位置
        Point textSize = this.gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
        // Centres the text vertically: a 30-pixel-high button and 16-pixel text give textY = 7.
        int textY = (rect.height - textSize.y) / 2;
        
        // 计算图标位置和大小
        Point scaledImage = getScaledImageSize(image, textSize.y);
        int imageWidth = scaledImage.x;
        int imageHeight = scaledImage.y;
        int imageY = (rect.height - imageHeight) / 2;
        
        // 绘制图标 - 使用高质量绘制
        gc.setAntialias(SWT.ON);
        gc.setInterpolation(SWT.HIGH);
        // 绘制图标（缩放到适合大小）
        Rectangle originalBounds = image.getBounds();
        // The whole source image is drawn into the scaled rectangle at leftMargin, centred
        // vertically.
        gc.drawImage(image, 
                     0, 0, originalBounds.width, originalBounds.height, // 源区域（原始图标）
                     leftMargin, imageY, imageWidth, imageHeight // 目标区域（缩放后）
        );
        
        // 计算文本起始位置
        int textX = leftMargin + imageWidth + spacing;
        
        // 绘制文本
        gc.setForeground(popup.isOpen() ? this.selectForeground : this.normalForeground);
        gc.setFont(this.font);
        gc.drawText(text, textX, textY, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
    }
    
    /**
     * 获取缩放后的图标尺寸，保持宽高比
     * @param image 原始图标
     * @param textHeight 文本高度
     * @return 缩放后的图标尺寸
     */
    private Point getScaledImageSize(Image image, int textHeight) {
        // Keeps the aspect ratio: a 64x32 image with 16-pixel text has scale 0.5 and gives 32x16;
        // an image of zero height gives 0x0, which avoids dividing by zero.
        Rectangle bounds = image.getBounds();
        int originalWidth = bounds.width;
        int originalHeight = bounds.height;
        
        if (originalHeight == 0) {
            return new Point(0, 0);
        }
        
        // 计算缩放比例，基于文本高度
        float scale = (float) textHeight / originalHeight;
        int scaledWidth = Math.round(originalWidth * scale);
        
        return new Point(scaledWidth, textHeight);
    }

    /**
     * The font is also applied to the list and to the measuring GC, so computeSize and onPaint
     * measure with the font that is drawn.
     */
    @Override
    public void setFont(Font font) {
        super.setFont(font);
        this.font = font;
        list.setFont(font);
        gc.setFont(font);
        redraw();
    }
    
    /**
     * Releases the measuring GC and the icon, and clears the text.
     */
    void onDispose (Event event) {
        // 销毁事件可能会触发多次，避免重复释放资源
        if (ignoreDispose) {
            ignoreDispose = false;
        } else {
            gc.dispose(); gc=null;
            ignoreDispose = true;
            this.text = null;
            if (image != null) image.dispose();
            image = null;
        }
    }
    
    @Override
    public Shell getShell () {
        checkWidget();
        // When the widget's shell has changed, the old shell (if still alive) loses the Deactivate
        // listener and the cache is updated.
        Shell shell = super.getShell();
        if (shell != _shell) {
            if (_shell != null && !_shell.isDisposed()) { _shell.removeListener(SWT.Deactivate, listener); }
            _shell = shell;
        }
        return _shell;
    }

    @Override
    public boolean isFocusControl () {
        checkWidget();
        // Focus inside the list or the popup also counts as focus for the button, so that closing
        // the popup returns focus to the button.
        Predicate<Control> checkFocusControl = (Control ctx) -> {
            if (ctx != null && !ctx.isDisposed() && ctx.isFocusControl()) return true;
            return false;
        };
        if (checkFocusControl.test(list) || checkFocusControl.test(popup)) return true;
        return super.isFocusControl();
    }
    
    /**
     * Returns half of the font's line height, taken from the measuring GC.
     */
    public int getFontHeight() {
        return gc.getFontMetrics().getHeight() / 2;
    }
}
