/*
 * Draws one row of the drop-down menu as a double-buffered canvas that cannot take focus. Painting
 * fills the background according to the selection state, draws an optional icon scaled to the text
 * height at the left margin, then the text, and on the right either a filled triangle for items
 * with children or a check image for checked items. Text of PROJECT items is shortened with an
 * ellipsis when the shell is at the list's maximum width. computeSize measures the content through
 * getTotalSize and stores the largest height seen in the shared static MenuConstant.itemHeight, so
 * items sized later are never shorter than earlier ones.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.resources.ImageService;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.MenuItemModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * MenuItem类表示下拉列表框中的一个选项
 */
class MenuItem extends Canvas {
	
	/**
	 * Changed only through setSelect, which repaints when the value changes.
	 */
	private boolean select = false; // 该选项目前是否被选中
    private boolean hasChildren = false; // 该选项是否具有子级
    private MenuItemEntity menuItemEntity; // 该选项对应的数据
    
    private Color selectionBColor = ColorService.getInstance().getColor("MENU_ITEM_SELECTED_BG_COLOR");
    private Color selectionTColor = ColorService.getInstance().getColor("MENU_ITEM_SELECTED_TEXT_COLOR");
    private Color defaultBColor = ColorService.getInstance().getColor("MENU_ITEM_UNSELECTED_BG_COLOR");
    private Color defaultTColor = ColorService.getInstance().getColor("MENU_ITEM_UNSELECTED_TEXT_COLOR");
    private Color childrenColor = ColorService.getInstance().getColor("MENU_SUBMENU_ARROW_COLOR");
    private Image checkImage = ImageService.getInstance().getImage("check.png");
    
    private static final String ELLIPSIS = "...";
    
    private JMenuList menuList;
    

    
	/**
	 * MenuItem的构造函数，创建一个菜单项
	 * 
	 * @param menuList 菜单项所在的菜单列表
	 * @param parent 菜单项的父组件
	 * @param menuItemEntity 菜单项的数据实体
	 */
	MenuItem(JMenuList menuList, Composite parent, MenuItemEntity menuItemEntity) {
		// SWT.NO_FOCUS stops a row from taking keyboard focus away from the list.
		super(parent, SWT.DOUBLE_BUFFERED | SWT.NO_FOCUS);
		this.menuList = menuList;
		this.menuItemEntity = menuItemEntity;
		// Read once at construction; later changes to the entity's children do not affect the
		// arrow or the size.
		this.hasChildren = menuItemEntity.hasChildren();
		addListener();
	}

	private void addListener() {
        // 事件监听器，处理各种事件
        Listener listener = (Event event) -> {
            switch (event.type) {
                case SWT.Paint: { // 绘制事件
                	// 绘制选项
                	onPaint(event);
                    break;
                }
                // Focus changes only trigger a repaint; the colours depend on select alone.
                case SWT.FocusIn: // 获取焦点
                case SWT.FocusOut: { // 失去焦点
                	redraw (); // 重绘选项
                	break;
                }
                default:
                	break;
            }
        };
        
        // 注册事件监听器
        int[] events = new int [] {
                SWT.Paint, SWT.FocusIn, SWT.FocusOut
        };
        for (int i= 0; i<events.length; i++) addListener (events [i], listener);
	}

