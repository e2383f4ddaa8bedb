package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.service.info.AIInfo;
import com.jf.serialscreen.service.info.VersionInfo;

public class UrlUtil {
	
	private String path;
	
	private boolean first = true;
	
	private UrlUtil(String path) {
		this.path = path;
	}
	
	private String getJoin() {
		String join = first ? "?" : "&";
		first = false;
		return join;
	}
	
	public UrlUtil language() {
		append("lang", ConfigINIUtil.getNL());
		return this;
	}
	
	
	public UrlUtil version() {
		append("version", VersionInfo.getVersion());
		return this;
	}
	
	public UrlUtil buildTime() {
		append("buildTime", BuildTimeUtil.getBuildTime());
		return this;
	}
	
	public UrlUtil time() {
		append("t", String.valueOf(System.currentTimeMillis()));
		return this;
	}
	
	public UrlUtil ai() {
		append("ai", String.valueOf(AIInfo.isOpen()));
		return this;
	}
	
	public UrlUtil append(String key, String value) {
		path += getJoin() +  key + "=" + value;
		return this;
	}
	
	public String toUrl() {
		return path;
	}
	
	public static UrlUtil create(String url) {
		return new UrlUtil(url);
	}
}
