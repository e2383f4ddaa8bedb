package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.core.util.ZipUtil;
import com.jf.serialscreen.rcp.Activator;
import com.jf.serialscreen.rcp.browser.Java2JSCallback;
import com.jf.serialscreen.rcp.constant.CommonCallBack;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.vo.FindNatCrossInfoCallback;
import com.jf.serialscreen.rcp.vo.NatCrossInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class CallJavaUtil {

	public static volatile boolean KEEP_COMMUNICATION = true;

	private static final Log log = LogFactory.getLog(CallJavaUtil.class);

	static FileDialog IMAGE;
	static FileDialog REPOSITORY;
	static FileDialog EXTENSION;
	static FileDialog EXPORT;
	static FileDialog IMPORT;

	/**
	 * 打开文件窗口
	 * 
	 * @param fileDialog 文件窗口
	 * @param callBack   对选中的文件进行处理,返回保存到历史路径下的地址
	 */
	private static String openFileDialog(FileDialog fileDialog, JSONObject params, CommonCallBack<String> callBack) {
		fileDialog.setFileName("");
		if (params.containsKey("text")) {
			fileDialog.setText(params.getString("text"));
		}
		if (params.containsKey("fileName")) {
			fileDialog.setFileName(params.getString("fileName"));
		}
		if (params.containsKey("names")) {
			fileDialog.setFilterNames(params.getJSONArray("names").toArray(new String[] {}));
		}
		if (params.containsKey("extensions")) {
			fileDialog.setFilterExtensions(params.getJSONArray("extensions").toArray(new String[] {}));
		}
		if (params.containsKey("overwrite")) {
			fileDialog.setOverwrite(params.getBooleanValue("overwrite"));
		}
		String path = fileDialog.open();
		if (StringUtils.isNotBlank(path)) {
			if (callBack != null) {
				fileDialog.setFilterPath(callBack.callback(path));
			} else {
				String historicalPath = path;
				int lastSeparator = historicalPath.lastIndexOf(File.separator);
				if (lastSeparator != 0) {
					historicalPath = historicalPath.substring(0, lastSeparator);
				}
				fileDialog.setFilterPath(historicalPath);
			}
		}
		return path;
	}

	/**
	 * 获取项目文件路径
	 */
	public static String getProjectFilePath(com.alibaba.fastjson.JSONObject paramObject) {
		if (EXTENSION == null) {
			EXTENSION = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
			// 打开默认目录用户文档下面?
			EXTENSION.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		return openFileDialog(EXTENSION, paramObject, (String path) -> {
			if (path.endsWith(".edr")) {
				return new File(path).getParent();
			} else {
				return new File(path).getParentFile().getParent();
			}
		});
	}

	private static DirectoryDialog directoryDialog;

	/**
	 * 获取目录
	 */
	public static String getDirectory() {
		if (directoryDialog == null) {
			directoryDialog = new DirectoryDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
		}
		String path = directoryDialog.open();
		if (StringUtils.isNotBlank(path)) {
			directoryDialog.setFilterPath(path);
		}
		return path;
	}

	/**
	 * 获取文件路径 一般用于导入
	 */
	public static String getFilePath(JSONObject paramObject) {
		if (IMPORT == null) {
			IMPORT = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
			// 打开默认目录用户文档下面?
			IMPORT.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		return openFileDialog(IMPORT, paramObject, new CommonCallBack<String>() {
			@Override
			public String callback(String path) {
				return new File(path).getParent();
			}
		});
	}

	/**
	 * 读取文件
	 */
	public static OperateStatus importContent(String path) {
		try {
			if (StringUtils.isNotBlank(path)) {
				String content = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
				return OperateStatus.success(Map.of("content", content, "ext", FilenameUtils.getExtension(path)));
			} else {
				return OperateStatus.defaultSuccess();
			}
		} catch (Exception e) {
			return OperateStatus.defaultFailure();
		}
	}

	/**
	 * 保存文件路径
	 */
	public static String getSavaFilePath(JSONObject paramObject) {
		if (EXPORT == null) {
			EXPORT = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.SAVE);
			// 打开默认目录用户文档下面?
			EXPORT.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		return openFileDialog(EXPORT, paramObject, null);
	}

	/**
	 * 保存内容到文件
	 */
	public static OperateStatus exportContent(String path, String content) {
		try {
			if (StringUtils.isNotBlank(path)) {
				File file = new File(path);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileUtils.write(file, content, StandardCharsets.UTF_8);
			}
			return OperateStatus.success(path);
		} catch (Exception e) {
			return OperateStatus.defaultFailure();
		}
	}

	/**
	 * 选择图片
	 */
	public static JSONObject selectImage(JSONObject params) {
		JSONObject result = new JSONObject();
		if (IMAGE == null) {
			IMAGE = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
			IMAGE.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		String path = openFileDialog(IMAGE, params, null);
		if (StringUtils.isNotBlank(path)) {
			File file = new File(path);
			result.put("overlarge", FileUtil.overLarge(file.length(), 1, "M"));
			SessionUtil.setSessionId(params.getString("sid"));
			WebSession session = SessionUtil.getSession();
			String imagesPath = FileUtil.toFullPath(session, "ui" + File.separator + "images");
			File ret = null;
			ret = FileUtil.copyFileToDirectory(file, imagesPath);
			if (ret != null) {
				result.put("name", ret.getName());
				result.put("path", ret.getPath());
			}
		}
		return result;
	}

	/**
	 * 安装到本地
	 */
	public static void installRepository(JSONArray arguments, Java2JSCallback java2jsCallback) {
		try {
			if (REPOSITORY == null) {
				REPOSITORY = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
				REPOSITORY.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
			}
			String repositoryLocation = openFileDialog(REPOSITORY, arguments.getJSONObject(0), null);
			if (StringUtils.isBlank(repositoryLocation)) {
				java2jsCallback.callValue(OperateStatus.defaultSuccess());
				return;
			}
			new Thread(() -> {
				installThread(repositoryLocation, java2jsCallback);
			}).start();
		} catch (Exception e) {
			log.error("Error selecting installation resource package", e);
			java2jsCallback.callValue(OperateStatus.failure(""));
		}

	}

	private static void installThread(String repositoryLocation, Java2JSCallback java2jsCallback) {
		File file = new File(repositoryLocation);
		if (!file.exists() || !file.isFile()) {
			java2jsCallback.callValue(OperateStatus.failure(RCPResources.InvalidPackage));
			return;
		}
		String tempDir = System.getProperty("java.io.tmpdir");
		File repositoryDir = Paths.get(tempDir, "serialscreen", "p2", "repository").toFile();
		Bundle bundle = Activator.getDefault().getBundle();
		try (ZipFile zipFile = new ZipFile(file)) {
			JSONObject versionInfo = readVersionFromZip(zipFile, bundle);
			if (versionInfo == null) {
				log.error("No valid version info found in ZIP (Manifest or json).");
				java2jsCallback.callValue(OperateStatus.failure(RCPResources.InvalidPackage));
				return;
			}
			String fVersion = versionInfo.getString("version");
			long fQualifier = versionInfo.getLongValue("qualifier");
			// 版本对比
			String version = VersionInfo.getVersion();
			Version pluginVersion = bundle.getVersion();
			long qualifier = Long.valueOf(pluginVersion.getQualifier());
			log.info(String.format("C: %s.%d - F: %s.%d", version, qualifier, fVersion, fQualifier));
			boolean checkPassed = false;

			int verCompare = compareVersion(version, fVersion);
			if (verCompare == -1) {
				checkPassed = true;
			} else if (verCompare == 0 && fQualifier > qualifier) {
				checkPassed = true;
			}
			if (!checkPassed) {
				java2jsCallback.callValue(OperateStatus.failure(RCPResources.PackageVersionMismatch));
				return;
			}
			// 准备升级文件目录
			if (repositoryDir.exists()) {
				FileUtils.cleanDirectory(repositoryDir);
			} else {
				repositoryDir.mkdirs();
			}
			// 依赖此方法解压文件
			ZipUtil.unzip(repositoryLocation, repositoryDir.getAbsolutePath(), null);
			java2jsCallback.callValue(OperateStatus.success(Map.of("version", fVersion, "path", repositoryDir.getAbsolutePath())));
		} catch (Exception e) {
			log.error("Installation error", e);
			java2jsCallback.callValue(OperateStatus.failure(RCPResources.InvalidPackage));
		}
	}

	private static JSONObject readVersionFromZip(ZipFile zipFile, Bundle bundle) throws IOException {
		// 优先检查 JAR 包中的 MANIFEST
		String symbolicName = bundle.getSymbolicName();
		Pattern jarPattern = Pattern.compile("^plugins/" + Pattern.quote(symbolicName) + "_.*\\.jar$");
		Enumeration<? extends ZipEntry> entries = zipFile.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			if (jarPattern.matcher(entry.getName()).matches()) {
				JSONObject versionInfo = readManifestFromNestedJar(zipFile, entry);
				if (versionInfo != null) {
					return versionInfo;
				}
				break;
			}
		}
		// 检查 json 文件
		ZipEntry jsonEntry = zipFile.getEntry("versionInfo.json");
		if (jsonEntry != null) {
			try (InputStream is = zipFile.getInputStream(jsonEntry)) {
				String jsonContent = IOUtils.toString(is, StandardCharsets.UTF_8);
				if (StringUtils.isNotBlank(jsonContent)) {
					return JSONObject.parseObject(jsonContent);
				}
			}
		}
		return null;
	}

	private static JSONObject readManifestFromNestedJar(ZipFile zipFile, ZipEntry jarEntry) {
		try (InputStream rawIs = zipFile.getInputStream(jarEntry);
				JarInputStream jarIs = new JarInputStream(rawIs)) {
			Manifest manifest = jarIs.getManifest();
			if (manifest != null) {
				Attributes mainAttributes = manifest.getMainAttributes();
				String version = mainAttributes.getValue("Build-Version");
				String qualifier = mainAttributes.getValue("Build-Qualifier");
				if (version != null && qualifier != null) {
					JSONObject versionInfo = new JSONObject();
					versionInfo.put("version", version);
					versionInfo.put("qualifier", Long.parseLong(qualifier));
					return versionInfo;
				}
			}
		} catch (Exception e) {
			log.error("Failed to read manifest from nested jar: " + jarEntry.getName(), e);
		}
		return null;
	}

	public static int compareVersion(String v1, String v2) {
		int len1 = v1.length();
		int len2 = v2.length();
		for (int i = 0, j = 0; i < len1 || j < len2; i++, j++) {
			long num1 = 0;
			long num2 = 0;
			while (i < len1 && v1.charAt(i) != '.') {
				num1 = num1 * 10 + (v1.charAt(i++) - '0');
			}
			while (j < len2 && v2.charAt(j) != '.') {
				num2 = num2 * 10 + (v2.charAt(j++) - '0');
			}
			if (num1 > num2) {
				return 1;
			} else if (num1 < num2) {
				return -1;
			}
		}
		return 0;
	}

	private static String calcMaskByPrefixLength(int length) {
		int mask = 0xFFFFFFFF << (32 - length);
		// 子网掩码位数, 根据网络前缀长度依次转化为0
		int partsNum = 4;
		int bitsOfPart = 8;
		// 掩码拆分成4个小节
		int[] maskParts = new int[partsNum];
		int selector = 0x000000ff;
		for (int i = 0; i < maskParts.length; i++) {
			int pos = maskParts.length - 1 - i;
			maskParts[pos] = (mask >> (i * bitsOfPart)) & selector;
		}
		StringBuilder result = new StringBuilder();
		result.append(maskParts[0]);
		for (int i = 1; i < maskParts.length; i++) {
			result.append(".").append(maskParts[i]);
		}
		return result.toString();
	}

	private static List<String> getHosts() {
		List<String> hosts = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface nif = interfaces.nextElement();
				if (!nif.isVirtual() && !nif.isLoopback() && nif.isUp()) {
					List<InterfaceAddress> interfaceAddressList = nif.getInterfaceAddresses();
					for (InterfaceAddress interfaceAddress : interfaceAddressList) {
						InetAddress address = interfaceAddress.getAddress();
						if (address instanceof Inet4Address) {
							String[] ipStrArr = address.getHostAddress().split("\\.");
							String[] netMaskArr = CallJavaUtil
									.calcMaskByPrefixLength(interfaceAddress.getNetworkPrefixLength()).split("\\.");
							if (ipStrArr.length == 4 && netMaskArr.length == 4) {
								for (int i = 3; i > 0; i--) {
									if (Integer.parseInt(netMaskArr[i]) == 0) {
										ipStrArr[i] = "255";
									}
								}
								String ipStr = ipStrArr[0] + "." + ipStrArr[1] + "." + ipStrArr[2] + "." + ipStrArr[3];
								if (!hosts.contains(ipStr)) {
									hosts.add(ipStr);
								}
							}

						}
					}
				}
			}
			return hosts;
		} catch (SocketException e) {
			log.error("Get host error", e);
		}
		return hosts;
	}

	public static List<NatCrossInfo> findLocalNatCrossInfos(FindNatCrossInfoCallback findNatCrossInfoCallback) {
		List<NatCrossInfo> natCrossInfos = new ArrayList<>();
		List<String> hostAddressList = new ArrayList<>();
		List<String> hosts = getHosts();
		if (!hosts.contains("255.255.255.255")) {
			hosts.add(0, "255.255.255.255");
		}
		String startStr = "IP_FOUND_ACK;";
		for (String host : hosts) {
			try (DatagramSocket client = new DatagramSocket()) {
				byte[] data = "IP_FOUND".getBytes();
				DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(host), 9009);
				client.send(packet);
				byte[] receiveBuffer = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				for (int i = 0; i < 253; i++) {
					client.setSoTimeout(3000);
					client.receive(receivePacket);
					String hostAddress = receivePacket.getAddress().getHostAddress();
					String description = hostAddress;
					if (!hostAddressList.contains(hostAddress)) {
						hostAddressList.add(hostAddress);
						byte[] message = new byte[receivePacket.getLength()];
						System.arraycopy(receiveBuffer, 0, message, 0, receivePacket.getLength());
						String dataString = new String(message);
						if (dataString.startsWith(startStr)) {
							description = dataString.replaceFirst(startStr, "");
						}
						NatCrossInfo natCrossInfo = new NatCrossInfo();
						natCrossInfo.setLabel(MessageFormat.format("{0}({1})", hostAddress, description));
						natCrossInfo.setValue(hostAddress);
						natCrossInfo.setInternalIp(hostAddress);
						natCrossInfo.setDeviceDescription(description);
						natCrossInfos.add(natCrossInfo);
						if (findNatCrossInfoCallback != null) {
							findNatCrossInfoCallback.find(natCrossInfo);
						}
					}
				}
			} catch (IOException e1) {
			}
		}
		if (findNatCrossInfoCallback != null) {
			findNatCrossInfoCallback.close();
		}
		return natCrossInfos;
	}

	public static void main(String[] args) {
	}

}