	private void onPaint(Event event) {
		Rectangle rect = getClientArea();
        // 检查区域是否存在
        if (rect.width == 0 || rect.height == 0) return;
		
        GC gc = event.gc;
        // 绘制背景
        gc.setBackground(select ? selectionBColor : defaultBColor);
        // 绘制背景
        gc.fillRectangle(rect);
        
        Image image = menuItemEntity.getImage(); // 菜单项的图标
        String text = menuItemEntity.getText(); // 菜单项的文本

        Point textSize = gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
        
        int imageWidth = 0;
        if (image != null) {
        	Rectangle itemImageRect = image.getBounds();
        	imageWidth = itemImageRect.width;
        	int imageHeight = itemImageRect.height;
        	// Scales the icon to the text height: a 32x32 icon with 16-pixel text is drawn at
        	// 16x16.
        	float sc = (float) textSize.y / imageHeight; 
        	imageWidth = (int)(imageWidth * sc);
        	imageHeight = (int)(imageHeight * sc);
            gc.setAntialias(SWT.ON);
            gc.setInterpolation(SWT.HIGH);
            gc.drawImage(image, 
        			0, 0, itemImageRect.width, itemImageRect.height,
        			MenuConstant.leftMargin, (rect.height - imageHeight) / 2,
        			imageWidth, imageHeight);
        }
        
        // 计算文本起始位置
        int textX = MenuConstant.leftMargin + (image != null ? imageWidth + MenuConstant.spacing : 0);
        // Centres the text vertically in the row.
        int textY = (rect.height - textSize.y) / 2;
        
		gc.setForeground(select ? selectionTColor : defaultTColor);

		// 项目类型的菜单项，列表达到最大宽度时截断文本
		if (MenuItemModel.PROJECT == menuItemEntity.getModel()) {
            Point minMaxWidth = menuList.getMinMaxWidth();
            int maxWidth = minMaxWidth.y;
            Rectangle shellRectangle = this.getShell().getClientArea();
            // Text is shortened only when the shell's client width minus its 2-pixel border equals
            // the list's maximum width, that is, when the list has reached its widest.
            if (shellRectangle.width - 2 == maxWidth) {
            	// The space left for text is the shell width minus the text start minus one more
            	// left margin on the right.
            	text = shortenText(gc, text, shellRectangle.width - textX - MenuConstant.leftMargin);
            }
		}
		
        // 绘制文本
        gc.drawText(text, textX, textY, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
        
        // 绘制子级标记
        if (hasChildren) {
            // For 18-pixel text: length 9 and offset 6, so the triangle points right, is 6 wide
            // and 9 tall, and ends leftMargin from the right edge.
            int length = textSize.y /2;
            int offset = length-(length/3);
            gc.setBackground(childrenColor);
            int x1 = rect.width - MenuConstant.leftMargin - offset, y1 = (rect.height - length)/2;
            int x2 = x1 + offset, y2 = y1 + length/2;
            int x3 = x1, y3 = y1 + length;
            gc.fillPolygon(new int[] {x1, y1, x2, y2, x3, y3});
		} else if (menuItemEntity.isCheck()) { // 绘制选中标记
			Rectangle bounds = checkImage.getBounds();
			int checkWidth= bounds.width;
			int checkHeight = bounds.height;
			float sc = (float) textSize.y / checkHeight; 
			checkWidth = (int)(checkWidth * sc);
			checkHeight = (int)(checkHeight * sc);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(checkImage,
					0, 0, bounds.width, bounds.height,
					rect.width - MenuConstant.leftMargin - checkWidth, (rect.height - checkHeight)/2,
					checkWidth, checkHeight);
		}
	}
	
	/**
	 * 获取菜单项内容的宽度和高度（包括文本、箭头标记和间距）
	 * 
	 * @return 菜单项内容的宽度和高度
	 */
	public Point getTotalSize() {
		Point size = new Point(0, 0);

        // A temporary GC is created for measuring and disposed before returning.
        GC gc = new GC(this);

        String text = menuItemEntity.getText(); // 菜单项的文本

        // 计算文本的宽度和高度
        Point e = gc.textExtent(text, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT);
        size.x += e.x;
        size.y += e.y;
        
        // 如果有子节点，需要添加箭头宽度和间距
        if (hasChildren) {
        	// The arrow takes one text height of width plus spacing.
        	size.x += MenuConstant.spacing;
        	size.x += e.y;
		}
		MenuItemModel model = menuItemEntity.getModel();
		// 语言类型的菜单项需要额外的宽度和间距
		if (MenuItemModel.LANG == model) {
			size.x += MenuConstant.spacing;
			size.x += e.y;
		}
		// 有图标时加上图标（按文本高度缩放）的宽度和间距，与绘制时一致
		Image image = menuItemEntity.getImage();
		if (image != null) {
			Rectangle imageRect = image.getBounds();
			// Uses the same text-height scaling as onPaint, so the measured width matches the
			// drawn width.
			size.x += (int) (imageRect.width * ((float) e.y / imageRect.height)) + MenuConstant.spacing;
		}

        // 释放GC资源
        gc.dispose();
        
		return size;
	}
	
    @Override
    public Point computeSize (int wHint, int hHint) {
        checkWidget();
        Point e = getTotalSize();
        if (wHint == SWT.DEFAULT) {
        	e.x += MenuConstant.leftMargin + MenuConstant.rightMargin;
        } else {
        	e.x = wHint;
        }
        if (hHint == SWT.DEFAULT) {
        	e.y += MenuConstant.topMargin + MenuConstant.bottomMargin;
        } else {
        	e.y = hHint;
        }
        // 项目的高度使用多个项目的的最大高度的值
        e.y = MenuConstant.itemHeight = Math.max(MenuConstant.itemHeight, e.y);
        return e;
    }
    
    @Override
    public Point computeSize (int wHint, int hHint, boolean changed) {
        return computeSize(wHint, hHint);
    }
    
	/**
	 * 此方法是截取给定的文本，使其宽度不大于给定的宽度，剩余的文本使用“...”来表现
	 * 
	 * @param gc GC句柄
	 * @param t 给定的文本
	 * @param width 文本的最大宽度
	 * @return 截取后的文本
	 */
	protected String shortenText(GC gc, String t, int width) {
		if (t == null)
			return null;
		// If the limit is no wider than the ellipsis, the text is returned unchanged.
		int w = gc.textExtent(ELLIPSIS, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_MNEMONIC | SWT.DRAW_TRANSPARENT).x;
		if (width <= w) {
			return t;
		}
		width -= w;
		int l = t.length();
		StringBuilder truncated = new StringBuilder();
		int currentWidth = 0;
		// Adds characters while their summed widths fit in the space left after the ellipsis, then
		// appends the ellipsis; text that fits completely is returned without one.
		for (int i = 0; i < l; i++) {
			char c = t.charAt(i);
			Point extent = gc.stringExtent(String.valueOf(c));
			if (currentWidth + extent.x > width) {
				truncated.append(ELLIPSIS);
				break;
			}
			truncated.append(c);
			currentWidth += extent.x;
		}
		return truncated.toString();
	}

	public MenuItemEntity getMenuItemEntity() {
		return this.menuItemEntity;
	}

	/**
	 * Repaints only when the state actually changes.
	 */
	public void setSelect(boolean select) {
		checkWidget();
		if (this.select != select) {
			this.select = select;
			redraw ();
		}
	}

}
