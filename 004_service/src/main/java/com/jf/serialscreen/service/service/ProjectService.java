/*
 * Works on projects, mostly the one open in the current web session, whose project path and .ea
 * file name come from SessionUtil.getSession. Methods returning OperateStatus catch their own
 * errors: they usually pass a CoreException's message through, and log anything else and return a
 * default failure. edit, getProjectData and saveAs throw to their caller instead. Upload and
 * export share pack, which zips the project folder with SerialPacker and renames the result to
 * name.eap. Version checks and conversion go through CheckProjectVersionUtil, and module upgrades
 * are delegated to CustomModuleService.
 */
package com.jf.serialscreen.service.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.core.util.ZipUtil;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.CheckCustomModuleVersionUtil;
import com.jf.serialscreen.service.util.CheckProjectVersionUtil;
import com.jf.serialscreen.service.util.DeviceUtil;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.service.util.HttpRequestUtil;
import com.jf.serialscreen.service.util.SerialPacker;
import com.jf.serialscreen.service.util.UUIDUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 工程：新建、修改、读取、版本转换、设备传输、另存和导出。工程位于 path/name/name.ea，
 * 旁边是 ui/、ui/images/、config/ 和 module/。
 */
@Service
public class ProjectService {

    private static final Logger logger = LoggerFactory.getLogger(ProjectService.class);

    @Autowired
    private CustomModuleService customModuleService;

    /**
     * Both the name.ea existence check and the device lookup run before any directory is created,
     * so either failure leaves the disk untouched.
     */
    public OperateStatus create(ProjectInfo projectInfo) {
        File projectDirectory = new File(projectInfo.getPath(), projectInfo.getName());
        File projectFile = new File(projectDirectory, projectInfo.getName() + FilePath.EA);
        if (projectFile.exists()) {
            return OperateStatus.failure(Language.getInstance().FileExists);
        }
        JSONObject device = DeviceUtil.getDeviceByName(projectInfo.getDeviceName());
        if (device == null) {
            return OperateStatus.defaultFailure();
        }
        try {
            // Creating ui/images also creates ui. createDirectories does nothing for folders that
            // already exist, so a leftover folder without an .ea file is reused.
            for (String directory : new String[]{FilePath.UI + File.separator + FilePath.IMAGES, FilePath.CONFIG, FilePath.MODULE}) {
                Files.createDirectories(new File(projectDirectory, directory).toPath());
            }
            // Fields the form does not supply are filled here: a fresh id, the device code from
            // the catalog entry, the brand, and the IDE's own version and compatibility codes.
            projectInfo.setId(UUIDUtil.getUUID());
            projectInfo.setDeviceCode(device.getString("deviceCode"));
            projectInfo.setBrand(BrandInfo.getBrand());
            projectInfo.setMainVersionCode(VersionInfo.getIdeMainVersionCode());
            projectInfo.setVersionCode(VersionInfo.getIdeVersionCode());
            projectInfo.setCmsCompatibleStartCode(VersionInfo.getCmsCompatibleStartCode());
            projectInfo.setCmsCompatibleEndCode(VersionInfo.getCmsCompatibleEndCode());
            projectInfo.setIdeCompatibleStartCode(VersionInfo.getIdeCompatibleStartCode());
            projectInfo.setIdeCompatibleEndCode(VersionInfo.getIdeCompatibleEndCode());
            FileUtil.saveFile(projectFile, JSON.toJSONString(projectInfo));
            // The data is the new .ea file's path. For example, path /work and name demo give
            // /work/demo/demo.ea.
            return OperateStatus.success(projectFile.getPath());
        } catch (java.nio.file.AccessDeniedException e) {
            return OperateStatus.failure(Language.getInstance().NoAccess);
        } catch (Exception e) {
            logger.error("Create project failed", e);
            return OperateStatus.defaultFailure();
        }
    }

