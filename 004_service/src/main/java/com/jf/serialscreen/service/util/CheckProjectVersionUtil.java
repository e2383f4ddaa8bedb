/*
 * Checks whether a project file can be opened by this IDE and converts it when needed.
 * isConvertProject reads the project's ProjectInfo and rejects a missing file, another brand, a
 * different main version or a newer version. It returns true when the project can open without
 * conversion. executableUpgrade, also used for custom modules, reports whether a version gap
 * contains any conversion step. convert runs those steps by reflection on ConvertUtil and writes
 * the IDE's version and compatibility codes back to the file.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.Language;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.constant.ResultCode;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.VersionInfo;

import java.io.File;
import java.lang.reflect.Method;

import org.apache.commons.io.FilenameUtils;

/**
 * 检查项目版本工具
 *
 */
public class CheckProjectVersionUtil {

    /**
     * 检查项目是否兼容
     *
     * @param projectFullPath 项目路径
     * @return true:项目版本兼容，无需转换
     */
    public static boolean isConvertProject(String projectFullPath) throws Exception {
        File projectFile = new File(projectFullPath);
        if (!projectFile.exists()) {
            ProjectFacade.cleanProjectHistory(projectFullPath);
            throw new CoreException(ResultCode.FILE_NOT_FOUND.getCode(), Language.getInstance().ProjectInvalid);
        }
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
        String brand = projectInfo.getBrand();
        if (!BrandInfo.getBrand().equals(brand)) {
            throw new CoreException(ResultCode.BRAND_MISMATCH.getCode(), com.jf.serialscreen.service.lang.Language.getInstance().NotOpen);
        }

        int ideMainVersionCode = VersionInfo.getIdeMainVersionCode();
        int projectMainVersionCode = projectInfo.getMainVersionCode();
        if (projectMainVersionCode != ideMainVersionCode) {
            throw new CoreException(com.jf.serialscreen.service.lang.Language.getInstance().VersionIncompatible);
        }
        int ideVersionCode = VersionInfo.getIdeVersionCode();
        int projectVersionCode = projectInfo.getVersionCode();
        if (projectVersionCode == ideVersionCode) {
            return true;
        } else if (projectVersionCode < ideVersionCode) {
            // 判断是否可以执行版本升级
            boolean executableUpgrade = executableUpgrade(projectVersionCode, ideVersionCode, ConvertUtil.class);
            // When the gap holds no step, only the version numbers are raised and saved, so the
            // project opens without convert. Otherwise false tells the caller that a conversion is
            // needed.
            if (executableUpgrade) {
                projectInfo.setMainVersionCode(ideMainVersionCode);
                projectInfo.setVersionCode(ideVersionCode);
                FileUtil.saveFile(projectFullPath, JSONObject.toJSONString(projectInfo));
            }
            return executableUpgrade;
        } else {
            // Any project newer than the IDE is rejected; there is no minimum-version allowance
            // here.
            throw new CoreException(com.jf.serialscreen.service.lang.Language.getInstance().HigherVersionIncompatible);
        }
    }

    /**
     * 判断是否可以直接升级版本号（版本区间内没有转换方法）
     * @param convertUtilClass 转换类
     * @return true：区间内无需执行转换方法
     */
    public static boolean executableUpgrade(int versionCode, int ideVersionCode, Class<?> convertUtilClass) {
        // getMethods lists public methods, inherited ones included, and matching is by name only.
        // Example: versionCode 5 with IDE 8 checks convert_8, convert_7 and convert_6, and any one
        // present returns false. Equal versions check nothing and return true.
        Method[] methods = convertUtilClass.getMethods();
        for (int i = ideVersionCode; i > versionCode; i--) {
            String methodName = "convert_".concat(Integer.toString(i));
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 转换项目
     *
     * @param projectFullPath       项目路径
     * @param projectMainVersionCode 项目主版本号
     * @param projectVersionCode     项目版本号
     */
    public static void convert(String projectFullPath, int projectMainVersionCode, int projectVersionCode) throws Exception {
        int ideMainVersionCode = VersionInfo.getIdeMainVersionCode();
        int ideVersionCode = VersionInfo.getIdeVersionCode();
        // The parent directory without a trailing separator, e.g. /work/demo for
        // /work/demo/demo.ea.
        String projectDirectory = FilenameUtils.getFullPathNoEndSeparator(projectFullPath);

        // Steps run in ascending order; each gets the starting version and the IDE version, and a
        // missing step is skipped.
        for (int i = projectVersionCode + 1; i <= ideVersionCode; i++) {
            String methodName = "convert_".concat(Integer.toString(i));
            try {
                Method m = ConvertUtil.class.getMethod(methodName, String.class, String.class, int.class, int.class);
                m.invoke(null, projectFullPath, projectDirectory, projectVersionCode, ideVersionCode);
            } catch (NoSuchMethodException | SecurityException e) {
                //未找到方法则忽略
            }

        }
        // 设置项目的版本信息为IDE的版本信息
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFullPath);
        // ProjectInfo is read again after the steps, so any changes they saved to the file are
        // kept when the version fields are overwritten.
        projectInfo.setMainVersionCode(ideMainVersionCode);
        projectInfo.setVersionCode(ideVersionCode);
        projectInfo.setCmsCompatibleStartCode(VersionInfo.getCmsCompatibleStartCode());
        projectInfo.setCmsCompatibleEndCode(VersionInfo.getCmsCompatibleEndCode());
        projectInfo.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
        projectInfo.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
        FileUtil.saveFile(projectFullPath, JSON.toJSONString(projectInfo));
    }
}
