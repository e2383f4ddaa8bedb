/*
 * Tree node of the menu model with an id, a value of any type and child items; the child list
 * starts empty, so a leaf has an empty list unless setItems stores null.
 */
package com.jf.serialscreen.rcp.window.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * data/menu.json 中的一个菜单项；id 为 MenuItemModel，value 为文档或文件夹等路径
 */
public class MenuEntity {

	private MenuItemModel id;

	private Object value;

	private List<MenuEntity> items = new ArrayList<>();

	public MenuItemModel getId() {
		return id;
	}

	public void setId(MenuItemModel id) {
		this.id = id;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<MenuEntity> getItems() {
		return items;
	}

	public void setItems(List<MenuEntity> items) {
		this.items = items;
	}
}
