/*
 * Static helpers that browser pages call to pick files and folders, read and write text files,
 * copy an image into the session's ui/images folder, install an update package and find devices on
 * the LAN. Dialogs are built on first use and kept in static fields, so each dialog reopens in the
 * folder of its last pick. An update first runs the dialog on the calling thread, then
 * installThread on a new thread: findBuildAttributes reads the package's version data,
 * checkUpdateValid compares it with the running IDE, and the zip is unpacked only when the check
 * passes. The device search sends a JSON IP_FOUND datagram to each target on port 9009 and
 * collects distinct replying addresses.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.core.util.ZipUtil;
import com.jf.serialscreen.rcp.Activator;
import com.jf.serialscreen.rcp.browser.bridge.Java2JSCallback;
import com.jf.serialscreen.rcp.constant.CommonCallBack;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.vo.FindNatCrossInfoCallback;
import com.jf.serialscreen.rcp.vo.NatCrossInfo;
import com.jf.serialscreen.service.info.BrandInfo;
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
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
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

public class CallJavaUtil {

	/**
	 * Cleared while the IDE closes, so that no reply reaches a page any more.
	 */
	public static volatile boolean KEEP_COMMUNICATION = true;

	/**
	 * Setting: the addresses the LAN search probes instead of the broadcast addresses
	 */
	public static final String SEARCH_HOSTS = "search.hosts";

	/**
	 * These three names are read from the plugin jar manifest, and getVersionInfoAttributes also
	 * uses them as keys when it builds Attributes from versionInfo.json, so installThread reads
	 * both sources the same way.
	 */
	private static final String BUILD_VERSION = "Build-Version";

	private static final String BUILD_VERSION_CODE = "Build-VersionCode";

	private static final String BUILD_QUALIFIER = "Build-Qualifier";

	private static final Log log = LogFactory.getLog(CallJavaUtil.class);

	/**
	 * Each dialog field is filled by its own public method the first time it is needed and reused
	 * after that, so its filter path carries over between calls.
	 */
	static FileDialog IMAGE;

	static FileDialog REPOSITORY;

	static FileDialog EXTENSION;

	static FileDialog EXPORT;

	static FileDialog IMPORT;

	private static DirectoryDialog directoryDialog;

	/**
	 * Copies the optional keys text, fileName, names, extensions and overwrite from params onto
	 * the dialog, opens it and returns the picked path, or null when cancelled. On a non-blank
	 * pick the filter path becomes callBack's result, or by default the part before the last
	 * separator, so the next open starts there.
	 */
	private static String openFileDialog(FileDialog fileDialog, JSONObject params, CommonCallBack<String> callBack) {
		// reset file name
		fileDialog.setFileName("");
		if (params.containsKey("text")) {
			fileDialog.setText(params.getString("text"));
		}
		if (params.containsKey("fileName")) {
			fileDialog.setFileName(params.getString("fileName"));
		}
		if (params.containsKey("names")) {
			// SWT pairs names and extensions by index, e.g. names ["Text"] with extensions
			// ["*.txt"].
			fileDialog.setFilterNames(params.getJSONArray("names").toJavaList(String.class).toArray(new String[] {}));
		}
		if (params.containsKey("extensions")) {
			fileDialog.setFilterExtensions(params.getJSONArray("extensions").toJavaList(String.class).toArray(new String[] {}));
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
				int lastIndexOf = historicalPath.lastIndexOf(File.separator);
				// A separator at index 0 leaves the whole path as the filter path, e.g. "/a.txt"
				// stays "/a.txt", while "C:\docs\a.txt" becomes "C:\docs".
				if (lastIndexOf != 0) {
					historicalPath = historicalPath.substring(0, lastIndexOf);
				}
				fileDialog.setFilterPath(historicalPath);
			}
		}
		return path;
	}

	/**
	 * get project file path
	 * @param paramObject params
	 * @return path
	 */
	public static String getProjectFilePath(JSONObject paramObject) {
		if (EXTENSION == null) {
			EXTENSION = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
			// The first dialog starts in the Documents folder under USERPROFILE.
			EXTENSION.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		// For a .edr file the next dialog starts in that file's folder, and for any other file two
		// levels up, e.g. C:\p\proj\src\x.json gives C:\p\proj.
		return openFileDialog(EXTENSION, paramObject, path -> path.endsWith(".edr") ? new File(path).getParent()
		        : new File(path).getParentFile().getParent());
	}

	/**
	 * get directory
	 * @return path
	 */
	public static String getDirectory() {
		String path;
		if (directoryDialog == null) {
			directoryDialog = new DirectoryDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
		}
		path = directoryDialog.open();
		// A cancel returns null and keeps the previous start folder.
		if (StringUtils.isNotBlank(path)) {
			directoryDialog.setFilterPath(path);
		}
		return path;
	}

	/**
	 * get import file path
	 * @param paramObject params
	 * @return path
	 */
	public static String getFilePath(JSONObject paramObject) {
		if (IMPORT == null) {
			IMPORT = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
			IMPORT.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		return openFileDialog(IMPORT, paramObject, path -> new File(path).getParent());
	}

	/**
	 * import file content
	 * @param path file path
	 * @return content
	 */
	public static OperateStatus importContent(String path) {
		try {
			// A blank path gives a plain success with no data, and any read error gives a generic
			// failure with no message.
			if (StringUtils.isNotBlank(path)) {
				String content = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
				// The result carries the text and the extension without a dot, e.g. "a.json" gives
				// "json".
				return OperateStatus.success(Map.of("content", content, "ext", FilenameUtils.getExtension(path)));
			} else {
				return OperateStatus.defaultSuccess();
			}
		} catch (Exception e) {
			return OperateStatus.defaultFailure();
		}
	}

	/**
	 * get export file path
	 * @param paramObject params
	 * @return path
	 */
	public static String getSaveFilePath(JSONObject paramObject) {
		if (EXPORT == null) {
			EXPORT = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.SAVE);
			EXPORT.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		return openFileDialog(EXPORT, paramObject, null);
	}

	/**
	 * export content
	 * @param path path
	 * @param content content
	 * @return operate status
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
			// A blank path skips writing but still returns success with that path.
			return OperateStatus.success(path);
		} catch (Exception e) {
			return OperateStatus.defaultFailure();
		}
	}

	/**
	 * select image
	 * @param params params
	 * @return JSON object
	 */
	public static JSONObject selectImage(JSONObject params) {
		JSONObject result = new JSONObject();
		if (IMAGE == null) {
			IMAGE = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
			IMAGE.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
		}
		String path = openFileDialog(IMAGE, params, null);
		if (StringUtils.isNotBlank(path)) {
			File sourceFile = new File(path);
			// The overlarge flag compares the source size with 1 M and is returned next to the
			// copy result. The copy still happens when the flag is true.
			result.put("overlarge", FileUtil.overLarge(sourceFile.length(), 1, "M"));
			// The sid must be set before getSession, because it picks the session whose folder
			// receives the image.
			SessionUtil.setSessionId(params.getString("sid"));
			WebSession session = SessionUtil.getSession();
			String imagesPath = FileUtil.toFullPath(session, "ui" + File.separator + "images");
			File imageFile = FileUtil.copyFileToDirectory(sourceFile, imagesPath);
			// name and path stay absent when the copy returns null, and a cancel returns an empty
			// object.
			if (imageFile != null) {
				result.put("name", imageFile.getName());
				result.put("path", imageFile.getPath());
			}
		}
		return result;
	}

	/**
	 * install compressed installation package
	 * @param arguments arguments
	 * @param java2jsCallback java 2 js
	 */
	public static void installRepository(JSONArray arguments, Java2JSCallback java2jsCallback) {
		try {
			if (REPOSITORY == null) {
				REPOSITORY = new FileDialog(EclipseContextUtil.getWindowShell(), SWT.OPEN);
				REPOSITORY.setFilterPath(System.getenv("USERPROFILE") + File.separator + "Documents");
			}
			// Only the first argument object carries dialog options.
			String repositoryLocation = openFileDialog(REPOSITORY, arguments.getJSONObject(0), null);
			if (StringUtils.isBlank(repositoryLocation)) {
				// A cancel is reported as a default success, not as a failure.
				java2jsCallback.callValue(OperateStatus.defaultSuccess());
			} else {
				// Checking and unzipping run on a new thread so this call returns at once. The
				// result reaches the page later through java2jsCallback.
				new Thread(() -> installThread(repositoryLocation, java2jsCallback)).start();
			}
		} catch (Exception e) {
			log.error("Error selecting installation resource package", e);
			java2jsCallback.callValue(OperateStatus.failure(""));
		}
	}

	private static void installThread(String repositoryLocation, Java2JSCallback java2jsCallback) {
		File sourceFile = new File(repositoryLocation);
		if (sourceFile.exists() && sourceFile.isFile()) {
			// The target is <tmpdir>/serialscreen/p2/repository, e.g.
			// /tmp/serialscreen/p2/repository.
			String tempDir = System.getProperty("java.io.tmpdir");
			File repositoryDir = Paths.get(tempDir, "serialscreen", "p2", "repository").toFile();
			Bundle bundle = Activator.getDefault().getBundle();
			try (ZipFile zipFile = new ZipFile(sourceFile)) {
				Attributes buildAttributes = findBuildAttributes(zipFile, bundle);
				if (buildAttributes == null) {
					log.error("No valid version info found in attributes.");
					java2jsCallback.callValue(OperateStatus.failure(RCPResources.InvalidPackage));
					return;
				}
				String fVersion = buildAttributes.getValue(BUILD_VERSION);
				String fVersionCode = buildAttributes.getValue(BUILD_VERSION_CODE);
				// A missing or non-numeric qualifier makes Long.valueOf throw
				// NumberFormatException, which the catch below reports as InvalidPackage.
				long fQualifier = Long.valueOf(buildAttributes.getValue(BUILD_QUALIFIER));
				// version check
				String version = VersionInfo.getVersion();
				int versionCode = VersionInfo.getIdeVersionCode();
				// The running bundle's qualifier must also be numeric, or the same catch applies.
				long qualifier = Long.valueOf(bundle.getVersion().getQualifier());
				// A package that is not strictly newer is refused before anything on disk changes.
				boolean checkPassed = checkUpdateValid(versionCode, fVersionCode, version, fVersion, qualifier, fQualifier);
				if (!checkPassed) {
					java2jsCallback.callValue(OperateStatus.failure(RCPResources.PackageVersionMismatch));
					return;
				}
				// unzip to repository
				if (repositoryDir.exists()) {
					// Emptying the directory first keeps files from an earlier package from mixing
					// with the new one.
					FileUtils.cleanDirectory(repositoryDir);
				} else {
					repositoryDir.mkdirs();
				}
				ZipUtil.unzip(repositoryLocation, repositoryDir.getAbsolutePath(), null);
				java2jsCallback.callValue(
						OperateStatus.success(Map.of("version", fVersion, "path", repositoryDir.getAbsolutePath())));
			} catch (Exception e) {
				log.error("Installation error", e);
				java2jsCallback.callValue(OperateStatus.failure(RCPResources.InvalidPackage));
			}
		} else {
			// A path that no longer exists or names a directory is reported as InvalidPackage.
			java2jsCallback.callValue(OperateStatus.failure(RCPResources.InvalidPackage));
		}
	}

	/**
	 * find attributes
	 * @param zipFile zip file
	 * @param bundle bundle
	 * @return manifest attributes or null
	 * @throws IOException if error
	 */
	private static Attributes findBuildAttributes(ZipFile zipFile, Bundle bundle) throws IOException {
	    // manifest of the nested plugin jar
	    String symbolicName = bundle.getSymbolicName();
	    // Matches a plugin jar named after this bundle's symbolic name plus an underscore, e.g.
	    // plugins/com.jf.serialscreen.rcp_1.0.0.2.jar. Pattern.quote keeps the dots in the name
	    // literal.
	    Pattern jarPattern = Pattern.compile("^plugins/" + Pattern.quote(symbolicName) + "_.*\\.jar$");
	    Enumeration<? extends ZipEntry> entries = zipFile.entries();
	    while (entries.hasMoreElements()) {
	        ZipEntry entry = entries.nextElement();
	        if (jarPattern.matcher(entry.getName()).matches()) {
	            try (InputStream is = zipFile.getInputStream(entry);
	                 JarInputStream jarIs = new JarInputStream(is)) {
	                Manifest manifest = jarIs.getManifest();
	                if (manifest != null) {
	                    return manifest.getMainAttributes();
	                }
	                // Only the first matching jar is tried. A jar without a manifest, or a read
	                // error, stops the scan and falls back to versionInfo.json.
	                break;
	            } catch (Exception e) {
	                log.error("Failed to read manifest from nested jar: " + entry.getName(), e);
	                break;
	            }
	        }
	    }
	    // fallback: versionInfo.json
	    return getVersionInfoAttributes(zipFile);
	}

	/**
	 * get attributes by version json
	 * @param zipFile zip file
	 * @return attributes or null
	 * @throws IOException if error
	 */
	private static Attributes getVersionInfoAttributes(ZipFile zipFile) throws IOException {
	    // The JSON file is looked up only at the zip root, and no entry or blank content yields
	    // null.
	    ZipEntry jsonEntry = zipFile.getEntry("versionInfo.json");
	    if (jsonEntry != null) {
	        try (InputStream is = zipFile.getInputStream(jsonEntry)) {
	            String jsonContent = IOUtils.toString(is, StandardCharsets.UTF_8);
	            if (StringUtils.isNotBlank(jsonContent)) {
	                JSONObject versionInfo = JSONObject.parseObject(jsonContent);
	                String version = versionInfo.getString("version");
	                String versionCode = versionInfo.getString("versionCode");
	                String qualifier = versionInfo.getString("qualifier");
	                // version and qualifier are required, while versionCode may be absent and then
	                // leaves the code tier of checkUpdateValid unused.
	                if (version != null && qualifier != null) {
	                    Attributes buildAttributes = new Attributes();
	                    buildAttributes.putValue(BUILD_VERSION, version);
	                    buildAttributes.putValue(BUILD_VERSION_CODE, versionCode);
	                    // Parsing and re-printing the qualifier normalizes it, e.g. "007" becomes
	                    // "7". A non-numeric value throws NumberFormatException, which
	                    // installThread reports as InvalidPackage.
	                    buildAttributes.putValue(BUILD_QUALIFIER, String.valueOf(Long.parseLong(qualifier)));
	                    return buildAttributes;
	                }
	            }
	        }
	    }
	    return null;
	}

	/**
	 * 检查更新安装包是否有效
	 *
	 * @param versionCode 当前ideVersionCode
	 * @param fVersionCode 当前ide压缩包versionCode
	 * @param version 当前Version
	 * @param fVersion 当前ide压缩包version
	 * @param qualifier 鉴定器
	 * @param fQualifier 新构建鉴定器
	 * @return true-有效 否则-false
	 */
	private static boolean checkUpdateValid(int versionCode, String fVersionCode, String version, String fVersion, long qualifier, long fQualifier) {
		log.info(String.format("[CheckUpdateValid] c:%d %s.%d, f:%s %s.%d", versionCode, version, qualifier, fVersionCode, fVersion, fQualifier));
		// The first tier that differs decides: versionCode, then the dotted version, then the
		// qualifier. The package is valid only when it is strictly newer at that tier, e.g. codes
		// 5 and 6 give true whatever the versions are.
		if (StringUtils.isNotBlank(fVersionCode)) {
			try {
				int newCode = Integer.parseInt(fVersionCode.trim());
				if (versionCode != newCode) {
					boolean v = versionCode < newCode;
					log.info(String.format("[CheckUpdateValid] VersionCode: c=%d, f=%d, v=%b", versionCode, newCode, v));
					return v;
				}
			} catch (Exception e) {
				// An unparsable code is logged and the check falls through to the version tier.
				log.warn(String.format("[CheckUpdateValid] VersionCode error: c=%d, f=%s", versionCode, fVersionCode));
			}
		}
		if (StringUtils.isNotBlank(fVersion)) {
			try {
				int verCompare = compareVersion(version, fVersion);
				if (verCompare != 0) {
					// compareVersion returns -1 exactly when the running version is lower, e.g.
					// "1.2" against "1.3".
					boolean v = verCompare == -1;
					log.info(String.format("[CheckUpdateValid] Version: c=%s, f=%s, v=%b", version, fVersion, v));
					return v;
				}
			} catch (Exception e) {
				log.warn(String.format("[CheckUpdateValid] Version error: c=%s, f=%s", version, fVersion));
			}
		}
		// When everything else is equal, equal qualifiers give false, so the same build cannot be
		// installed again.
		boolean v = qualifier < fQualifier;
		log.info(String.format("[CheckUpdateValid] Qualifier: c=%d, f=%d, v=%b", qualifier, fQualifier, v));
		return v;
	}

	/**
	 * compare version
	 *
	 * @param v1 v1
	 * @param v2 v2
	 * @return -1 0 1
	 */
	public static int compareVersion(String v1, String v2) {
		// 获取字符串长度。
		int n = v1.length(), m = v2.length();
		// 设置 i,j 指针。
		int i = 0, j = 0;
		// Compares dot-separated segments as numbers, and a missing segment counts as 0: "1.2"
		// against "1.2.0" gives 0, and "1.10" against "1.9" gives 1.
		while (i < n || j < m) {
			long num1 = 0, num2 = 0;
			// 如果遇到分隔符 .，就跳出循环。
			while (i < n && v1.charAt(i) != '.')
				num1 = num1 * 10 + (v1.charAt(i++) - '0');
			while (j < m && v2.charAt(j) != '.')
				num2 = num2 * 10 + (v2.charAt(j++) - '0');
			if (num1 > num2) return 1;
			if (num1 < num2) return -1;
			// 跳过分隔符 .
			i++;
			// Stepping past the dot, or past the end of the shorter string, lets the loop go on
			// until both strings are used up.
			j++;
		}
		return 0;
	}

	/**
	 * 根据掩码长度获得子网掩码
	 *
	 * @param length 长度
	 * @return 子网掩码
	 */
	private static String calcMaskByPrefixLength(int length) {
		// For length 24, 0xFFFFFFFF << 8 gives 0xFFFFFF00, which prints as 255.255.255.0.
		int mask = 0xFFFFFFFF << (32 - length);
		int partsNum = 4;
		int bitsOfPart = 8;
		int[] maskParts = new int[partsNum];
		int selector = 0x000000FF;
		for (int i = 0; i < maskParts.length; i++) {
			int pos = maskParts.length - 1 - i;
			// The & 0xFF drops the sign bits that >> copies in from a negative mask, and pos fills
			// the array from the last octet backwards.
			maskParts[pos] = (mask >> (i * bitsOfPart)) & selector;
		}
		StringBuilder result = new StringBuilder();
		result.append(maskParts[0]);
		for (int i = 1; i < maskParts.length; i++) {
			result.append(".").append(maskParts[i]);
		}
		return result.toString();
	}

	/**
	 * 获取本机各网卡的广播地址
	 *
	 * @return List<String>
	 */
	private static List<String> getHosts() {
		List<String> hosts = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface nif = allNetInterfaces.nextElement();
				if (nif.isVirtual() || nif.isLoopback() || !nif.isUp()) {
					continue;
				}
				List<InterfaceAddress> interfaceAddressList = nif.getInterfaceAddresses();
				for (InterfaceAddress interfaceAddress : interfaceAddressList) {
					InetAddress address = interfaceAddress.getAddress();
					if (address instanceof Inet4Address) {
						String[] ipStrArr = address.getHostAddress().split("\\.");
						String[] netMaskArr = calcMaskByPrefixLength(interfaceAddress.getNetworkPrefixLength()).split("\\.");
						if (ipStrArr.length == 4 && netMaskArr.length == 4) {
							for (int i = 3; i > 0; i--) {
								ipStrArr[i] = String.valueOf(Integer.parseInt(ipStrArr[i]) | (~Integer.parseInt(netMaskArr[i]) & 0xFF));
							}
							String ipStr = ipStrArr[0] + "." + ipStrArr[1] + "." + ipStrArr[2] + "." + ipStrArr[3];
							// Interfaces on the same subnet give the same address, which is kept
							// once.
							if (!hosts.contains(ipStr)) {
								hosts.add(ipStr);
							}
						}
					}
				}
			}
		} catch (SocketException e) {
			log.error("Get host error", e);
		}
		return hosts;
	}

	/**
	 * find local devices
	 * @return NatCrossInfo
	 */
	public static List<NatCrossInfo> findLocalNatCrossInfos() {
		// Without callbacks the search blocks until every host has been tried and then returns the
		// list.
		return findLocalNatCrossInfos(null, null);
	}

	/**
	 * find local devices
	 * @param findNatCrossInfoCallback told of each device and of the end of the search
	 * @return NatCrossInfo
	 */
	public static List<NatCrossInfo> findLocalNatCrossInfos(FindNatCrossInfoCallback findNatCrossInfoCallback) {
		// Hands each found device to find, and hands the end of the search to close.
		return findLocalNatCrossInfos(findNatCrossInfoCallback::find, findNatCrossInfoCallback::close);
	}

	/**
	 * find local devices
	 * @param onFind on find device handler
	 * @param onClose on close
	 * @return NatCrossInfo
	 */
	public static List<NatCrossInfo> findLocalNatCrossInfos(Consumer<NatCrossInfo> onFind, Runnable onClose) {
		List<NatCrossInfo> natCrossInfos = new ArrayList<>();
		List<String> hostAddressList = new ArrayList<>();
		// also use the global broadcast address
		List<String> hosts = getHosts();
		if (!hosts.contains("255.255.255.255")) {
			// The global broadcast address is put first so it is probed before the per-interface
			// addresses.
			hosts.add(0, "255.255.255.255");
		}
		// The setting search.hosts (comma-separated addresses) replaces the broadcast targets.
		String searchHosts = System.getProperty(SEARCH_HOSTS);
		if (StringUtils.isNotBlank(searchHosts)) {
			hosts = new ArrayList<>(List.of(searchHosts.split(",")));
		}
		JSONObject sendJson = new JSONObject();
		sendJson.put("command", "IP_FOUND");
		sendJson.put("data", BrandInfo.getBrand());
		byte[] sendDataBytes = sendJson.toJSONString().getBytes(StandardCharsets.UTF_8);
		// Hosts are probed one after another, each with a fresh socket and a single request
		// datagram.
		for (String host : hosts) {
			try (DatagramSocket client = new DatagramSocket()) {
				DatagramPacket packet = new DatagramPacket(sendDataBytes, sendDataBytes.length,
						InetAddress.getByName(host), 9009);
				client.send(packet);
				// A reply longer than 1024 bytes is cut to the buffer size.
				byte[] receiveBuffer = new byte[1024];
				DatagramPacket receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);
				// Reads at most 253 replies per host. The first 3-second gap with no reply throws
				// SocketTimeoutException, which ends this host and moves on to the next.
				for (int i = 0; i < 253; i++) {
					client.setSoTimeout(3000);
					client.receive(receivePacket);
					String hostAddress = receivePacket.getAddress().getHostAddress();
					// hostAddressList spans all hosts, so a device that answers several probes is
					// listed once.
					if (!hostAddressList.contains(hostAddress)) {
						hostAddressList.add(hostAddress);
						try {
							byte[] message = new byte[receivePacket.getLength()];
							System.arraycopy(receiveBuffer, 0, message, 0, receivePacket.getLength());
							String dataString = new String(message, StandardCharsets.UTF_8).trim();
							String description = hostAddress;
							JSONObject receiveJson = JSONObject.parseObject(dataString);
							if (receiveJson != null) {
								if ("IP_FOUND_ACK".equals(receiveJson.getString("command"))) {
									description = receiveJson.getString("data");
								}
							}
							NatCrossInfo ideNatCrossInfo = new NatCrossInfo();
							ideNatCrossInfo.setLabel(String.format("%s(%s)", hostAddress, description));
							ideNatCrossInfo.setValue(hostAddress);
							ideNatCrossInfo.setInternalIp(hostAddress);
							ideNatCrossInfo.setDeviceDescription(description);
							natCrossInfos.add(ideNatCrossInfo);
							if (onFind != null) {
								onFind.accept(ideNatCrossInfo);
							}
						} catch (Exception parseError) {
							// A reply that is not valid JSON is logged and skipped, but its
							// address stays recorded, so later replies from that address are
							// ignored.
							log.warn("Parse UDP data failed from host: " + hostAddress);
						}
					}
				}
			} catch (SocketTimeoutException ignore) {
				// ignore
			} catch (IOException bindError) {
				// ignore
			}
		}
		// onClose runs once after all hosts are done, even when no device answered, and send or
		// socket errors on a host end only that host.
		if (onClose != null) {
			onClose.run();
		}
		return natCrossInfos;
	}

	/**
	 * Runs a search from the command line, printing each device as JSON and then "Close.".
	 */
	public static void main(String[] args) {
		findLocalNatCrossInfos((natCrossInfo) -> System.out.println(JSONObject.toJSONString(natCrossInfo)), () -> System.out.println("Close."));
	}

}
