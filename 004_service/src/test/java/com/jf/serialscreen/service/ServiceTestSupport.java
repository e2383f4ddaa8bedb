/*
 * Gives controller tests one running service and small HTTP helpers. The constructor starts the
 * Spring application when the first subclass instance is made and keeps the context in a static
 * field, so later test classes reuse the same server. send builds a form body from name/value
 * pairs and targets the port the listener reports, under /sscreen/. post parses the reply as JSON,
 * and login and createProject post through it and fail the test on an unsuccessful status. Each
 * test instance gets its own temporary folder for projects.
 */
package com.jf.serialscreen.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.listener.JFApplicationListener;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the service once, as E4LifeCycle does, and posts forms to it.
 */
public abstract class ServiceTestSupport {

    private static ConfigurableApplicationContext context;

    private static final HttpClient client = HttpClient.newHttpClient();

    @TempDir
    protected Path temp;

    protected ServiceTestSupport() {
        // Locking on the class stops two instances made at once from starting two applications;
        // the context is not closed in this class, so it lives as long as the test JVM.
        synchronized (ServiceTestSupport.class) {
            if (context == null) {
                context = new SpringApplicationBuilder(ServiceApplication.class).headless(false)
                        .web(WebApplicationType.SERVLET).run();
            }
        }
    }

    protected static HttpResponse<byte[]> send(String method, String path, String... params) throws Exception {
        StringBuilder form = new StringBuilder();
        // params alternate name and value, so an odd count throws ArrayIndexOutOfBoundsException;
        // only values are URL-encoded. Example: ("a", "x y", "b", "1") gives a=x+y&b=1.
        for (int i = 0; i < params.length; i += 2) {
            form.append(form.length() == 0 ? "" : "&").append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + JFApplicationListener.getPort() + "/sscreen/" + path));
        // A GET sends no params at all; every other method goes out as a form POST.
        if ("GET".equals(method)) {
            request.GET();
        } else {
            request.header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString()));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * @return the OperateStatus answered
     */
    protected static JSONObject post(String path, String... params) throws Exception {
        return JSON.parseObject(new String(send("POST", path, params).body(), StandardCharsets.UTF_8));
    }

    protected static String login(String projectFile) throws Exception {
        JSONObject status = post("login", "project", projectFile);
        if (!status.getBooleanValue("success")) {
            throw new AssertionError("login failed: " + status);
        }
        // The data of a successful login is the session id that later calls pass as sid.
        return status.getString("data");
    }

    /**
     * Creates path/name/name.ea through /project/create and answers its full path.
     */
    protected String createProject(String name, String deviceName) throws Exception {
        JSONObject status = post("project/create", "name", name, "path", temp.toString(), "deviceName", deviceName,
                "ip", "127.0.0.1");
        if (!status.getBooleanValue("success")) {
            throw new AssertionError("create failed: " + status);
        }
        return status.getString("data");
    }
}
