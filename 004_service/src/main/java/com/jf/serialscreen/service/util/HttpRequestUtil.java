/*
 * Sends HTTP POST requests to a device at a given IP to check its storage, upload a project
 * archive with version metadata, and download a project's source file into a temporary directory.
 * Each request is built through createHttpPost, which adds the current language header and a
 * shared timeout config, and it runs on its own client that is closed together with the response.
 * checkStatusCode turns any non-200 code into a CoreException with a localized message.
 * checkStorage lets that exception propagate, while downloadProjectSource turns it into a failure
 * status. Results come back as OperateStatus, and network errors are mapped to localized messages.
 */
package com.jf.serialscreen.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.LanguageUtil;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.constant.BOX;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StreamUtils;

public class HttpRequestUtil {

	private static final Logger logger = LoggerFactory.getLogger(HttpRequestUtil.class);

	private static final String HTTPS = "https://%s:%d/%s";

	private static final String HTTP = "http://%s:%d/%s";

	private static final String check_storage = "cms/storageManager";

	private static final String file_upload = "file/upload";

	private static final String project_source_download = "file/src/download";

	/**
	 * This immutable config is shared by every request. The connection must open within 10 000 ms,
	 * and a socket read waits at most 30 000 ms. On expiry the client throws
	 * ConnectTimeoutException or SocketTimeoutException, which upload and download report as
	 * unreachable.
	 */
	private static final RequestConfig connect10STimeout30S = RequestConfig.custom()
			.setConnectTimeout(10 * 1000)
			.setSocketTimeout(30 * 1000)
			.build();

	private static HttpPost createHttpPost(String url) {
		HttpPost httpPost = new HttpPost(url);
		// Every request sends the current language in a lang header. The timeouts are set on each
		// request, not on the client.
		httpPost.setHeader("lang", LanguageUtil.getLanguage());
		httpPost.setConfig(connect10STimeout30S);
		return httpPost;
	}

	private static HttpPost getHttpsPost(String ip, int port, String path) {
		return createHttpPost(String.format(HTTPS, ip, port, path));
	}

	private static HttpPost getHttpPost(String ip, int port, String path) {
		return createHttpPost(String.format(HTTP, ip, port, path));
	}

	public static OperateStatus checkStorage(ProjectInfo projectInfo) {
		HttpPost httpPost = getHttpPost(projectInfo.getIp(), BOX.DEBUG_PORT, check_storage);
		httpPost.setHeader("userType", "2");

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("brand", BrandInfo.getBrand()));

		httpPost.setEntity(
				EntityBuilder.create().setContentType(ContentType.create("application/x-www-form-urlencoded", "UTF-8"))
						.setParameters(params).build());

