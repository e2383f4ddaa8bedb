/*
 * Copies and reads entries of a JAR file on disk. copyFilesFromJar takes source-to-target mappings
 * and copies file entries at once. It defers directory and wildcard sources to one pass over all
 * entries, where each match is written under its target through copyEntryToTarget and copyFile.
 * getJarFileNames lists image file names under a prefix, and readJarFile and readJarFileBytes
 * return one entry's content. Each public method opens the JAR itself and closes it before
 * returning.
 */
package com.jf.serialscreen.service.util;

import com.jf.serialscreen.service.vo.JarObjectVo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class JarUtils {

	/**
	 * 从JAR中复制资源（支持文件、通配符、目录）
	 *
	 * @param jarPath    JAR文件路径
	 * @param jarObjects 要复制的资源列表
	 */
	public static void copyFilesFromJar(String jarPath, List<JarObjectVo> jarObjects)
			throws IOException {
		if (jarObjects == null || jarObjects.isEmpty()) {
			return;
		}

		// Phase one sorts the sources. Sources with * become WildcardTasks, directory entries are
		// deferred, file entries are copied now, and sources with no entry are skipped without
		// error. Phase two walks the entries only if something was deferred.
		try (JarFile jar = new JarFile(jarPath)) {
			// 分类处理资源
			List<JarObjectVo> exactDirsToScan = new ArrayList<>();
			List<WildcardTask> wildcardTasks = new ArrayList<>();

			// 1. 分类处理每个资源
			for (JarObjectVo vo : jarObjects) {
				String source = vo.getSource();

				// 处理通配符模式
				if (source.contains("*")) {
					wildcardTasks.add(new WildcardTask(vo));
					continue;
				}

				// 处理精确匹配
				JarEntry entry = jar.getJarEntry(source);
				if (entry == null) {
					continue;
				}

				if (entry.isDirectory()) {
					// 目录需要遍历
					exactDirsToScan.add(vo);
				} else {
					// 直接复制单个文件
					copyFile(jar, entry, vo.getTarget());
				}
			}

			// 2. 如果有目录或通配符需要处理，遍历所有条目
			if (!exactDirsToScan.isEmpty() || !wildcardTasks.isEmpty()) {
				var entries = jar.entries();
				while (entries.hasMoreElements()) {
					JarEntry entry = entries.nextElement();

					// 跳过目录
					if (entry.isDirectory()) {
						continue;
					}

					String entryName = entry.getName();

					// 处理精确目录
					for (JarObjectVo dirVo : exactDirsToScan) {
						// Example: source res/img with target /out. The entry res/img/a/b.png
						// gives the relative path a/b.png and is written to /out/a/b.png. The
						// added slash keeps res/img from matching entries under res/imgs.
						String source = StringUtils.appendIfMissing(dirVo.getSource(), "/");
						if (entryName.startsWith(source)) {
							String relativePath = StringUtils.substringAfter(entryName, source);
							copyEntryToTarget(jar, entry, dirVo.getTarget(), relativePath);
						}
					}

					// 处理通配符模式
					for (WildcardTask task : wildcardTasks) {
						Matcher matcher = task.pattern.matcher(entryName);

						// 检查路径是否匹配通配符（不要求整个path完全匹配）
						if (matcher.lookingAt()) {
							// 计算匹配部分之后的路径
							String relativePath = entryName.substring(matcher.end());
							// 通配符匹配了整个条目名（如 images/*.png）时取其文件名
							if (relativePath.isEmpty()) {
								relativePath = entryName.substring(entryName.lastIndexOf('/') + 1);
							}

							// 只要有相对路径
							if (StringUtils.isNotEmpty(relativePath)) {
								copyEntryToTarget(jar, entry, task.vo.getTarget(), relativePath);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 内部类：封装通配符任务
	 */
	private static class WildcardTask {

		JarObjectVo vo;

		Pattern pattern;

		public WildcardTask(JarObjectVo vo) {
			this.vo = vo;
			// 转换通配符为正则表达式（仅匹配前缀部分）
			String regexSource = vo.getSource().replace(".", "\\.");
			regexSource = regexSource.replace("*", "[^/]+");  // 匹配路径中的任意字符（除了/）
			this.pattern = Pattern.compile("^" + regexSource);
		}
	}

	/**
	 * 将条目复制到目标路径
	 */
	private static void copyEntryToTarget(JarFile jar, JarEntry entry, String targetBase,
			String relativePath) throws IOException {
		// 处理路径开头的斜杠
		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}


		String targetFilePath = new File(targetBase, relativePath).getPath();
		copyFile(jar, entry, targetFilePath);
	}

	/**
	 * 复制文件
	 */
	private static void copyFile(JarFile jar, JarEntry entry, String targetPath)
			throws IOException {
		// An existing target is overwritten, and missing parent directories are created first.
		File targetFile = new File(targetPath);
		File parentDir = targetFile.getParentFile();

		if (parentDir != null && !parentDir.exists()) {
			parentDir.mkdirs();
		}

		try (InputStream fis = jar.getInputStream(entry);
			 FileOutputStream fos = new FileOutputStream(targetFile)) {
			IOUtils.copy(fis, fos);
		}
	}

	/**
	 * 列出 JAR 包中指定路径下的图片文件名
	 *
	 * @param jarPath JAR 文件路径
	 * @param path    JAR 包内的路径前缀
	 * @return 包含文件名的列表
	 */
	public static List<String> getJarFileNames(String jarPath, String path)
			throws IOException {
		// 确保路径前缀以 '/' 结尾，以便精确匹配目录
		String searchPath = FilenameUtils.separatorsToUnix(path);
		// Example: \img\icons becomes img/icons/, and an empty path lists the whole JAR. Entries
		// in nested folders also pass the prefix test, and only base names are kept, so equal
		// names from different folders both appear.
		if (StringUtils.startsWith(searchPath, "/")) {
			searchPath = searchPath.substring(1);
		}
		if (StringUtils.isNotEmpty(searchPath) && !searchPath.endsWith("/")) {
			searchPath = searchPath + "/";
		}

		List<String> fileNames = new ArrayList<>();

		try (JarFile jar = new JarFile(jarPath)) {
			var entries = jar.entries();

			while (entries.hasMoreElements()) {
				JarEntry entry = entries.nextElement();
				String entryName = entry.getName();

				// 1. 检查条目是否以指定的路径前缀开头
				if (!entryName.startsWith(searchPath)) {
					continue; // 不在目标目录中，跳过
				}

				// 2. 跳过目录本身
				if (entryName.equals(searchPath)) {
					continue; // 这是目录条目，而不是文件
				}

				// 3. 跳过目录条目
				if (entry.isDirectory()) {
					continue;
				}

				// 4. 提取文件名
				String fileName = entryName.substring(entryName.lastIndexOf("/") + 1);

				// 5. 过滤图片文件
				if (StringUtils.isNotEmpty(fileName) && FileTypeUtil.isImageFile(fileName)) {
					fileNames.add(fileName);
				}
			}
		}

		return fileNames;
	}


	/**
	 * 读取 JAR 包内指定文件的内容为 UTF-8 字符串。
	 *
	 * @param jarPath JAR 文件路径
	 * @param path    JAR 包内的文件路径
	 * @return 文件内容，若不存在则返回空字符串
	 */
	public static String readJarFile(String jarPath, String path) throws IOException {
		byte[] bytes = readJarFileBytes(jarPath, path);
		// An empty entry and a missing one both give an empty string.
		return bytes.length == 0 ? "" : new String(bytes, StandardCharsets.UTF_8);
	}

	// byte[] version for binary files
	public static byte[] readJarFileBytes(String jarPath, String path) throws IOException {
		// Entry names use forward slashes and no leading slash, so /conf\a.json is looked up as
		// conf/a.json. A missing or directory entry yields an empty array.
		String entryPath = FilenameUtils.separatorsToUnix(path);
		if (StringUtils.startsWith(entryPath, "/")) {
			entryPath = entryPath.substring(1);
		}
		try (JarFile jar = new JarFile(jarPath)) {
			JarEntry entry = jar.getJarEntry(entryPath);
			if (entry == null || entry.isDirectory()) {
				return new byte[0];
			}
			try (InputStream is = jar.getInputStream(entry)) {
				return IOUtils.toByteArray(is);
			}
		}
	}

}
