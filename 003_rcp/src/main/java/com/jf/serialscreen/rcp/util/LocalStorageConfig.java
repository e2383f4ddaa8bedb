/*
 * Provides a key/value store, keyed by names such as the recent-project list, on top of the
 * plugin's JFace preference store. The JSON-array overloads take a list of keys or a key/value
 * pair. Reading returns a JSON object that maps each key to its stored string. Writing stores the
 * pair, flushes preferences and returns the value.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.rcp.Activator;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class LocalStorageConfig {

	private static final IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();

	public static final String recentProjects = "serialscreen_recentProjects";
	public static final String ipOptions = "serialscreen_ipOptions";
	public static final String aiConfigs = "serialscreen_aiConfigs";

	public static JSONObject getLocalStorage(JSONArray array) {
		JSONObject localStorageJson = new JSONObject();
		for (int i = 0; i < array.size(); i++) {
			String key = array.getString(i);
			// Each key is read separately, so keys that were never set appear with their default
			// value.
			localStorageJson.put(key, getLocalStorage(key));
		}
		return localStorageJson;
	}

	public static String getLocalStorage(String key) {
		String value = preferenceStore.getString(key);
		// An unset key comes back from the store as its default value, which is an empty string
		// for strings.
		return (value == null) ? "" : value;
	}

	public static String setLocalStorage(JSONArray array) {
		// Index 0 is the key and index 1 is the value; any further elements are ignored.
		return setLocalStorage(array.getString(0), array.getString(1));
	}

	public static String setLocalStorage(String key, String value) {
		preferenceStore.putValue(key, value);
		Preferences prefs = InstanceScope.INSTANCE.getNode("rcp");
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		return value;
	}

}