    /**
     * 修改当前工程；名称变化时工程文件随之改名
     */
    public OperateStatus edit(ProjectInfo projectInfo) throws Exception {
        // The old file is located from the session's project name, not from the form's path.
        WebSession session = SessionUtil.getSession();
        // The base name is taken before any rename, because ProjectFacade.edit receives the old
        // name at the end.
        String oldProjectName = FilenameUtils.getBaseName(session.getProjectName());
        File oldFile = new File(FileUtil.toFullPath(session, session.getProjectName()));
        ProjectInfo saved = FileUtil.getData(ProjectInfo.class, oldFile.getPath());
        // 版本、品牌和 id 由工程文件决定，不随表单修改
        projectInfo.setId(saved.getId());
        projectInfo.setBrand(saved.getBrand());
        projectInfo.setMainVersionCode(saved.getMainVersionCode());
        projectInfo.setVersionCode(saved.getVersionCode());
        projectInfo.setCmsCompatibleStartCode(saved.getCmsCompatibleStartCode());
        projectInfo.setCmsCompatibleEndCode(saved.getCmsCompatibleEndCode());
        projectInfo.setIdeCompatibleStartCode(saved.getIdeCompatibleStartCode());
        projectInfo.setIdeCompatibleEndCode(saved.getIdeCompatibleEndCode());
        JSONObject device = DeviceUtil.getDeviceByName(projectInfo.getDeviceName());
        // An unknown device name keeps whatever deviceCode the form sent, rather than failing.
        if (device != null) {
            projectInfo.setDeviceCode(device.getString("deviceCode"));
        }

        String newFileName = projectInfo.getName() + FilePath.EA;
        File newFile = new File(FileUtil.toFullPath(session, newFileName));
        // A rename onto an existing .ea file is refused. When the name is unchanged, both File
        // objects are equal and the file is simply overwritten.
        if (!newFile.equals(oldFile) && newFile.exists()) {
            return OperateStatus.failure(Language.getInstance().FileExists);
        }
        // The new file is written before the old one is deleted, so a failed write leaves the
        // original file in place. Afterwards the session points at the new name, so later calls
        // resolve the renamed file.
        FileUtil.saveFile(newFile, JSON.toJSONString(projectInfo));
        if (!newFile.equals(oldFile)) {
            FileUtil.forceDelete(oldFile);
            session.setProjectName(newFileName);
        }
        // Runs after the file and session are updated and passes the pre-rename base name along
        // with the new info.
        ProjectFacade.edit(session.getId(), session.getProjectPath(), oldProjectName, projectInfo);
        return OperateStatus.success(projectInfo);
    }

    /**
     * @return 当前工程：工程信息、界面树、各界面的属性、面板和逻辑流
     */
    public Object getProjectData() throws Exception {
        // Builds one JSON object from several sources: the .ea file, the cached UI tree, panel and
        // flow, and each UI's property file read from ui/<id>.
        WebSession session = SessionUtil.getSession();
        // An ordered JSONObject keeps the keys in insertion order: projectInfo, uiInfo,
        // properties, panel, flow.
        JSONObject data = new JSONObject(true);
        data.put("projectInfo", FileUtil.getData(ProjectInfo.class, FileUtil.toFullPath(session, session.getProjectName())));
        JSONObject uiInfo = CacheDataUtil.getUIInfo(session);
        data.put("uiInfo", uiInfo);
        JSONObject properties = new JSONObject(true);
        // A missing cache entry or a missing UIInfo array yields an empty properties object
        // instead of an error.
        if (uiInfo != null && uiInfo.getJSONArray("UIInfo") != null) {
            for (Object info : uiInfo.getJSONArray("UIInfo")) {
                String uiId = ((JSONObject) info).getString("id");
                File uiFile = new File(FileUtil.toFullPath(session, FilePath.UI + File.separator + uiId));
                // A UI whose property file does not exist gets an empty object. A file that exists
                // but cannot be decrypted throws and fails the whole call.
                properties.put(uiId, JSON.parseObject(FileUtil.readToString(uiFile, "{}")));
            }
        }
        data.put("properties", properties);
        data.put("panel", CacheDataUtil.getPanel(session));
        data.put("flow", CacheDataUtil.getFlow(session));
        return data;
    }

