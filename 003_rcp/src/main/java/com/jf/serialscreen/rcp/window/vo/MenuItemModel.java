/*
 * Names each kind of menu entry a MenuItemEntity is tagged with; the values carry no data.
 */
package com.jf.serialscreen.rcp.window.vo;

public enum MenuItemModel {
	SPACE,
	NEW,
	NEW_PROJECT,
	NEW_MODULE,
	OPEN,
	RECENT,
	PROJECT,
	AI_CONFIG,
	DOWNLOAD,
	EXPORT,
	SAVEAS,
	AUTHCODE,
	IR_LEARNING,
	CONTROL_DRIVERS,
	CONTROL_TEMPLATES,
	SYSTEM,
	HELP,
	CHECK_UPDATE,
	OFFLINE_UPGRADE,
	ABOUT,
	NL,
	LANG,
	EXIT,
	RESTORE;
}