		try (
				CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpPost)
		) {
			if (httpResponse != null) {
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// 404 is tested before checkStatusCode, which would otherwise throw a
				// CoreException carrying the generic network-code message. Here it gives a plain
				// failure instead.
				if (statusCode == HttpStatus.SC_NOT_FOUND) {
					return OperateStatus.defaultFailure();
				}
				checkStatusCode(httpResponse);
				String str = EntityUtils.toString(httpResponse.getEntity());
				JSONObject result = JSON.parseObject(str);
				// The body is read as JSON with success, data and msg fields. On success the
				// boolean data becomes the payload, and a missing field reads as false.
				if (result.getBooleanValue("success")) {
					return OperateStatus.success(result.getBooleanValue("data"));
				} else {
					return OperateStatus.failure(result.getString("msg"));
				}
			}
		} catch (CoreException e) {
			// Status-code errors are rethrown unchanged, so the generic network message in the
			// catch below does not replace their specific text.
			throw e;
		} catch (Exception e) {
			logger.error("Check storage", e);
			throw new CoreException(
					MessageFormat.format(Language.getInstance().Network, projectInfo.getIp()));
		}
		return OperateStatus.defaultFailure();
	}

	public static OperateStatus uploadProjectInfo(int slot, boolean clearStorage, File eapFile,
			ProjectInfo projectInfo) {
		HttpPost httpPost = getHttpPost(projectInfo.getIp(), BOX.FILE_PORT, file_upload);

		MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
		// RFC6532 mode writes part headers as UTF-8, so a non-ASCII archive file name is kept.
		multipartEntityBuilder.setMode(HttpMultipartMode.RFC6532);
		multipartEntityBuilder.addBinaryBody("file", eapFile);
		multipartEntityBuilder.addTextBody("index", String.valueOf(slot));
		multipartEntityBuilder.addTextBody("ideMainVersion",
				String.valueOf(projectInfo.getMainVersionCode()));
		multipartEntityBuilder.addTextBody("ideVersionCode",
				String.valueOf(projectInfo.getVersionCode()));
		multipartEntityBuilder.addTextBody("minBoxCompatibleVersion",
				String.valueOf(projectInfo.getCmsCompatibleStartCode()));
		multipartEntityBuilder.addTextBody("maxBoxCompatibleVersion",
				String.valueOf(projectInfo.getCmsCompatibleEndCode()));
		multipartEntityBuilder.addTextBody("clearStorage", String.valueOf(clearStorage));
		multipartEntityBuilder.addTextBody("hcontrolCode", projectInfo.getDeviceCode());
		multipartEntityBuilder.addTextBody("brand", projectInfo.getBrand());
		HttpEntity httpEntity = multipartEntityBuilder.build();
		httpPost.setEntity(httpEntity);

		try (
				CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpPost)
		) {
			// There is no status-code check here. The body is parsed as JSON whatever the HTTP
			// code, so a body that is not JSON falls into the generic catch and gets the network
			// message with the device IP.
			JSONObject result = JSON.parseObject(EntityUtils.toString(httpResponse.getEntity()));
			if (!result.getBooleanValue("success")) {
				return OperateStatus.failure(result.getString("msg"));
			}
			return OperateStatus.defaultSuccess();
		} catch (SocketException | SocketTimeoutException | ConnectTimeoutException e) {
			// Socket errors and connect or read timeouts give the unreachable message instead of
			// the network message.
			logger.error("Upload project exception", e);
			return OperateStatus.failure(Language.getInstance().DownloadNetworkUnreachable);
		} catch (Exception e) {
			logger.error("Upload project", e);
			return OperateStatus.failure(
					MessageFormat.format(Language.getInstance().Network, projectInfo.getIp()));
		}
	}

	/**
	 * Returns quietly only for 200, and every other code throws. Codes 501, 600, 601, 602, 603 and
	 * 608 get specific messages. Any other code, for example 500, falls to the default branch and
	 * is passed as the argument of NetworkCode.
	 */
	public static void checkStatusCode(HttpResponse response) {
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			return;
		}
		Language language = Language.getInstance();
		switch (statusCode) {
		// 未实现
		case HttpStatus.SC_NOT_IMPLEMENTED:
			throw new CoreException(language.UnsupportedFeature);
			// 请求出错
		case 600:
		case 601:
			throw new CoreException(language.BadRequest);
			// 账号不匹配
		case 602:
			throw new CoreException(language.AccountNotBound);
			// 未绑定设备
		case 603:
			throw new CoreException(language.DeviceNotBound);
			// 设备处于离线状态
		case 608:
			throw new CoreException(language.DeviceOffline);
		default:
			throw new CoreException(MessageFormat.format(language.NetworkCode, statusCode));
		}
	}

	/**
	 * Requests a slot's source file with the given password and streams it into tempDirectory.
	 * There are three no-file cases: status 204, a JSON body, or a missing filename in
	 * Content-Disposition, and each gives a failure. On success the payload is the written File.
	 */
	public static OperateStatus downloadProjectSource(String ip, int slot, String password,
			File tempDirectory) {
		HttpPost httpPost = getHttpPost(ip, BOX.FILE_PORT, project_source_download);

		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("downFlag", "1"));
		params.add(new BasicNameValuePair("index", String.valueOf(slot)));
		params.add(new BasicNameValuePair("password", password));

		httpPost.setEntity(
				EntityBuilder.create().setContentType(ContentType.create("application/x-www-form-urlencoded", "UTF-8"))
						.setParameters(params).build());

		try (
				CloseableHttpClient client = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = client.execute(httpPost)
		) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// 204 must be tested before checkStatusCode, which throws for anything but 200 and
			// would report 204 as a generic network code.
			if (statusCode == HttpStatus.SC_NO_CONTENT) {
				return OperateStatus.failure(Language.getInstance().NoDownloadProjectSource);
			}
			checkStatusCode(httpResponse);

			HttpEntity entity = httpResponse.getEntity();
			if (entity == null) {
				return OperateStatus.failure(Language.getInstance().NoDownloadProjectSource);
			}
			Header contentType;
			// A JSON content type means a status message came back instead of the file. Both
			// branches return failure; the device's msg is used only when success is false.
			if ((contentType = entity.getContentType()) != null &&
					contentType.getValue().contains("json")) {
				String responseString = readInputStream(entity.getContent());
				JSONObject statusJson = JSONObject.parseObject(responseString);
				return statusJson.getBoolean("success") ? OperateStatus
						.failure(Language.getInstance().NoDownloadProjectSource) :
						OperateStatus.failure(statusJson.getString("msg"));
			}

			Header contentHeader = httpResponse.getFirstHeader("Content-Disposition");
			HeaderElement[] values = contentHeader != null ? contentHeader.getElements() :
					new HeaderElement[0];
			// The filename parameter of the first header element is taken. For example,
			// attachment; filename=proj%20v2.zip gives proj%20v2.zip, which is decoded below to
			// proj v2.zip.
			NameValuePair param = values.length != 0 ? values[0].getParameterByName("filename") : null;
			if (param == null) {
				return OperateStatus.failure(Language.getInstance().NoDownloadProjectSource);
			}
			String fileName = param.getValue();
			fileName = URLDecoder.decode(fileName, StandardCharsets.UTF_8);
			// 只保留文件名，防止写出临时目录之外
			fileName = new File(fileName).getName();

			// Worked case: a decoded name ../x.zip is cut to x.zip by getName above. The canonical
			// comparison then rejects any name that still resolves elsewhere, such as .. or .,
			// whose canonical parent is not tempDirectory.
			File outFile = new File(tempDirectory + File.separator + fileName);
			if (!outFile.getCanonicalFile().getParentFile().equals(tempDirectory.getCanonicalFile())) {
				return OperateStatus.failure(Language.getInstance().NoDownloadProjectSource);
			}
			FileUtil.forceDelete(outFile);
			FileUtils.touch(outFile);
			try (FileOutputStream os = new FileOutputStream(outFile)) {
				StreamUtils.copy(entity.getContent(), os);
				return OperateStatus.success(outFile);
			} catch (Exception e) {
				// Errors while copying the body are returned as DownloadProjectSourceFailed and
				// are not logged.
				return OperateStatus.failure(Language.getInstance().DownloadProjectSourceFailed);
			}
		} catch (CoreException e) {
			// Here a CoreException can only come from checkStatusCode. Unlike in checkStorage, its
			// message is returned as a failure instead of being thrown.
			return OperateStatus.failure(e.getMessage());
		} catch (SocketException | SocketTimeoutException | ConnectTimeoutException e) {
			logger.error("Download project exception", e);
			return OperateStatus.failure(Language.getInstance().DownloadNetworkUnreachable);
		} catch (Exception e) {
			logger.error("Download project exception", e);
			return OperateStatus.failure(Language.getInstance().DownloadProjectSourceFailed);
		}
	}

	/**
	 * Reads the stream as UTF-8 lines, rejoins them with \n and drops the final one, so a body
	 * a\r\nb\n becomes a\nb. Read errors are logged, and whatever was read so far is returned,
	 * possibly empty.
	 */
	private static String readInputStream(InputStream inputStream) {
		StringBuilder sb = new StringBuilder();
		try (
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream, StandardCharsets.UTF_8))
		) {
			String tmp;
			while ((tmp = reader.readLine()) != null) {
				sb.append(tmp).append("\n");
			}
			if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
				sb.setLength(sb.length() - 1);
			}
		} catch (Exception e) {
			logger.error("Download project exception", e);
		}
		return sb.toString();
	}

}
