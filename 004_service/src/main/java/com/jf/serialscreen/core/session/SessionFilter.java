/*
 * Servlet filter, run once per request, that binds the sid parameter to the thread for the
 * request. When a path that is not anonymous has no known session, it answers 401 with a JSON
 * SessionInvalid failure.
 */
package com.jf.serialscreen.core.session;

import com.alibaba.fastjson.JSON;
import com.jf.serialscreen.core.lang.Language;
import com.jf.serialscreen.core.status.OperateStatus;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 把请求参数 sid 绑定到当前线程；除登录、退出和 "anon" 路径外，sid 未知的请求被拒绝
 */
public class SessionFilter extends OncePerRequestFilter {

    private final AntPathMatcher matcher = new AntPathMatcher();

    private final Map<String, String> customUrl;

    SessionFilter(Map<String, String> customUrl) {
        this.customUrl = customUrl;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        // Path relative to the context: context /app and URI /app/login give /login, so the
        // patterns work under any context path.
        String path = request.getRequestURI().substring(request.getContextPath().length());
        boolean anon = "/login".equals(path) || "/logout".equals(path) || customUrl.entrySet().stream()
                .anyMatch(e -> "anon".equals(e.getValue()) && matcher.match(e.getKey(), path));
        SessionUtil.setSessionId(request.getParameter("sid"));
        try {
            if (!anon && SessionUtil.getSession() == null) {
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setContentType("application/json;charset=UTF-8");
                response.getWriter().write(JSON.toJSONString(OperateStatus.failure(Language.getInstance().SessionInvalid)));
                return;
            }
            chain.doFilter(request, response);
        } finally {
            // Cleared in finally so a pooled thread does not carry this sid into its next request.
            SessionUtil.setSessionId(null);
        }
    }
}
