/*
 * Builds a DEFLATE zip archive from a single file or a directory using zip4j, optionally protected
 * with standard zip encryption. pack checks that the source exists, gets the archive path from
 * buildDestinationPath, sets compression and password, and returns that path.
 */
package com.jf.serialscreen.service.util;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.apache.commons.lang3.StringUtils;

public class SerialPacker {

	/**
	 * 压缩文件或目录，支持密码
	 *
	 * @param zipName  压缩包文件名（不含扩展名）
	 * @param src      要压缩的源路径（文件或目录）
	 * @param dest     压缩包保存的目录路径（必须存在或可创建）
	 * @param passwd   解压密码（可为null）
	 * @return 生成的压缩文件路径
	 */
	public static String pack(String zipName, String src, String dest, String passwd) throws ZipException {
		File srcFile = new File(src);
		if (!srcFile.exists()) {
			throw new ZipException("Source directory not found: " + src);
		}

		// 构造最终压缩文件路径
		String finalZipPath = buildDestinationPath(zipName, dest);

		// 创建ZipFile对象
		ZipFile zipFile = new ZipFile(finalZipPath);

		// 配置压缩参数
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE); // 压缩算法
		parameters.setCompressionLevel(CompressionLevel.MEDIUM_FAST); // 压缩等级

		// 配置密码（如果有）
		if (StringUtils.isNotBlank(passwd)) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD); // 加密方式
			zipFile.setPassword(passwd.toCharArray());
		}

		// 执行压缩（根据源路径类型选择addFile或addFolder）
		if (srcFile.isDirectory()) {
			zipFile.addFolder(srcFile, parameters);
		} else {
			zipFile.addFile(srcFile, parameters);
		}

		return finalZipPath;
	}

	/**
	 * 构造目标压缩文件路径
	 * @param zipName  压缩文件名（无扩展名）
	 * @param destDirParam 目标目录路径
	 * @return 完整的压缩文件路径（带.zip扩展名）
	 */
	private static String buildDestinationPath(String zipName, String destDirParam) {
		// Creates dest if it is missing, then appends the name. Dest /tmp/out and name proj give
		// /tmp/out/proj.zip, and /tmp/out/ gives the same path without a doubled separator.
		File destDir = new File(destDirParam);
		if (!destDir.exists()) {
			destDir.mkdirs();
		}

		String fullPath;
		if (destDirParam.endsWith(File.separator)) {
			fullPath = destDirParam + zipName + ".zip";
		} else {
			fullPath = destDirParam + File.separator + zipName + ".zip";
		}

		return fullPath;
	}
}