    /**
     * @return data 为 true 时工程及其模块无需转换
     */
    public OperateStatus checkVersion(String path) {
        try {
            // path is the .ea file's full path. The && short-circuits: the module folder beside it
            // is only checked when the project check returns true.
            boolean compatible = CheckProjectVersionUtil.isConvertProject(path)
                    && CheckCustomModuleVersionUtil.isConvertCustomModules(moduleDirectory(path));
            return OperateStatus.success(compatible);
        } catch (CoreException e) {
            // A CoreException passes both its error code and its message through.
            return OperateStatus.failure(e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            logger.error("Check project version failed", e);
            return OperateStatus.defaultFailure();
        }
    }

    public OperateStatus convert(String path) {
        try {
            // Called only for its checks and its result is ignored. A CoreException it throws is
            // returned as a failure before anything is converted.
            CheckProjectVersionUtil.isConvertProject(path);
            ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, path);
            // Conversion starts from the version codes read from the file. Modules in the project
            // folder are upgraded only after the project conversion returns.
            CheckProjectVersionUtil.convert(path, projectInfo.getMainVersionCode(), projectInfo.getVersionCode());
            customModuleService.upgradeAllModules(FilenameUtils.getFullPathNoEndSeparator(path));
            return OperateStatus.success(true);
        } catch (CoreException e) {
            return OperateStatus.failure(e.getErrorCode(), e.getMessage());
        } catch (Exception e) {
            logger.error("Convert project failed", e);
            return OperateStatus.defaultFailure();
        }
    }

    public OperateStatus checkStorage() {
        try {
            // A CoreException message reaches the caller as is. Any other error, such as an
            // unreadable .ea file, becomes the generic FileError text.
            return HttpRequestUtil.checkStorage(currentProjectInfo());
        } catch (CoreException e) {
            return OperateStatus.failure(e.getMessage());
        } catch (Exception e) {
            return OperateStatus.failure(Language.getInstance().FileError);
        }
    }

    /**
     * 打包当前工程（.eap）并上传到设备的 slot 位置
     */
    public OperateStatus upload(String pid, int slot, boolean clearStorage, String config) {
        File tempDirectory = null;
        try {
            ProjectInfo projectInfo = currentProjectInfo();
            // Each upload packs into its own temporary folder, which the finally block removes
            // whether the upload succeeds or fails. deleteQuietly ignores null, which covers the
            // case where createTempDirectory itself failed.
            tempDirectory = Files.createTempDirectory("serialscreen-upload").toFile();
            File eapFile = pack(config, tempDirectory.getPath());
            return HttpRequestUtil.uploadProjectInfo(slot, clearStorage, eapFile, projectInfo);
        } catch (Exception e) {
            logger.error("Upload project {} failed", pid, e);
            return OperateStatus.defaultFailure();
        } finally {
            FileUtils.deleteQuietly(tempDirectory);
        }
    }

    /**
     * 从设备下载工程源文件并解压到 path
     *
     * @return autoOpen 时 data 为工程文件的全路径，否则为解压目录
     */
    public OperateStatus download(String ip, int slot, String password, String path, boolean autoOpen) {
        File tempDirectory = null;
        try {
            tempDirectory = Files.createTempDirectory("serialscreen-download").toFile();
            // The source archive lands in a temporary folder that finally removes after unpacking.
            // A failed status from the device request is returned unchanged.
            OperateStatus status = HttpRequestUtil.downloadProjectSource(ip, slot, password, tempDirectory);
            if (!status.isSuccess()) {
                return status;
            }
            File source = (File) status.getData();
            // The password given for the device is also used to open the archive.
            ZipUtil.unzip(source.getPath(), path, password);
            if (!autoOpen) {
                return OperateStatus.success(path);
            }
            // Scans the downloaded archive's entry names and takes the first one ending in .ea.
            // That name may include a folder, so demo/demo.ea gives path/demo/demo.ea. If no entry
            // matches, NoDownloadProjectSource is thrown, then caught below and returned as its
            // message.
            String projectEntry = new ZipFile(source).getFileHeaders().stream().map(FileHeader::getFileName)
                    .filter(name -> name.endsWith(FilePath.EA)).findFirst()
                    .orElseThrow(() -> new CoreException(Language.getInstance().NoDownloadProjectSource));
            return OperateStatus.success(new File(path, projectEntry).getPath());
        } catch (CoreException e) {
            return OperateStatus.failure(e.getMessage());
        } catch (Exception e) {
            logger.error("Download project failed", e);
            return OperateStatus.failure(Language.getInstance().DownloadProjectSourceFailed);
        } finally {
            FileUtils.deleteQuietly(tempDirectory);
        }
    }

