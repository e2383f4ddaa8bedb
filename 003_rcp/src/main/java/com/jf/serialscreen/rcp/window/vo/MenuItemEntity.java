/*
 * Describes one menu entry: its kind, label, optional image and payload, disabled and checked
 * flags, and child entries that form a tree through addChildren.
 */
package com.jf.serialscreen.rcp.window.vo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class MenuItemEntity {
	private MenuItemModel model;
	private String text;
	private Image image;
	private boolean disable = false;
	private Object data;
	private boolean check = false;
	private List<MenuItemEntity> children = new ArrayList<MenuItemEntity>();

	public MenuItemEntity(MenuItemModel model) {
		this(model, "", null, null);
	}

	public MenuItemEntity(MenuItemModel model, String text, Image image) {
		this(model, text, image, null);
	}

	/**
	 * A literal null third argument binds to the Image constructor rather than this one, because
	 * Java picks the more specific parameter type.
	 */
	public MenuItemEntity(MenuItemModel model, String text, Object data) {
		this(model, text, null, data);
	}

	public MenuItemEntity(MenuItemModel model, String text, Image image, Object data) {
		this.model = model;
		this.text = text;
		this.image = image;
		this.data = data;
	}

	public MenuItemModel getModel() {
		return model;
	}

	public String getText() {
		return text;
	}

	public Image getImage() {
		return image;
	}

	public boolean isDisable() {
		return disable;
	}

	public void setDisable(boolean disable) {
		this.disable = disable;
	}

	public Object getData() {
		return data;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}

	public void addChildren(MenuItemEntity entity) {
		children.add(entity);
	}

	/**
	 * Returns the live list, so callers that add or remove through it change this entity's
	 * children directly.
	 */
	public List<MenuItemEntity> getChildren() {
		return children;
	}

	public boolean hasChildren() {
		// The list is set at construction and never reassigned here, so the null test only matters
		// for outside changes.
		if (children == null || children.isEmpty()) {
			return false;
		}
		return true;
	}
}
