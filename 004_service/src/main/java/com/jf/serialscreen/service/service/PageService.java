/*
 * Keeps a session's page tree and its per-UI property files under the project's "ui" directory.
 * Each public method first makes sure that directory exists through createUI. It then edits the
 * tree object cached by CacheDataUtil in place and writes the tree back to the INTERFACE_INFO_PATH
 * file. It also touches the property file named by the UI id, after resolveUIFile has checked that
 * id. The public methods are synchronized on this service instance, so edits from all sessions run
 * one at a time.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.Language;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.service.vo.CacheDataVo;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 页面组件操作
 *
 */
@Service
public class PageService {

    private static final Logger logger = LoggerFactory.getLogger(PageService.class);

    /**
     * 新建uI信息目录
     */
    private File createUI() {
        // Returns the session's "ui" directory, creating it with any missing parents. If mkdirs
        // fails, the call ends in a CoreException instead of returning a directory that does not
        // exist.
        WebSession session = SessionUtil.getSession();
        File uiDirectory = new File(FileUtil.toFullPath(session, "ui"));
        if (uiDirectory.exists()) {
            return uiDirectory;
        }
        if (uiDirectory.mkdirs()) {
            return uiDirectory;
        }
        throw new CoreException(Language.getInstance().OperationFailure);
    }

