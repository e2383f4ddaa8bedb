/*
 * Asks the upgrade service for a newer IDE version, and after an upgrade records success and the
 * current version code in the instance preferences node rcp. Both methods take version values from
 * VersionInfo.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.rcp.communication.UpgradeHttpInterface;
import com.jf.serialscreen.rcp.communication.UpgradeOperateStatus;
import com.jf.serialscreen.rcp.vo.IDEUpgradeRecord;
import com.jf.serialscreen.service.info.VersionInfo;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public class UpgradeUtil {

	/**
	 * 检查IDE升级记录
	 */
	public static IDEUpgradeRecord checkIDEUpdate() {
		IDEUpgradeRecord upgradeIDEVersoin = new IDEUpgradeRecord();
		JSONObject data = UpgradeHttpInterface.checkIDEUpdate(VersionInfo.getIdeMainVersionCode(), VersionInfo.getIdeVersionCode());
		if(data != null) {
			UpgradeOperateStatus status = (UpgradeOperateStatus)JSON.toJavaObject(data, UpgradeOperateStatus.class);
			// Any nonzero status keeps the empty record created first; only status 0 with data
			// parses the payload, turned back into text and parsed again into the record type.
			if(status.getStatus() == 0) {
				if(status.getData() == null) {
					upgradeIDEVersoin = new IDEUpgradeRecord();
				}else {
					upgradeIDEVersoin = (IDEUpgradeRecord)JSON.toJavaObject(JSON.parseObject(status.getData().toString()), IDEUpgradeRecord.class);
				}
			}
		}else {
			upgradeIDEVersoin = new IDEUpgradeRecord();
		}
		// Every path, even a failed or empty check, ends with the running version filled in, so
		// callers can always compare against it.
		upgradeIDEVersoin.setCurVersion(VersionInfo.getVersion());
		upgradeIDEVersoin.setCurVersionCode(VersionInfo.getIdeVersionCode());
		return upgradeIDEVersoin;
	}
	
	
	/**
	 * 更新ide数据库版本信息
	 */
	public static void updateEclipsePreferences() {
		//升级完成，记录升级状态信息
		IEclipsePreferences node = InstanceScope.INSTANCE.getNode("rcp");
		node.putBoolean("isPluginIsSuccess", true);
	    node.putInt("startDbVersion", VersionInfo.getIdeVersionCode());
	    try {
	      node.flush();
	    } catch (BackingStoreException e) {
	      e.printStackTrace();
	    }
	}
}
