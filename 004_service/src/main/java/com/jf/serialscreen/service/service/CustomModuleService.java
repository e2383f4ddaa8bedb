/*
 * Creates, saves, lists, copies, imports and upgrades custom module files with the .edr extension.
 * Paths come either from arguments or from the current WebSession. The session's project path and
 * name identify the open module file used by save, find and saveAs, and the shared module
 * directory is also resolved from the session. Module contents pass through CustomModuleUtil,
 * which encrypts passwords before writing and decrypts them after reading. They pass through
 * CheckCustomModuleVersionUtil when a module's version needs converting. Errors reach callers
 * either as OperateStatus failures with localized messages or as CoreException, depending on the
 * method.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.Language;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.CustomModuleVersionInfo;
import com.jf.serialscreen.service.info.CustomModuleVo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.util.CheckCustomModuleVersionUtil;
import com.jf.serialscreen.service.util.CustomModuleUtil;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * CustomModuleService
 */
@Service
public class CustomModuleService {

    private final Logger logger = LoggerFactory.getLogger(CustomModuleService.class);

    /**
     * 创建模块存放目录
     */
    private File createModule() {
        // Returns the existing directory or creates it with its parents; a failed mkdirs becomes a
        // CoreException with the generic failure text.
        WebSession session = SessionUtil.getSession();
        File moduleDirectory = new File(FileUtil.toFullPath(session, "module"));
        if (moduleDirectory.exists()) {
            return moduleDirectory;
        }

        if (moduleDirectory.mkdirs()) {
            return moduleDirectory;
        }

        throw new CoreException(Language.getInstance().OperationFailure);
    }

    /**
     * 创建自定义设备
     *
     * @param moduleData 自定义设备数据
     */
    public OperateStatus create(String moduleData) {
        JSONObject customModuleVo = JSONObject.parseObject(moduleData);
        String path = customModuleVo.getString("path");
        String name = customModuleVo.getString("name");

        // The module file is the name plus .edr under the given folder, e.g. path /work and name
        // Pump give /work/Pump.edr, and that full path is returned on success.
        File moduleFile = new File(path, name + ".edr");
        String fullPath = moduleFile.getPath();
        if (moduleFile.exists()) {
            return OperateStatus.failure(com.jf.serialscreen.service.lang.Language.getInstance().CustomModuleDuplicateName);
        }

        // The target folder must already exist; unlike saveAs, this method creates no directories.
        if (!moduleFile.getParentFile().exists()) {
            return OperateStatus.failure(com.jf.serialscreen.service.lang.Language.getInstance().FilePathExist);
        }

        try {
            //  设置品牌、版本信息并保存自定义模块数据
            CustomModule customModule = customModuleVo.toJavaObject(CustomModule.class);

            // Brand and version codes come from the static BrandInfo and VersionInfo, so both
            // beans must be initialized before a module can be created.
            customModule.setBrand(BrandInfo.getBrand());

            customModule.setMinIdeVersion(CustomModuleVersionInfo.getMinIdeVersion());
            customModule.setMainVersionCode(VersionInfo.getIdeMainVersionCode());
            customModule.setVersionCode(VersionInfo.getIdeVersionCode());

            customModule.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
            customModule.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());

            // Passwords are encrypted before the module is written; find and findAll decrypt them
            // when reading back.
            CustomModuleUtil.encryptPassword(customModule);
            CustomModuleUtil.saveCustomModule(moduleFile, customModule);

            return OperateStatus.success(fullPath);
        } catch (AccessDeniedException e) {
            return OperateStatus.failure(com.jf.serialscreen.service.lang.Language.getInstance().NoAccess);
        } catch (CoreException e) {
            OperateStatus failure = OperateStatus.failure(e.getMessage());
            // The exception's error code is returned as the data, whereas checkVersion puts it in
            // the status.
            failure.setData(e.getErrorCode());
            return failure;
        } catch (Exception e) {
            // Any other error is logged and the method falls through to the default failure.
            logger.error("Create CustomModule Error", e);
        }

