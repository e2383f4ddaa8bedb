package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.service.constant.BOX;
import com.jf.serialscreen.service.listener.JFApplicationListener;
import com.jf.serialscreen.service.util.ExceptionUtil;
import com.jf.serialscreen.service.util.HttpRequestUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ProjectHTTPUtil {
	private static final String driver_ir_learn = "cms/ir/learn";
	private final static String HTTP = "http://%s:%d/%s";
	
	private static String cloud_path = "http://127.0.0.1:{0}/sscreen/{1}";
	
	private static final RequestConfig connect10STimeout30S = RequestConfig.custom().setConnectTimeout(10000)
			.setSocketTimeout(30000).build();
	
	private static final RequestConfig connect20STimeout120S = RequestConfig.custom().setConnectTimeout(20000)
			.setSocketTimeout(120000).build();
	

	public static OperateStatus login(String project) {
		String url = MessageFormat.format(cloud_path, JFApplicationListener.getPort() + "", "login");
		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(connect10STimeout30S);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("project", project));
		httpPost.setEntity(EntityBuilder.create()
				.setContentType(ContentType.create("application/x-www-form-urlencoded", "UTF-8"))
				.setParameters(params).build());
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpPost);) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200)
				return OperateStatus.defaultFailure();
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				String responseString = EntityUtils.toString(resEntity);
				return JSON.parseObject(responseString, OperateStatus.class);
			}
		} catch (Exception e) {
		}
		return OperateStatus.defaultFailure();
	}

	public static OperateStatus exportProjectPackage(String sid,String config, String directory) {
		String url = MessageFormat.format(cloud_path, JFApplicationListener.getPort() + "",
				"project/exportProjectPackage");
		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(connect10STimeout30S);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sid",sid));
		params.add(new BasicNameValuePair("config", config));
		params.add(new BasicNameValuePair("directory", directory));
		httpPost.setEntity(EntityBuilder.create()
				.setContentType(ContentType.create("application/x-www-form-urlencoded", "UTF-8"))
				.setParameters(params).build());
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpPost);) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200)
				return OperateStatus.defaultFailure();
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				String responseString = EntityUtils.toString(resEntity);
				return JSON.parseObject(responseString, OperateStatus.class);
			}
		} catch (Exception e) {
		}
		return OperateStatus.defaultFailure();
	}
	
	public static OperateStatus logout(String sid) {
		String url = MessageFormat.format(cloud_path, JFApplicationListener.getPort() + "",
				"logout");
		HttpPost httpPost = new HttpPost(url);
		httpPost.setConfig(connect10STimeout30S);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("sid", sid));
		httpPost.setEntity(EntityBuilder.create()
				.setContentType(ContentType.create("application/x-www-form-urlencoded", "UTF-8"))
				.setParameters(params).build());
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = httpClient.execute(httpPost);) {
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode != 200)
				return OperateStatus.defaultFailure();
			HttpEntity resEntity = httpResponse.getEntity();
			if (resEntity != null) {
				String responseString = EntityUtils.toString(resEntity);
				return JSON.parseObject(responseString, OperateStatus.class);
			}
		} catch (Exception e) {
		}
		return OperateStatus.defaultFailure();
	}

	/**
	 * 学习红外命令
	 */
	public static OperateStatus studyIrCommand(String ip, String index) {

		HttpPost httpPost = new HttpPost(getHttpUrl(BOX.DEBUG_PORT, ip, driver_ir_learn));
		httpPost.setHeader("lang", System.getProperty("osgi.nl"));
		httpPost.setConfig(connect20STimeout120S);
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair("index", index));
		HttpEntity entity = EntityBuilder.create()
				.setContentType(ContentType.create("application/x-www-form-urlencoded", "UTF-8"))
				.setParameters(formparams).build();
		httpPost.setEntity(entity);
		try (CloseableHttpClient irLearnHttpClient = HttpClientBuilder.create().build();
				CloseableHttpResponse httpResponse = irLearnHttpClient.execute(httpPost);) {
			if (httpResponse != null) {
				HttpRequestUtil.checkStatusCode(httpResponse);

				String str = EntityUtils.toString(httpResponse.getEntity());
				JSONObject jsonObject = JSONObject.parseObject(str);
				if (jsonObject.getBooleanValue("success")) {
					OperateStatus operateStatus = JSONObject.parseObject(str, OperateStatus.class);
					operateStatus.setStatus(0);
					return operateStatus;
				} else {
					return OperateStatus.failure(jsonObject.getString("msg"));
				}
			}
		} catch (SocketTimeoutException | ConnectTimeoutException e) {
			return OperateStatus.failure(RCPResources.DeviceConnectionFailed);
		} catch (CoreException e) {
			if (e.getMessage().contains("404"))
				return OperateStatus.failure(RCPResources.IRLearningUnsupported);
			else
				return OperateStatus.failure(e.getMessage());
		} catch (SocketException | UnknownHostException e) {
			return OperateStatus.failure(RCPResources.DeviceConnectionFailed);
		} catch (Exception e) {
			String error = "";
			if (e.getMessage() != null)
				error = ExceptionUtil.getMessage(e);
			return OperateStatus.failure(MessageFormat.format(RCPResources.IrCommandRequestFailed, error));
		}
		return OperateStatus.defaultFailure();
	}

	

	private static String getHttpUrl(int port, String ip, String path) {
		return String.format(HTTP, ip, port, path);
	}

}