    /**
     * 把当前工程复制为 path/name/name.ea
     */
    public void saveAs(String path, String name) throws Exception {
        WebSession session = SessionUtil.getSession();
        File targetDirectory = new File(path, name);
        // Any existing target folder is refused, even an empty one, so nothing on disk is merged
        // or overwritten.
        if (targetDirectory.exists()) {
            throw new CoreException(Language.getInstance().FileExists);
        }
        FileUtils.copyDirectory(new File(session.getProjectPath()), targetDirectory);
        // After copying the whole folder, the copied .ea file is replaced: it is read, given a new
        // id, name and path, deleted, and written back as name.ea.
        File copiedFile = new File(targetDirectory, session.getProjectName());
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, copiedFile.getPath());
        projectInfo.setId(UUIDUtil.getUUID());
        projectInfo.setName(name);
        projectInfo.setPath(path);
        FileUtil.forceDelete(copiedFile);
        FileUtil.saveFile(new File(targetDirectory, name + FilePath.EA), JSON.toJSONString(projectInfo));
    }

    /**
     * 从另一个打开的工程复制图片，同名图片跳过
     *
     * @return 复制了的图片名称
     */
    public Object copyImages(String sourceSession, List<String> imageNames) {
        WebSession session = SessionUtil.getSession();
        // getSession resolves through the current session id. The id is switched to sourceSession
        // just long enough to fetch that session, then restored before anything can throw.
        SessionUtil.setSessionId(sourceSession);
        WebSession source = SessionUtil.getSession();
        SessionUtil.setSessionId(session.getId());
        if (source == null) {
            throw new CoreException(com.jf.serialscreen.core.lang.Language.getInstance().SessionInvalid);
        }
        String images = FilePath.UI + File.separator + FilePath.IMAGES;
        File sourceDirectory = new File(FileUtil.toFullPath(source, images));
        File targetDirectory = new File(FileUtil.toFullPath(session, images));
        List<String> copied = new ArrayList<>();
        for (String imageName : imageNames) {
            File sourceFile = new File(sourceDirectory, imageName);
            File targetFile = new File(targetDirectory, imageName);
            // Three kinds of name are skipped. Names that leave the images folder, such as
            // sub/a.png or ../a.png, have a different parent. Names that are not regular files are
            // dropped too. An image already present in the target is skipped rather than
            // overwritten.
            if (!sourceDirectory.equals(sourceFile.getParentFile()) || !sourceFile.isFile() || targetFile.exists()) {
                continue;
            }
            try {
                FileUtils.copyFile(sourceFile, targetFile);
                copied.add(imageName);
            } catch (Exception e) {
                logger.error("Copy image {} failed", imageName, e);
            }
        }
        return copied;
    }

    /**
     * 把当前工程导出为 directory 中的工程包（.eap）
     */
    public OperateStatus exportProjectPackage(String config, String directory) {
        try {
            // The data is the path of the written .eap file.
            return OperateStatus.success(pack(config, directory).getPath());
        } catch (Exception e) {
            logger.error("Export project package failed", e);
            return OperateStatus.defaultFailure();
        }
    }

    /**
     * 打包当前工程文件夹；config 的 password 为包的密码
     */
    private File pack(String config, String directory) throws Exception {
        WebSession session = SessionUtil.getSession();
        // A null config, or a config without password, packs with a null password.
        JSONObject options = config == null ? new JSONObject() : JSON.parseObject(config);
        String name = FilenameUtils.getBaseName(session.getProjectName());
        // SerialPacker.pack returns the path of the archive it wrote into directory. That archive
        // is then moved to name.eap, and any earlier package is deleted first because moveFile
        // refuses an existing destination.
        File zip = new File(SerialPacker.pack(name, session.getProjectPath(), directory, options.getString("password")));
        File eap = new File(directory, name + FilePath.EAP);
        FileUtil.forceDelete(eap);
        FileUtils.moveFile(zip, eap);
        return eap;
    }

    /**
     * Reads the open project's .ea file fresh on each call, so checkStorage and upload see what is
     * on disk.
     */
    private ProjectInfo currentProjectInfo() throws Exception {
        WebSession session = SessionUtil.getSession();
        return FileUtil.getData(ProjectInfo.class, FileUtil.toFullPath(session, session.getProjectName()));
    }

    private static String moduleDirectory(String projectFullPath) {
        // Module folder beside the .ea file: /work/demo/demo.ea gives /work/demo, then the
        // separator, then FilePath.MODULE.
        return FilenameUtils.getFullPathNoEndSeparator(projectFullPath) + File.separator + FilePath.MODULE;
    }
}
