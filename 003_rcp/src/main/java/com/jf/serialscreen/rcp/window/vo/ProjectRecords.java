/*
 * Mutable bean for a recently opened project or module; TitleItem reads its sid as the tab's
 * identity, and the other fields hold name, kind, location and last update time.
 */
package com.jf.serialscreen.rcp.window.vo;

import java.util.Date;

/**
 * 最近打开的工程或模块，也是打开的标签页的身份
 */
public class ProjectRecords {

	private String sid;

	private String id;

	private String name;

	/**
	 * Project 或 CustomModule
	 */
	private String type;

	private String path;

	/**
	 * The given Date object is stored and returned as is, so changes made through it show in this
	 * record.
	 */
	private Date lastUpdateTime;

	/**
	 * Leaves every field null.
	 */
	public ProjectRecords() {
	}

	public ProjectRecords(String sid, String id, String name, String type, String path, Date lastUpdateTime) {
		this.sid = sid;
		this.id = id;
		this.name = name;
		this.type = type;
		this.path = path;
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(Date lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}
}
