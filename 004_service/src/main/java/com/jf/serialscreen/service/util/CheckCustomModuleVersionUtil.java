/*
 * Decides whether a custom module can be opened by this IDE as is, and upgrades it step by step
 * when it cannot. The checks run in order: the brand must match, the main version must equal the
 * IDE's, and then the version codes are compared. True means no conversion is needed, false means
 * convert must run, and an exception means the module cannot be opened. convert finds its steps by
 * reflection as static convert_N methods on CustomModuleConvertUtil, then stamps the IDE's version
 * data onto the module and saves it.
 */
package com.jf.serialscreen.service.util;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.constant.ResultCode;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.CustomModuleVersionInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查自定义组件的版本
 *
 */
public class CheckCustomModuleVersionUtil {

    private static final Logger logger = LoggerFactory.getLogger(CheckCustomModuleVersionUtil.class);

    /**
     * 检查自定义模块是否兼容
     *
     * @param moduleFullPath  文件的全路径
     * @return true:自定义组件版本兼容，无需转换
     */
    public static boolean isConvertCustomModule(String moduleFullPath) {
        File customModuleFile = new File(moduleFullPath);
        if (!customModuleFile.exists()) {
            // A missing file is removed from the project history before the error.
            ProjectFacade.cleanProjectHistory(moduleFullPath);
            throw new CoreException(ResultCode.FILE_NOT_FOUND.getCode(), Language.getInstance().CustomModuleInvalid);
        }
        CustomModule customModule = CustomModuleUtil.find(moduleFullPath);
        return isConvertCustomModule(customModule);
    }

    public static boolean isConvertCustomModule(CustomModule customModule) {

        String brand = customModule.getBrand();
        if (!BrandInfo.getBrand().equals(brand)) {
            throw new CoreException(ResultCode.BRAND_MISMATCH.getCode(), Language.getInstance().NotOpen);
        }

        int customModuleMainVersionCode = customModule.getMainVersionCode();
        int ideMainVersionCode = VersionInfo.getIdeMainVersionCode();
        if (customModuleMainVersionCode != ideMainVersionCode) {
            throw new CoreException(Language.getInstance().CustomModuleVersionIncompatible);
        }
        int ideVersionCode = VersionInfo.getIdeVersionCode();

        int customModuleVersionCode = customModule.getVersionCode();
        // Example with IDE version 10: a module at 10 returns true. A module at 8 returns true
        // only if neither convert_9 nor convert_10 exists on CustomModuleConvertUtil.
        if (customModuleVersionCode == ideVersionCode) {
            return true;
        } else if (customModuleVersionCode < ideVersionCode) {
            // 版本低于IDE版本并且可自动升级时需要返回true
            return CheckProjectVersionUtil.executableUpgrade(customModuleVersionCode, ideVersionCode, CustomModuleConvertUtil.class);
        } else {
            // 最低兼容版本不高于IDE版本时返回true
            int minIdeVersion = Math.min(customModule.getMinIdeVersion(), customModuleVersionCode);
            // A newer module is accepted when its minimum IDE version is at most the IDE's; since
            // the module version exceeds the IDE's here, the min does not change the outcome.
            // Example: module 12, minIdeVersion 9, IDE 10 gives 9, so true; a minIdeVersion of 11
            // throws.
            if (minIdeVersion <= ideVersionCode) {
                return true;
            } else {
                throw new CoreException(Language.getInstance().CustomModuleHigherVersionIncompatible);
            }
        }
    }

    /**
     * 转换自定义组件
     *
     * @param moduleFullPath  自定义组件文件的全路径
     */
    public static void convert(String moduleFullPath, CustomModule customModule) throws Exception {
        int customModuleVersionCode = customModule.getVersionCode();
        int ideMainVersionCode = VersionInfo.getIdeMainVersionCode();
        int ideVersionCode = VersionInfo.getIdeVersionCode();
        // Steps run from the module version + 1 through the IDE version, and each gets the
        // module's starting version rather than the previous step's. Example: module 7 with IDE 10
        // tries convert_8, convert_9 and convert_10.
        for (int i = customModuleVersionCode + 1; i <= ideVersionCode; i++) {
            String methodName = "convert_".concat(Integer.toString(i));
            try {
                // Only a static method taking (CustomModule, int, int) matches. Absent steps are
                // skipped, while an exception inside a step propagates before anything is saved.
                Method m = CustomModuleConvertUtil.class.getMethod(methodName, CustomModule.class, int.class, int.class);
                m.invoke(null, customModule, ideVersionCode, customModuleVersionCode);
            } catch (NoSuchMethodException | SecurityException e) {
                //未找到方法则忽略
            }
        }

        // 设置自定义组件的版本信息为IDE的版本信息
        customModule.setMainVersionCode(ideMainVersionCode);
        customModule.setVersionCode(ideVersionCode);
        customModule.setMinIdeVersion(CustomModuleVersionInfo.getMinIdeVersion());
        customModule.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
        customModule.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
        CustomModuleUtil.saveCustomModule(moduleFullPath, customModule);
    }

    /**
     * 检查自定义模块集是否兼容
     *
     * @param moduleDirectoryPath 自定义模块路径
     * @return true:自定义组件版本兼容，无需转换
     */
    public static boolean isConvertCustomModules(String moduleDirectoryPath) {
        try {
            File moduleDirectory = new File(moduleDirectoryPath);
            List<File> moduleFiles = FileUtil.list(moduleDirectory);
            for (File moduleFile : moduleFiles) {
                // Modules of another brand are skipped here instead of throwing, and the first
                // module that needs conversion returns false.
                CustomModule customModuleJson = CustomModuleUtil.find(moduleFile.getPath());
                String brand = customModuleJson.getBrand();
                if (BrandInfo.getBrand().equals(brand)) {
                    boolean isConvertCustomModule = CheckCustomModuleVersionUtil.isConvertCustomModule(customModuleJson);
                    if (!isConvertCustomModule) {
                        return false;
                    }
                }
            }
            return true;
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Conversion custom modules error", e);
            return true;
        }
    }
}