        return OperateStatus.defaultFailure();
    }

    /**
     * 保存当前工程设备信息
     */
    public CustomModule save(String moduleData) throws Exception {
        CustomModule customModule = JSONObject.parseObject(moduleData, CustomModule.class);
        WebSession session = SessionUtil.getSession();
        // Overwrites the currently open project file named by the session, not a file in the
        // module directory.
        String modulePath = session.getProjectPath();
        String moduleName = session.getProjectName();

        CustomModuleUtil.encryptPassword(customModule);
        CustomModuleUtil.saveCustomModule(modulePath + File.separator + moduleName, customModule);

        return customModule;
    }

    /**
     * 查询当前工程设备信息
     *
     * @return {@link CustomModuleVo}
     * @throws Exception e
     */
    public CustomModuleVo find() throws Exception {
        WebSession session = SessionUtil.getSession();
        String modulePath = session.getProjectPath();
        String moduleName = session.getProjectName();

        CustomModuleVo customModuleVo = CustomModuleUtil.findVo(modulePath + File.separator + moduleName);
        // Decryption is applied to the returned object, so callers receive the decrypted password.
        CustomModuleUtil.decryptPassword(customModuleVo);

        return customModuleVo;
    }

    /**
     * 查询所有设备
     */
    public List<CustomModuleVo> findAll() {
        List<CustomModuleVo> customModuleVos = new ArrayList<>();

        // createModule makes sure the directory exists, so a new setup yields an empty list rather
        // than an error.
        File moduleDirectory = createModule();
        List<File> moduleFiles = FileUtil.list(moduleDirectory);
        for (File moduleFile : moduleFiles) {
            // Each file is handled on its own: one that cannot be read or converted is logged and
            // skipped, and a null result from convert is left out.
            try {
                String moduleFullPath = moduleFile.getPath();
                CustomModule customModule = CustomModuleUtil.find(moduleFullPath);
                CustomModuleVo customModuleVo = CustomModuleUtil.convert(moduleFullPath, customModule);
                if (customModuleVo != null) {
                    CustomModuleUtil.decryptPassword(customModuleVo);
                    customModuleVos.add(customModuleVo);
                }
            } catch (Exception e) {
                logger.error("Batch conversion of custom modules failed", e);
            }
        }

        return customModuleVos;
    }

    /**
     * 另存模块
     *
     * @param targetModulePath 另存模块所在的文件夹路径
     * @param targetModuleName 另存模块名称
     */
    public void saveAs(String targetModulePath, String targetModuleName) throws Exception {
        File moduleDirectory = new File(targetModulePath);
        String target = targetModulePath + File.separator + targetModuleName + ".edr";
        File targetModuleFile = new File(target);

        // Stays true when the directory already exists, so only a failed mkdirs stops the copy at
        // this stage.
        boolean success = true;
        // Only a file already present in an existing folder is rejected; a folder created just now
        // cannot hold it yet.
        if (!moduleDirectory.exists()) {
            success = moduleDirectory.mkdirs();
        } else if (targetModuleFile.exists()) {
            throw new CoreException(com.jf.serialscreen.service.lang.Language.getInstance().FileExists);
        }

        // If mkdirs or createNewFile returns false, the method ends silently with no copy and no
        // error.
        if (!success || !targetModuleFile.createNewFile()) {
            return;
        }

        WebSession session = SessionUtil.getSession();
        String sourceModulePath = session.getProjectPath();
        String sourceModuleName = session.getProjectName();

        // The open project file's content is read and written to the new file through the same
        // encrypted-file helpers, so the copy is stored in the same form.
        String data = FileUtil.readEncryptFile(sourceModulePath + File.separator + sourceModuleName);
        FileUtil.saveEncryptFile(targetModuleFile, data);
    }

    public void importCreate(String name, String path) {
        File sourceFile = new File(path);
        if (!sourceFile.exists()) {
            throw new CoreException(com.jf.serialscreen.service.lang.Language.getInstance().CustomModuleInvalid);
        }

        WebSession session = SessionUtil.getSession();
        String moduleFullPath = FileUtil.toFullPath(session, "module");
        // The name comes from the caller and may contain path parts, so the resolved file must sit
        // inside the module directory, e.g. ../Pump resolves outside it and is refused.
        File newModuleFile = new File(moduleFullPath, name + ".edr");
        if (!isInsideDirectory(new File(moduleFullPath), newModuleFile)) {
            throw new CoreException(Language.getInstance().OperationFailure);
        }
        if (newModuleFile.exists()) {
            throw new CoreException(com.jf.serialscreen.service.lang.Language.getInstance().CustomModuleDuplicateName);
        }

        try {
            CustomModule module = CustomModuleUtil.find(sourceFile.getPath());
            // False means the module needs conversion, which writes the converted module to the
            // new path; true means it is saved as its JSON text unchanged.
            if (!CheckCustomModuleVersionUtil.isConvertCustomModule(module)) {
                CheckCustomModuleVersionUtil.convert(newModuleFile.getPath(), module);
            } else {
                FileUtil.saveFile(newModuleFile, JSONObject.toJSONString(module));
            }
        } catch (CoreException e) {
            // A CoreException is rethrown as a new one built from its message only; every other
            // failure becomes the generic conversion error.
            throw new CoreException(e.getMessage());
        } catch (Exception e) {
            throw new CoreException(com.jf.serialscreen.service.lang.Language.getInstance().CustomModuleConversionError);
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before comparing. Path.startsWith
     * compares whole name elements, so /a/module2/x is not inside /a/module, and the equals test
     * rejects the directory itself. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            Path base = directory.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 检测自定义模块版本是否兼容
     *
     * @param moduleFullPath 自定义模块绝对路径
     */
    public OperateStatus checkVersion(String moduleFullPath) {
        try {
            //  判断是否需要进行转换 true：不需要 false：需要
            return OperateStatus.success(CheckCustomModuleVersionUtil.isConvertCustomModule(moduleFullPath));
        } catch (CoreException e) {
            OperateStatus failure = OperateStatus.failure(e.getMessage());
            // Here the CoreException's error code goes into the status field; other exceptions
            // give the default failure without logging.
            failure.setStatus(e.getErrorCode());
            return failure;
        } catch (Exception e) {
            return OperateStatus.defaultFailure();
        }
    }

    /**
     * 升级所有模块
     *
     * @param projectDirectoryPath 工程路径(绝对路径)
     */
    public void upgradeAllModules(String projectDirectoryPath) {
        // Works on the module folder of the given project path, independent of the session.
        String moduleDirectoryPath = projectDirectoryPath + File.separator + "module";
        File moduleDirectory = new File(moduleDirectoryPath);
        // A missing folder is created and the method returns, since a new folder holds no modules;
        // a failed mkdirs is only logged.
        if (!moduleDirectory.exists()) {
            if (!moduleDirectory.mkdirs()) {
                logger.error("Create module directory failed: {}", moduleDirectoryPath);
            }
            return;
        }

        List<File> moduleFiles = FileUtil.list(moduleDirectory);
        if (moduleFiles.isEmpty()) {
            return;
        }

        Map<String, CustomModuleVo> customModuleVoMap = new HashMap<>();
        for (File moduleFile : moduleFiles) {
            try {
                String moduleFullPath = moduleFile.getPath();
                //  获取模块数据
                CustomModule customModule = CustomModuleUtil.find(moduleFullPath);
                // The md5 stored in the file is read before convert, so it can be compared with
                // the converted module's md5.
                String md5 = customModule.getMd5();

                CustomModuleVo customModuleVo = CustomModuleUtil.convert(moduleFullPath, customModule);
                //如果转换后的模块和之前的模块md5不一致，说明模块有更新
                if (customModuleVo != null && !md5.equals(customModuleVo.getMd5())) {
                    String defaultName = customModuleVo.getName();
                    // Changed modules are keyed by name followed by the old md5, e.g. Pump with
                    // old md5 abc gives Pumpabc; each flow node below builds the same key from its
                    // defaultName and md5.
                    customModuleVoMap.put(defaultName + md5, customModuleVo);
                }
            } catch (Exception e) {
                logger.error("Conversion of custom modules failed", e);
            }
        }

        //更新jfFlow中的自定义模块md5字段
        if (customModuleVoMap.isEmpty()) {
            return;
        }

        try {
            File jfFlowFile = new File(projectDirectoryPath + File.separator + FilePath.FLOW_CONFIG_INFO_PATH);
            // If the flow text has no data object or work array, a lookup below returns null and
            // the next call throws; the catch logs it and the file is left unchanged.
            String jfFlowJsonString = FileUtil.readToString(jfFlowFile, "{}");

            JSONObject flow = JSONObject.parseObject(jfFlowJsonString);
            JSONObject data = flow.getJSONObject("data");
            JSONArray works = data.getJSONArray("work");

            // Every work entry must be a JSON object with properties; any entry that is not stops
            // the whole update before anything is saved.
            for (Object object : works) {
                JSONObject work = (JSONObject) object;
                JSONObject properties = work.getJSONObject("properties");
                String defaultName = properties.getString("defaultName");
                String md5 = properties.getString("md5");
                String key = defaultName + md5;

                if (customModuleVoMap.containsKey(key)) {
                    CustomModuleVo customModuleVo = customModuleVoMap.get(key);
                    properties.put("md5", customModuleVo.getMd5());
                }
            }

            // The flow file is written back once, through saveEncryptFile, after all matching md5
            // fields are replaced.
            FileUtil.saveEncryptFile(jfFlowFile, flow.toJSONString());
        } catch (Exception e) {
            logger.error("Conversion of jfFlow failed", e);
        }
    }

}
