/*
 * Base for the session setup: a subclass supplies the login and logout hooks and the anonymous
 * paths. The beans wire SessionController, a SessionFilter on every path and CoreExceptionHandler
 * into Spring.
 */
package com.jf.serialscreen.core.session;

import com.jf.serialscreen.core.exception.CoreExceptionHandler;

import java.io.File;
import java.util.Map;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * 会话配置：POST /login、/logout 接口，以及按 sid 放行请求的过滤器。
 * getCustomUrl 中映射为 "anon" 的路径无需会话。
 */
public abstract class SessionConfiguration {

    /**
     * 登录前校验，文件不存在等情况抛出 CoreException
     */
    public abstract void preLoginProject(File projectFile);

    /**
     * 会话创建之后
     */
    public abstract void afterLoginProject(File projectFile, WebSession session);

    /**
     * 退出前，当前线程已绑定要关闭的会话
     */
    public abstract void closeProject();

    /**
     * Ant-style path patterns mapped to "anon" pass the filter without a session; read once, when
     * the filter bean is built.
     */
    protected abstract Map<String, String> getCustomUrl();

    @Bean
    public SessionController sessionController() {
        return new SessionController(this);
    }

    @Bean
    public FilterRegistrationBean<SessionFilter> sessionFilter() {
        FilterRegistrationBean<SessionFilter> registration = new FilterRegistrationBean<>(new SessionFilter(getCustomUrl()));
        registration.addUrlPatterns("/*");
        return registration;
    }

    @Bean
    public CoreExceptionHandler coreExceptionHandler() {
        return new CoreExceptionHandler();
    }
}
