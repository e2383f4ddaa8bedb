/*
 * Posts the IDE's version codes and preview data as a UTF-8 form to the upgrade server's check
 * endpoint and returns the parsed JSON reply. A static initializer fixes the base URL once, at
 * class load, from system properties. getHttpPost prefixes that base to a relative path and adds
 * the language header and timeouts. checkIDEUpdate builds the form, sends it, and closes both
 * response and client. A non-200 status, any exception or a failure while closing all yield null,
 * so callers must treat null as no answer.
 */
package com.jf.serialscreen.rcp.communication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.rcp.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class UpgradeHttpInterface {

	private final static Log log = LogFactory.getLog(UpgradeHttpInterface.class);
	
	public static String cloud_path;
	public static String cloudIP;	// 通信IP
	
	static {
		// The env property wins over eclipse.servers, and the built-in host is used only when
		// neither is set; the result is fixed once per class load.
		String env = System.getProperty("env");
		if (env == null) {
			cloudIP = System.getProperty("eclipse.servers", "www.upgrade-server.example");
		} else {
			cloudIP = env;
		}
		
		// Always HTTPS with a trailing slash, so request paths are appended without a leading
		// slash.
		cloud_path = "https://" + cloudIP + "/";
	}
	private final static String checkSScreenIDEUpdate = "upgrade-web/upgrade/checkSScreenIde";//升级信息处理请求
	
	/**
	 * Shared by every request: the connection must open within 10 seconds, and a read may stall
	 * for at most 30 seconds.
	 */
	private  final static RequestConfig connect10STimeout30S = RequestConfig.custom().setConnectTimeout(10 * 1000).setSocketTimeout(30 * 1000).build();//10秒连接  30秒超时
	
	private static HttpPost getHttpPost(String url) {
		HttpPost httpPost = new HttpPost(cloud_path + url);
		// Passes the osgi.nl locale in the lang header on every request.
		httpPost.setHeader("lang", System.getProperty("osgi.nl"));
		httpPost.setConfig(connect10STimeout30S);
		return httpPost;
	}

	/**
	 *判断是否更新
	 */
	public static JSONObject checkIDEUpdate(int mainVersionCode, int code) {
		// A new client is built for each call, and the finally block closes it together with the
		// response.
		CloseableHttpClient httpClient = HttpClientBuilder.create().build();
		CloseableHttpResponse httpResponse = null;
		try {
			HttpPost httpPost = getHttpPost(checkSScreenIDEUpdate);

	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("mainVersionCode", mainVersionCode+""));
			params.add(new BasicNameValuePair("code", code + ""));
			params.add(new BasicNameValuePair("preview", PropertiesUtil.getPreviewData()));

	        
	        httpPost.setEntity(EntityBuilder.create().setContentType(ContentType.create("application/x-www-form-urlencoded", "UTF-8")).setParameters(params).build());
		
	        httpResponse = httpClient.execute(httpPost);
			
			if(httpResponse == null) return null;
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				//请求成功
				String string = EntityUtils.toString(httpResponse.getEntity());
				 // Parse errors fall into the catch below and end in null.
				 return JSON.parseObject(string);
				
			}
		} catch (Exception e) {
			log.error(e);
		} finally {
			try {
				if (httpResponse != null) {
					httpResponse.close();
				}
				if (httpClient != null) {
					httpClient.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A return inside finally overrides the try's return, so a failure while closing
				// discards an already parsed result and yields null.
				return null;
			}
		}
		return null;
	}


}
