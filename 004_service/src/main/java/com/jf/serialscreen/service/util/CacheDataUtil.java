/*
 * Holds per-session project data in memory as one CacheDataVo per session id. The UI tree, panel
 * and flow JSON are each read from the project's files on the first request and then served from
 * memory. Callers such as PageService edit the returned objects in place and save them themselves.
 * closeProject drops a session's entry after deleting images under ui/images that no UI
 * references. Theme image names, read from the running jar when the class loads, decide which of
 * those unreferenced images are kept.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.vo.CacheDataVo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存数据工具类
 *
 */
public class CacheDataUtil {
    private static final Logger logger = LoggerFactory.getLogger(CacheDataUtil.class);

    /**
     * jar包中主题图片名称
     */
    public static final List<String> themesImages = new ArrayList<>();

    /**
     * 缓存数据 key:sessionId
     */
    private static final Map<String, CacheDataVo> cacheData;
    static {
        String jarPath = CacheDataUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        if (jarPath.endsWith(".jar")) {
            try {
                List<String> jarFileNames = JarUtils.getJarFileNames(jarPath, "html" + File.separator + "themes");
                themesImages.addAll(jarFileNames);
            } catch (IOException e) {
                // A listing failure aborts class initialization, so every later use of this class
                // fails too.
                throw new RuntimeException(e);
            }
        }
        cacheData = new ConcurrentHashMap<>();
    }


    /**
     * 获取缓存数据
     *
     * @param session 客户登录session
     * @return 项目缓存数据
     */
    public static CacheDataVo getCacheData(WebSession session) {
        if (session == null) {
            throw new CoreException("Get cache data:session is empty");
        }
        String sessionId = session.getId();
        // computeIfAbsent atomically creates an empty CacheDataVo on the first access for a
        // session id; a null session throws instead.
        return cacheData.computeIfAbsent(sessionId, id -> new CacheDataVo());
    }

    /**
     * 获取界面信息缓存数据
     *
     * @param session 客户登录session
     * @return 界面树信息
     */
    public static JSONObject getCacheUIInfo(WebSession session) {
        CacheDataVo cacheData = getCacheData(session);
        // Returns whatever is cached, without the file read that getUIInfo does.
        return cacheData.getUIInfo();
    }

    /**
     * 获取界面信息缓存数据
     *
     * @param session 客户登录session
     * @return 界面树信息
     */
    public static JSONObject getUIInfo(WebSession session) {
        if (session == null) {
            logger.error("Get cache page:session is empty");
            return new JSONObject();
        }
        CacheDataVo cache = getCacheData(session);
        JSONObject uiInfo = cache.getUIInfo();
        if (uiInfo != null) {
            return uiInfo;
        } else {
            try {
                // On a cache miss the file is read with "{}" as fallback content and then parsed.
                // If reading or parsing throws, the error is logged and null is stored and
                // returned. A null session instead gives a fresh empty object.
                String uiInfoJsonString = FileUtil.readToString(new File(FileUtil.toFullPath(session, FilePath.INTERFACE_INFO_PATH)), "{}");
                uiInfo = JSONObject.parseObject(uiInfoJsonString);
            } catch (Exception e) {
                logger.error("Error in initializing page cache data", e);
            }
            cacheData.get(session.getId()).setUIInfo(uiInfo);
            return uiInfo;
        }
    }

    /**
     * 获取面板界面信息缓存数据
     *
     * @param session 客户端session
     * @return 面板信息
     */
    public static JSONObject getPanel(WebSession session) {
        if (session == null) {
            logger.error("Get cache panel:session is empty");
            return new JSONObject();
        }
        CacheDataVo cache = getCacheData(session);
        JSONObject panel = cache.getPanel();
        if (panel != null) {
            return panel;
        } else {
            try {
                // Same lazy load as getUIInfo, from PANEL_INFO_PATH.
                String panelJsonString = FileUtil.readToString(new File(FileUtil.toFullPath(session, FilePath.PANEL_INFO_PATH)), "{}");
                panel = JSONObject.parseObject(panelJsonString);
            } catch (Exception e) {
                logger.error("Error in initializing panel cache data", e);
            }
            cacheData.get(session.getId()).setPanel(panel);
            return panel;
        }
    }

