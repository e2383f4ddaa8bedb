/*
 * Handles POST login and logout. Login checks the project file through the configuration,
 * registers a new WebSession and returns its sid. Logout closes the project bound to a known sid
 * and drops the session.
 */
package com.jf.serialscreen.core.session;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.Language;
import com.jf.serialscreen.core.status.OperateStatus;

import java.io.File;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 打开（登录）和关闭（退出）工程或模块
 */
@RestController
public class SessionController {

    private final SessionConfiguration configuration;

    SessionController(SessionConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param project .ea 或 .edr 文件的全路径
     * @return 成功时 data 为 sid
     */
    @PostMapping("login")
    public OperateStatus login(String project) {
        File projectFile = new File(project);
        try {
            configuration.preLoginProject(projectFile);
        } catch (CoreException e) {
            // Check failures are answered here with their own code and message, and no session is
            // created.
            return OperateStatus.failure(e.getErrorCode(), e.getMessage());
        }
        WebSession session = SessionUtil.create(projectFile);
        // Binds the new sid to this thread so afterLoginProject can reach the session through
        // SessionUtil.getSession; SessionFilter clears it after the request.
        SessionUtil.setSessionId(session.getId());
        configuration.afterLoginProject(projectFile, session);
        return OperateStatus.success(session.getId());
    }

    @PostMapping("logout")
    public OperateStatus logout(String sid) {
        SessionUtil.setSessionId(sid);
        if (SessionUtil.getSession() == null) {
            return OperateStatus.failure(Language.getInstance().SessionInvalid);
        }
        try {
            configuration.closeProject();
        } finally {
            // Removed in finally, so the session is dropped even if closing the project throws.
            SessionUtil.remove(sid);
        }
        return OperateStatus.defaultSuccess();
    }
}
