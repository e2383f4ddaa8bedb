/*
 * Static registry of open sessions by sid, plus the sid bound to the current thread; getSession
 * joins the two and returns null when no sid is bound or the sid is unknown.
 */
package com.jf.serialscreen.core.session;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 打开的会话，以及绑定到当前线程的 sid
 */
public class SessionUtil {

    private static final Map<String, WebSession> sessions = new ConcurrentHashMap<>();

    private static final ThreadLocal<String> currentSessionId = new ThreadLocal<>();

    public static void setSessionId(String sessionId) {
        if (sessionId == null) {
            currentSessionId.remove();
        } else {
            currentSessionId.set(sessionId);
        }
    }

    /**
     * @return 当前线程绑定的会话，sid 未知时为 null
     */
    public static WebSession getSession() {
        String sessionId = currentSessionId.get();
        return sessionId == null ? null : sessions.get(sessionId);
    }

    static WebSession create(File projectFile) {
        // The id is a random UUID without dashes, 32 hex characters; for /work/demo.ea the path is
        // /work and the name is demo.ea.
        WebSession session = new WebSession(UUID.randomUUID().toString().replace("-", ""),
                projectFile.getAbsoluteFile().getParent(), projectFile.getName());
        sessions.put(session.getId(), session);
        return session;
    }

    static void remove(String sessionId) {
        sessions.remove(sessionId);
    }
}