    /**
     * 获取uI目录下的页面属性文件
     *
     * @param uiDirectory uI目录
     * @param uiId        页面目录id
     * @return 页面属性文件
     */
    private File resolveUIFile(File uiDirectory, String uiId) {
        // Normalizing both paths folds "." and ".." before the prefix test, so an id that climbs
        // out of the directory, or names the directory itself, is rejected. Example: base /p/ui
        // with uiId "a/../../x" gives /p/x, which is not under /p/ui, so it throws. A uiId of "."
        // gives /p/ui itself and also throws.
        Path base = uiDirectory.toPath().toAbsolutePath().normalize();
        Path target = base.resolve(uiId).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new CoreException(Language.getInstance().OperationFailure);
        }
        // The returned File keeps the id as given; only the check uses the normalized form.
        return new File(uiDirectory, uiId);
    }

    /**
     * 保存页面树的结构信息
     *
     * @param uiInfo 页面信息
     * @throws Exception 保存错误时抛出异常
     */
    public synchronized void saveUserInterfaceInfo(String uiInfo) throws Exception {
        createUI();
        WebSession session = SessionUtil.getSession();
        CacheDataVo cacheData = CacheDataUtil.getCacheData(session);
        // Malformed JSON throws from parseObject before the file is written. After a successful
        // parse, the cache is replaced before the file write.
        cacheData.setUIInfo(JSONObject.parseObject(uiInfo));
        FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH), uiInfo);
    }

    /**
     * 删除页面信息
     *
     * @param uiId 页面目录id
     * @throws Exception 删除失败抛出异常
     */
    public synchronized void deleteUserInterfaceInfo(String uiId) throws Exception {
        File uiDirectory = createUI();
        WebSession session = SessionUtil.getSession();
        // Edits the cached tree object itself, so later cache readers see the change.
        JSONObject uiInfo = CacheDataUtil.getCacheUIInfo(session);
        JSONArray uiInfos = uiInfo.getJSONArray("UIInfo");
        // Removes every entry whose "id" equals uiId. A missing "UIInfo" array counts as nothing
        // removed, and the tree file is rewritten only when something was removed.
        boolean removeIf = uiInfos != null && uiInfos.removeIf(info -> uiId.equals(((JSONObject) info).getString("id")));
        if (removeIf) {
            FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH), uiInfo.toJSONString());
        }

        // The property file is deleted whether or not the tree held the id.
        File uiInfoProperties = resolveUIFile(uiDirectory, uiId);
        if (uiInfoProperties.exists()) {
            FileUtil.forceDelete(uiInfoProperties);
        }
    }

    /**
     * 删除页面
     *
     * @param uiId   页面信息uiId
     * @param pageId 页面组件id
     * @throws Exception 删除失败时抛出异常
     */
    public synchronized void deletePage(String uiId, String pageId) throws Exception {
        File uiDirectory = createUI();

        WebSession session = SessionUtil.getSession();
        JSONObject uiInfo = CacheDataUtil.getCacheUIInfo(session);
        JSONArray uiInfos = uiInfo.getJSONArray("UIInfo");
        if (uiInfos != null) {
            for (int i = 0; i < uiInfos.size(); i++) {
                JSONObject info = uiInfos.getJSONObject(i);
                if (uiId.equals(info.getString("id"))) {
                    // In the matching UI entry, pageId is removed from Page, then SubPage, then
                    // Window. The first list that held it ends the whole outer loop through break.
                    JSONObject pageTree = info.getJSONObject("pageTree");
                    JSONArray pages = pageTree.getJSONArray("Page");
                    if (pages.removeIf(page -> pageId.equals(((JSONObject)page).getString("id")))) {
                        break;
                    }
                    JSONArray subPages = pageTree.getJSONArray("SubPage");
                    if (subPages.removeIf(subPage -> pageId.equals(((JSONObject)subPage).getString("id")))) {
                        break;
                    }
                    JSONArray windows = pageTree.getJSONArray("Window");
                    if (windows.removeIf(window -> pageId.equals(((JSONObject)window).getString("id")))) {
                        break;
                    }
                }
            }
        }
        // The tree file is rewritten even when nothing was removed.
        String uiInfoJSONString = uiInfo.toJSONString();
        FileUtil.saveFile(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH), uiInfoJSONString);

        File uiInfoProperties = resolveUIFile(uiDirectory, uiId);
        if (uiInfoProperties.exists()) {
            // This path reads the property file with readEncryptFile and rewrites it only when
            // pageId is one of its keys.
            JSONObject uiInfoPropertiesJson = JSONObject.parseObject(FileUtil.readEncryptFile(uiInfoProperties));
            if (uiInfoPropertiesJson.containsKey(pageId)) {
                uiInfoPropertiesJson.remove(pageId);
                saveUIInfo(uiInfoProperties, uiInfoPropertiesJson.toJSONString());
            }
        }
    }

    /**
     * 保存属性
     *
     * @param params 属性参数
     */
    public synchronized void saveProperties(String params) {
        File uiDirectory = createUI();
        // params is a JSON array of objects with uiId, id and properties; each properties object
        // is stored under key id in the file for its uiId.
        JSONArray paramArray = JSONObject.parseArray(params);
        for (int i = 0; i < paramArray.size(); i++) {
            JSONObject paramsJson = paramArray.getJSONObject(i);
            String uiId = paramsJson.getString("uiId");
            // Resolved outside the try, so a rejected uiId throws without the error log below.
            File uiInfoProperties = resolveUIFile(uiDirectory, uiId);
            try {
                JSONObject properties = paramsJson.getJSONObject("properties");
                if (properties != null) {
                    String id = paramsJson.getString("id");
                    if (uiInfoProperties.exists()) {
                        // Merges into the existing object. A file holding {"p1":{...}} that
                        // receives id "p2" ends with both keys, and a repeated id replaces the old
                        // value.
                        JSONObject uiInfoPropertiesJson = JSONObject.parseObject(FileUtil.readToString(uiInfoProperties,"{}"));
                        uiInfoPropertiesJson.put(id, properties);
                        saveUIInfo(uiInfoProperties, uiInfoPropertiesJson.toJSONString());
                    } else if (uiInfoProperties.createNewFile()) {
                        saveUIInfo(uiInfoProperties, JSONObject.toJSONString(Map.of(id, properties)));
                    }
                }
            } catch (Exception e) {
                // Any failure is logged with the file path and rethrown as a CoreException, which
                // stops the loop; earlier entries stay saved.
                logger.error("SaveProperties error{}", uiInfoProperties.getPath(), e);
                throw new CoreException(Language.getInstance().OperationFailure);
            }
        }
    }

    /**
     * uI保存
     *
     * @param uiInfoProperties uI文件
     * @param content          内容
     */
    private synchronized void saveUIInfo(File uiInfoProperties, String content) throws Exception {
        // Callers already hold this instance's lock, and Java monitors are reentrant, so this
        // synchronized does not block them.
        FileUtil.saveFile(uiInfoProperties, content);
    }
}
