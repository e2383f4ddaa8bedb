/*
 * Stores the keypad panel JSON of the session's open project in two places: the per-session cache
 * and an encrypted file under the project folder.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.FileUtil;

import org.springframework.stereotype.Service;

/**
 * 面板（按键）数据
 */
@Service
public class PanelService {

    /**
     * 保存面板数据到缓存和 config/keypad.ke
     */
    public synchronized void savePanel(String keypadData) throws Exception {
        WebSession session = SessionUtil.getSession();
        // The text is parsed before anything is stored, so malformed JSON throws and leaves both
        // the cache and the file untouched. The cache is set before the file is written, so a
        // failed write leaves the cache ahead of the disk. The method is synchronized on the
        // service bean, so two saves cannot interleave their cache and file steps.
        CacheDataUtil.getCacheData(session).setPanel(JSONObject.parseObject(keypadData));
        FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.PANEL_INFO_PATH), keypadData);
    }
}