    /**
     * 获取流缓存数据信息
     *
     * @param session 客户端session
     * @return 流信息
     */
    public static JSONObject getFlow(WebSession session) {
        if (session == null) {
            logger.error("Get cache flow:session is empty");
            return new JSONObject();
        }
        CacheDataVo cache = getCacheData(session);
        JSONObject flow = cache.getFlow();
        if (flow != null) {
            return flow;
        } else {
            try {
                // Same lazy load as getUIInfo, from FLOW_CONFIG_INFO_PATH.
                String jfFlowJsonString = FileUtil.readToString(new File(FileUtil.toFullPath(session, FilePath.FLOW_CONFIG_INFO_PATH)), "{}");
                flow = JSONObject.parseObject(jfFlowJsonString);
            } catch (Exception e) {
                logger.error("Error in initializing flow cache data", e);
            }
            cacheData.get(session.getId()).setFlow(flow);
            return flow;
        }
    }

    /**
     * 关闭项目
     *
     * @param session 客户端session
     */
    public static void closeProject(WebSession session) {
        String sessionId = session.getId();
        try {
            // Cleanup runs first because it reads the UI tree through this cache. The finally
            // removes the entry even if cleanup throws.
            cleanUnusedImage(session);
        } finally {
            cacheData.remove(sessionId);
        }
    }

    /**
     * 清理工程中没有使用的图标
     */
    private static void cleanUnusedImage(WebSession session) {
        try {
            // Any exception here is logged and swallowed, so closing never fails on cleanup.
            String projectPath = session.getProjectPath();
            //获取uiInfo信息
            JSONObject uiInfoJson = getUIInfo(session);
            JSONArray uiInfos = uiInfoJson.getJSONArray("UIInfo");
            // With no "UIInfo" array nothing is deleted. With an empty one the image directory is
            // never listed, so again nothing is deleted.
            if (uiInfos != null) {
                //获取project
                String projectFilePath = projectPath + File.separator + session.getProjectName();
                ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFilePath);
                String deviceName = projectInfo.getDeviceName();
                //获取设备类型
                JSONObject device = DeviceUtil.getDeviceByName(deviceName);
                String deviceType = device.getString("deviceType");
                //获取所有uiId
                List<String> infoIds = uiInfos.stream().map(o -> ((JSONObject) o ).getString("id")).collect(Collectors.toList());
                //获取uiInfo中的图片名称
                Set<String> allImageNames = new HashSet<>();
                List<File> allImageFiles = new ArrayList<>();
                for (String infoId : infoIds) {
                    // Each UI's property file is named by its id inside the ui directory.
                    File uiInfoProperties = new File(projectPath, "ui" + File.separator + infoId);
                    String uiInfoStr = FileUtil.readToString(uiInfoProperties, "{}");
                    //源图片路径
                    File sourceImageDirectory = new File(projectPath, "ui" + File.separator + "images");
                    if (sourceImageDirectory.exists()) {
                        JsonNode properties = JacksonSingleton.toTree(uiInfoStr);
                        // findValues gathers every field named "image" at any depth; blank values
                        // are dropped.
                        List<String> imageNames = properties.findValues("image").stream().map(j -> j.asText("")).filter(StringUtils::isNotBlank).collect(Collectors.toList());

                        allImageNames.addAll(imageNames);
                        //源图片文件
                        List<File> sourceImageFiles = FileUtil.list(sourceImageDirectory);
                        allImageFiles.addAll(sourceImageFiles);
                    }
                }
                for (File sourceImageFile : allImageFiles) {
                    String imageName = sourceImageFile.getName();
                    // A file is deleted when no UI references its name and it is not a kept theme
                    // image. Theme images are kept unless deviceType is "Keypad". Example: an
                    // unreferenced bg.png listed in themesImages is kept on other devices but
                    // deleted on a Keypad device.
                    if (!allImageNames.contains(imageName) && !(!"Keypad".equals(deviceType) && themesImages.contains(imageName)) && sourceImageFile.exists()) {
                        FileUtil.forceDelete(sourceImageFile);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error deleting unused images in the project", e);
        }
    }
}
