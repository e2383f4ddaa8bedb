/*
 * Sends form-encoded POST requests and turns each reply into an OperateStatus. login,
 * exportProjectPackage and logout call the application's local service under /sscreen on the port
 * that JFApplicationListener reports. They return the parsed JSON body on HTTP 200 and a default
 * failure otherwise. studyIrCommand posts to a device's IR learning endpoint with longer timeouts
 * and maps each kind of network or status error to a localized message. Every call builds and
 * closes its own HTTP client, so calls share no connection state.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.service.constant.BOX;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.listener.JFApplicationListener;
import com.jf.serialscreen.service.util.ExceptionUtil;
import com.jf.serialscreen.service.util.HttpRequestUtil;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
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

    private static final String HTTP = "http://%s:%d/%s";

    private static final String driver_ir_learn = "cms/ir/learn";
    /**
     * Callers pass the port as a string because MessageFormat would format a number with grouping,
     * e.g. 18080 as 18,080 in an English locale, which breaks the URL.
     */
    private static String cloud_path = "http://127.0.0.1:{0}/sscreen/{1}";

    // 连接超时时间为10秒，读取超时时间为30秒
    private static final RequestConfig connect10STimeout30S = RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000)
            .build();

    /**
     * Used only by studyIrCommand; its 120-second read timeout gives IR learning far longer to
     * answer than the 30 seconds allowed for the local service calls.
     */
    private static final RequestConfig connect20STimeout120S = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(120000)
            .build();

    /**
     * Cloud login
     * 
     * @param project
     * @return
     */
    public static OperateStatus login(String project) {
        // 登录
        String url = MessageFormat.format(cloud_path, String.valueOf(JFApplicationListener.getPort()), "login");
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(ProjectHTTPUtil.connect10STimeout30S);
        // 请求参数封装
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("project", project));
        HttpEntity httpEntity = EntityBuilder.create()
                .setContentType(ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), StandardCharsets.UTF_8))
                .setParameters(pairs).build();
        httpPost.setEntity(httpEntity);
        // The try-with-resources closes both the response and the per-call client, even when
        // parsing fails.
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            // A status other than 200, a null entity, or any exception (including JSON that
            // doesn't fit OperateStatus) falls through to the default failure below.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity result = httpResponse.getEntity();
                if (result != null) {
                    // The body is returned exactly as parsed; its own success or status fields are
                    // not checked here.
                    return JSON.parseObject(EntityUtils.toString(result), OperateStatus.class);
                }
            }
        } catch (Exception e) {
            // any failure is reported as the default failure status
        }
        return OperateStatus.defaultFailure();
    }

    /**
     * Export project package
     * 
     * @param sid
     * @param config
     * @param directory
     * @return
     */
    public static OperateStatus exportProjectPackage(String sid, String config, String directory) {
        // Same request pattern as login, sending the session id, configuration and target
        // directory as form fields.
        String url = MessageFormat.format(cloud_path, String.valueOf(JFApplicationListener.getPort()), "project/exportProjectPackage");
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(ProjectHTTPUtil.connect10STimeout30S);
        // 请求参数封装
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("sid", sid));
        pairs.add(new BasicNameValuePair("config", config));
        pairs.add(new BasicNameValuePair("directory", directory));
        HttpEntity httpEntity = EntityBuilder.create()
                .setContentType(ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), StandardCharsets.UTF_8))
                .setParameters(pairs).build();
        httpPost.setEntity(httpEntity);
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity result = httpResponse.getEntity();
                if (result != null) {
                    return JSON.parseObject(EntityUtils.toString(result), OperateStatus.class);
                }
            }
        } catch (Exception e) {
            // any failure is reported as the default failure status
        }
        return OperateStatus.defaultFailure();
    }

    /**
     * Cloud logout
     * 
     * @param sid
     * @return
     */
    public static OperateStatus logout(String sid) {
        // Same pattern again with only the session id; a failed logout is reported as a status,
        // not thrown.
        String url = MessageFormat.format(cloud_path, String.valueOf(JFApplicationListener.getPort()), "logout");
        HttpPost httpPost = new HttpPost(url);
        httpPost.setConfig(ProjectHTTPUtil.connect10STimeout30S);
        // 请求参数封装
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("sid", sid));
        HttpEntity httpEntity = EntityBuilder.create()
                .setContentType(ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), StandardCharsets.UTF_8))
                .setParameters(pairs).build();
        httpPost.setEntity(httpEntity);
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity result = httpResponse.getEntity();
                if (result != null) {
                    return JSON.parseObject(EntityUtils.toString(result), OperateStatus.class);
                }
            }
        } catch (Exception e) {
            // any failure is reported as the default failure status
        }
        return OperateStatus.defaultFailure();
    }

    /**
     * Asks the device at ip to learn an IR command for the given index, sending the current brand
     * along with it.
     */
    public static OperateStatus studyIrCommand(String ip, String index) {
        HttpPost httpPost = new HttpPost(getHttpUrl(BOX.DEBUG_PORT, ip, driver_ir_learn));
        // The lang header carries the raw osgi.nl system property, not the normalized code from
        // getNL.
        httpPost.setHeader("lang", System.getProperty(ConfigINIUtil.OSGI_NL));
        httpPost.setConfig(connect20STimeout120S);
        List<NameValuePair> formParams = new ArrayList<>();
        formParams.add(new BasicNameValuePair("index", index));
        formParams.add(new BasicNameValuePair("brand", BrandInfo.getBrand()));
        httpPost.setEntity(EntityBuilder.create()
                .setContentType(ContentType.create(ContentType.APPLICATION_FORM_URLENCODED.getMimeType(), StandardCharsets.UTF_8))
                .setParameters(formParams).build());
        try (CloseableHttpClient irLearnHttpClient = HttpClientBuilder.create().build();
                CloseableHttpResponse httpResponse = irLearnHttpClient.execute(httpPost);) {
            if (httpResponse != null) {
                HttpRequestUtil.checkStatusCode(httpResponse);
                String str = EntityUtils.toString(httpResponse.getEntity());
                JSONObject jsonObject = JSONObject.parseObject(str);
                // A reply whose success flag is not true becomes a failure that carries the
                // device's msg text.
                if (jsonObject.getBooleanValue("success")) {
                    OperateStatus os = JSONObject.parseObject(str, OperateStatus.class);
                    // The status is forced to 0 whatever the device sent, so a successful learn
                    // always reaches callers as status 0.
                    os.setStatus(0);
                    return os;
                } else {
                    return OperateStatus.failure(jsonObject.getString("msg"));
                }
            }
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            // Connect and read timeouts report DeviceConnectionFailed, as do the socket and
            // unknown-host errors below.
            return OperateStatus.failure(RCPResources.DeviceConnectionFailed);
        } catch (CoreException e) {
            // A CoreException whose message contains 404 is shown as IRLearningUnsupported; any
            // other CoreException message is passed on unchanged.
            if (e.getMessage().contains("404")) {
                return OperateStatus.failure(RCPResources.IRLearningUnsupported);
            } else {
                return OperateStatus.failure(e.getMessage());
            }
        } catch (SocketException | UnknownHostException e) {
            return OperateStatus.failure(RCPResources.DeviceConnectionFailed);
        } catch (Exception e) {
            // Any other exception is wrapped in IrCommandRequestFailed, with an empty detail when
            // the exception has no message.
            String exception = e.getMessage() != null ? ExceptionUtil.getMessage(e) : "";
            return OperateStatus.failure(MessageFormat.format(RCPResources.IrCommandRequestFailed, exception));
        }
        // Reached only if execute returned a null response.
        return OperateStatus.defaultFailure();
    }

    private static String getHttpUrl(int port, String ip, String path) {
        return String.format(HTTP, ip, port, path);
    }

}
