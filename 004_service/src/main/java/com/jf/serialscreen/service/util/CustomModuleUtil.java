/*
 * Reads, writes and upgrades custom module files, stored as module JSON encrypted through
 * FileUtil. find decrypts and parses one file. findVo and the two-argument convert add the file's
 * base name and path for the page. saveCustomModule strips the location keys from the content,
 * recomputes the md5 over the rest and tells ProjectFacade when the hash changed. The module
 * password field is turned into Base64 of AES output and back by encryptPassword and
 * decryptPassword.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.util.BeanMapper;
import com.jf.serialscreen.core.util.encrypt.AES;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.CustomModuleVo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.DigestUtils;

/**
 * 自定义模块文件（.edr）的读写、转换和密码加解密
 */
public class CustomModuleUtil {

    private static final Logger logger = LoggerFactory.getLogger(CustomModuleUtil.class);

    private static final String PASSWORD_KEY = "serialscreen.module";

    /**
     * 由文件位置决定、不写入文件内容的字段
     */
    private static final List<String> LOCATION_FIELDS = List.of("name", "path");

    /**
     * A read or parse failure, or a file that parses to null, surfaces as CustomModuleInvalid. A
     * CoreException raised inside is rethrown unchanged and not logged.
     */
    public static CustomModule find(String fullPath) {
        try {
            CustomModule customModule = JSON.parseObject(FileUtil.readEncryptFile(fullPath), CustomModule.class);
            if (customModule == null) {
                throw new CoreException(Language.getInstance().CustomModuleInvalid);
            }
            return customModule;
        } catch (CoreException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Read custom module failed: {}", fullPath, e);
            throw new CoreException(Language.getInstance().CustomModuleInvalid);
        }
    }

    public static CustomModuleVo findVo(String fullPath) {
        return toVo(fullPath, find(fullPath));
    }

    /**
     * Copies the module's fields with BeanMapper, then takes name from the file's base name:
     * /p/module/pump.edr gives pump.
     */
    private static CustomModuleVo toVo(String fullPath, CustomModule customModule) {
        CustomModuleVo customModuleVo = new CustomModuleVo();
        BeanMapper.copy(customModule, customModuleVo);
        customModuleVo.setName(FilenameUtils.getBaseName(fullPath));
        customModuleVo.setPath(fullPath);
        return customModuleVo;
    }

    /**
     * 检查并升级模块文件
     */
    public static void convert(String path) throws Exception {
        // Here an incompatible module throws out of isConvertCustomModule to the caller. The
        // two-argument convert instead logs and skips it. Only a module below the IDE's version
        // code is converted; one at or above it is not rewritten.
        CustomModule customModule = find(path);
        CheckCustomModuleVersionUtil.isConvertCustomModule(customModule);
        if (customModule.getVersionCode() < VersionInfo.getIdeVersionCode()) {
            CheckCustomModuleVersionUtil.convert(path, customModule);
        }
    }

    /**
     * 需要时升级并保存模块
     *
     * @return 模块信息；其他品牌或版本不兼容的模块返回 null（跳过）
     */
    public static CustomModuleVo convert(String fullPath, CustomModule customModule) throws Exception {
        try {
            // Only a CoreException from this check means skip. A failing conversion below still
            // throws.
            CheckCustomModuleVersionUtil.isConvertCustomModule(customModule);
        } catch (CoreException e) {
            logger.warn("Custom module skipped: {} {}", fullPath, e.getMessage());
            return null;
        }
        if (customModule.getVersionCode() < VersionInfo.getIdeVersionCode()) {
            CheckCustomModuleVersionUtil.convert(fullPath, customModule);
        }
        return toVo(fullPath, customModule);
    }

    /**
     * 重新计算 md5 并加密保存；md5 变化时通知打开的工程
     */
    public static void saveCustomModule(File file, CustomModule customModule) throws IOException {
        // This mutates the caller's module: the location keys are removed from its content and its
        // md5 is replaced.
        customModule.getContent().keySet().removeAll(LOCATION_FIELDS);
        String oldMd5 = customModule.getMd5();
        // md5 is cleared before serializing so the hash does not cover the old hash. fastjson
        // leaves null fields out by default, so the field is absent from the hashed text.
        customModule.setMd5(null);
        String md5 = DigestUtils.md5DigestAsHex(JSON.toJSONString(customModule).getBytes(StandardCharsets.UTF_8));
        customModule.setMd5(md5);
        FileUtil.saveEncryptFile(file, JSON.toJSONString(customModule));
        // A first save, with no previous md5, notifies nobody, and neither does an unchanged hash.
        // Only a changed hash of a previously saved module reaches ProjectFacade, with the new and
        // old md5.
        if (oldMd5 != null && !oldMd5.equals(md5)) {
            ProjectFacade.customModuleChange(file.getPath(), md5, oldMd5);
        }
    }

    public static void saveCustomModule(String fullPath, CustomModule customModule) throws IOException {
        saveCustomModule(new File(fullPath), customModule);
    }

    /**
     * Null or empty passwords are left as they are. Any other password becomes Base64 text of the
     * AES bytes, so the field stays a plain JSON string. Calling this twice encrypts twice.
     */
    public static void encryptPassword(CustomModule customModule) {
        String password = customModule.getPassword();
        if (StringUtils.isNotEmpty(password)) {
            customModule.setPassword(Base64.getEncoder().encodeToString(AES.encrypt(password, PASSWORD_KEY)));
        }
    }

    /**
     * Reverses encryptPassword. Text that is not Base64 or fails to decrypt is reported as
     * CustomModuleInvalid rather than as a crypto error.
     */
    public static void decryptPassword(CustomModule customModule) {
        String password = customModule.getPassword();
        if (StringUtils.isNotEmpty(password)) {
            try {
                customModule.setPassword(AES.decrypt(Base64.getDecoder().decode(password), PASSWORD_KEY));
            } catch (Exception e) {
                throw new CoreException(Language.getInstance().CustomModuleInvalid);
            }
        }
    }

    /**
     * @return moduleDirectory 中是否有其他模块与 modulePath 的模块 md5 相同
     */
    public static boolean hasDuplicateMD5(String modulePath, String moduleDirectory) {
        // Absolute paths are compared, so the module itself is excluded even when modulePath is
        // relative. Every other file is read through find, so one unreadable file throws instead
        // of returning false. The scan stops at the first match.
        File moduleFile = new File(modulePath);
        String md5 = find(modulePath).getMd5();
        for (File file : FileUtil.list(new File(moduleDirectory))) {
            if (!file.getAbsoluteFile().equals(moduleFile.getAbsoluteFile()) && md5.equals(find(file.getPath()).getMd5())) {
                return true;
            }
        }
        return false;
    }
}
