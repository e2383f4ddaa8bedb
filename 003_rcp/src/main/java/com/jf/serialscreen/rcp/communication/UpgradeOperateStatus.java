package com.jf.serialscreen.rcp.communication;

/**
 * 升级服务器的应答 {status, msg, data}，status 为 0 表示成功
 */
public class UpgradeOperateStatus {

	private int status;

	private String msg;

	private Object data;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
