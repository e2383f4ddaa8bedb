/*
 * Keeps process-wide clipboard state in static fields: copied strings stored under a key, each
 * tagged with the sid that stored it, plus at most one style brush. Entries from different sids
 * share one map, so removing by sid drops only the entries tagged with that sid.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.vo.CopyData;
import com.jf.serialscreen.rcp.vo.StyleBrush;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataCacheUtil {

	public static final Map<String, CopyData> COPY_MAP = new HashMap<String, CopyData>();

	public static StyleBrush STYLE_BRUSH;


	public static void putCopyData(String sid, String key, String value) {
		// A repeated key replaces the earlier entry, even when that entry came from another sid.
		COPY_MAP.put(key, new CopyData(sid, value));
	}

	public static void removeCopyData(String sid) {
		// Removes through the iterator so that deleting during the walk does not throw
		// ConcurrentModificationException.
		Iterator<Map.Entry<String, CopyData>> iterator = COPY_MAP.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, CopyData> entry = iterator.next();
			CopyData copyData = entry.getValue();
			if (copyData.getSid().equals(sid)) {
				iterator.remove();
			}
		}
	}

	public static String getCopyData(String key) {
		if (COPY_MAP.containsKey(key)) {
			CopyData data = COPY_MAP.get(key);
			return data.getValue();
		}
		// A key that is not present yields an empty string rather than null.
		return "";
	}


	public static void putStyleBrush(String sid, String value) {
		// Only one brush is held, so a new brush replaces the previous one whatever its sid.
		STYLE_BRUSH = new StyleBrush(sid, value);
	}

	public static StyleBrush getStyleBrush() {
		return STYLE_BRUSH;
	}

	public static void removeStyleBrush() {
		STYLE_BRUSH = null;
	}

}
