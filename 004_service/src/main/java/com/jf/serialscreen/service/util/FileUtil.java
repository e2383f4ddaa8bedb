/*
 * File helper for the open project. Paths are built by appending to the session's project folder.
 * Content is written encrypted and read back as text or, through fastjson, as a bean. It also
 * lists and copies plain files, deletes only what exists, checks size limits and picks unused
 * names for copies.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.util.encrypt.AES;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工程文件读写。工程里的文件统一以 core 的 AES 加密保存：saveFile 与 saveEncryptFile 写出同一格式，
 * readToString、readEncryptFile 与 getData 都按该格式读取。
 */
public class FileUtil {

    private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

    private static final String FILE_PASSWORD = "serialscreen.project";

    public static String toFullPath(WebSession session, String relative) {
        // A plain string join without normalization: project /w/demo and ui/main give
        // /w/demo/ui/main where the separator is /.
        return session.getProjectPath() + File.separator + relative;
    }

    /**
     * @return 目录下的文件（不递归，按名称排序），目录不存在时为空列表
     */
    public static List<File> list(File directory) {
        // listFiles returns null when the folder is missing or unreadable; that case becomes an
        // empty, modifiable list.
        File[] files = directory.listFiles(File::isFile);
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files, Comparator.comparing(File::getName));
        return new ArrayList<>(Arrays.asList(files));
    }

    public static String readEncryptFile(File file) throws IOException {
        try {
            return AES.decrypt(FileUtils.readFileToByteArray(file), FILE_PASSWORD);
        } catch (GeneralSecurityException e) {
            throw new IOException("Invalid file: " + file, e);
        }
    }

    public static String readEncryptFile(String path) throws IOException {
        return readEncryptFile(new File(path));
    }

    public static void saveEncryptFile(File file, String content) throws IOException {
        FileUtils.writeByteArrayToFile(file, AES.encrypt(content, FILE_PASSWORD));
    }

    public static void saveFile(File file, String content) throws IOException {
        saveEncryptFile(file, content);
    }

    public static void saveFile(String path, String content) throws IOException {
        saveEncryptFile(new File(path), content);
    }

    /**
     * @return 文件内容，文件不存在时为 defaultIfMissing
     */
    public static String readToString(File file, String defaultIfMissing) throws IOException {
        // Only absence yields the default. A file that exists but is empty or corrupt still goes
        // through decryption and may throw.
        return file.exists() ? readEncryptFile(file) : defaultIfMissing;
    }

    /**
     * 删除文件或目录，不存在时什么也不做
     */
    public static void forceDelete(File file) throws IOException {
        if (file.exists()) {
            FileUtils.forceDelete(file);
        }
    }

    public static <T> T getData(Class<T> type, String path) throws IOException {
        // Decrypts, then parses. fastjson returns null for empty text, which is why callers such
        // as CustomModuleUtil.find check for null.
        return JSON.parseObject(readEncryptFile(path), type);
    }

    /**
     * @param bytes 大小（字节）
     * @param n     上限数值
     * @param unit  上限单位：B、K、M、G
     * @return 是否超过上限
     */
    public static boolean overLarge(long bytes, int n, String unit) {
        // Units match case-insensitively, and B or any other unit counts n as plain bytes.
        // Multiplying by long values avoids int overflow: n=3 with unit g gives 3221225472. The
        // test is strict, so bytes equal to the limit are not over it.
        long limit = switch (unit.toUpperCase()) {
            case "K" -> n * 1024L;
            case "M" -> n * 1024L * 1024L;
            case "G" -> n * 1024L * 1024L * 1024L;
            default -> n;
        };
        return bytes > limit;
    }

    /**
     * 复制文件到目录，重名时改名
     *
     * @return 复制后的文件，失败时为 null
     */
    public static File copyFileToDirectory(File source, String directory) {
        File targetDirectory = new File(directory);
        // A missing target folder gives null from list, which is treated as no names. copyFile
        // then creates the folder. A copy failure is logged and returns null.
        String[] names = targetDirectory.list();
        String extension = FilenameUtils.getExtension(source.getName());
        String name = createName(names == null ? List.of() : Arrays.asList(names),
                FilenameUtils.getBaseName(source.getName()), extension);
        File target = new File(targetDirectory, name);
        try {
            FileUtils.copyFile(source, target);
            return target;
        } catch (IOException e) {
            logger.error("Copy {} to {} failed", source, directory, e);
            return null;
        }
    }

    /**
     * @param ext 扩展名，不含点
     * @return 不在 names 中的文件名：base.ext，否则 base(1).ext、base(2).ext……
     */
    public static String createName(List<String> names, String base, String ext) {
        // An empty extension adds no dot. Example: with names [a.png, a(1).png], base a and ext
        // png, both a.png and a(1).png are taken, so the loop stops at a(2).png. contains matches
        // exactly and is case-sensitive.
        String suffix = ext.isEmpty() ? "" : "." + ext;
        String name = base + suffix;
        for (int i = 1; names.contains(name); i++) {
            name = base + "(" + i + ")" + suffix;
        }
        return name;
    }
}
