/*
 * Hooks the project lifecycle of the shared session layer. Before login it checks that the project
 * file exists and hands it to ProjectFacade for verification. After login it opens the project for
 * the session id, and on close it clears per-session state. It also supplies extra URL patterns to
 * the base SessionConfiguration.
 */
package com.jf.serialscreen.service.session;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionConfiguration;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.ai.AIProvider;
import com.jf.serialscreen.service.constant.ResultCode;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CacheDataUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.context.annotation.Configuration;

/**
 * 自定义会话配置
 *
 */
@Configuration
public class CustomSessionConfiguration extends SessionConfiguration {

    @Override
    public void preLoginProject(File projectFile) {
        String path = projectFile.getPath();
        // A missing file is dropped from the project history before the error is thrown. All three
        // branches use the FILE_NOT_FOUND code. Only .edr paths get the custom-module message,
        // taken from the service Language class rather than the core one.
        if (!projectFile.exists()) {
            ProjectFacade.cleanProjectHistory(path);
            if (path.endsWith(".edr")) {
                throw new CoreException(ResultCode.FILE_NOT_FOUND.getCode(), Language.getInstance().CustomModuleInvalid);
            } else if (path.endsWith(".ea")) {
                throw new CoreException(ResultCode.FILE_NOT_FOUND.getCode(), com.jf.serialscreen.core.lang.Language.getInstance().ProjectInvalid);
            } else {
                throw new CoreException(ResultCode.FILE_NOT_FOUND.getCode(), com.jf.serialscreen.core.lang.Language.getInstance().ProjectInvalid);
            }
        }

        ProjectFacade.preLoginVerify(path);
    }

    @Override
    public void afterLoginProject(File projectFile, WebSession session) {
        ProjectFacade.openProject(session.getId(), projectFile.getPath());
    }

    @Override
    public void closeProject() {
        WebSession session = SessionUtil.getSession();
        String projectName = session.getProjectName();
        // Only .ea projects have their session cache cleared, which also prunes unused images. AI
        // summaries and the facade's project state are cleared for every project.
        if (projectName.endsWith(".ea")) {
            CacheDataUtil.closeProject(session);
        }
        AIProvider.clearSummaryWhenProjectClose(session.getId());
        ProjectFacade.closeProject(session.getId());
    }

    @Override
    protected Map<String, String> getCustomUrl() {
        // LinkedHashMap keeps the patterns in insertion order; each maps to the value "anon".
        Map<String, String> map = new LinkedHashMap<>();
        map.put("/customModule/create", "anon");
        map.put("/customModule/checkVersion", "anon");
        map.put("/customModule/convert", "anon");
        map.put("/project/create", "anon");
        map.put("/project/checkVersion", "anon");
        map.put("/project/convert", "anon");
        map.put("/project/getDeviceInfos", "anon");
        map.put("/project/download", "anon");
        map.put("/proxy/findLocal", "anon");
        map.put("/html/**", "anon");
        map.put("/ai/**", "anon");
        map.put("/images/**", "anon");
        map.put("/auth/generate", "anon");
        return map;
    }

}
