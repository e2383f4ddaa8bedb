/*
 * Tests the service's login, logout and sid checks over HTTP through ServiceTestSupport, with
 * ProjectFacade's function replaced by a recorder that writes edit, verify, open, close and clean
 * calls into calls. A login verifies the project and opens it, then answers a sid that later
 * requests carry; logout closes the project, after which that sid gets 401. Missing project or
 * module files answer FILE_NOT_FOUND with their own language message and clear their history
 * entry.
 */
package com.jf.serialscreen.service.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.lang.Language;
import com.jf.serialscreen.facade.IProjectFunction;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.service.ServiceTestSupport;
import com.jf.serialscreen.service.constant.ResultCode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SessionTest extends ServiceTestSupport {

    /**
     * The assertions compare the exact order of the facade calls, so this is a list.
     */
    private final List<String> calls = new ArrayList<>();

    @BeforeEach
    void recordFacade() {
        // Installed before every test, so each test starts with an empty record. isProjectFull
        // answers false, so no login is refused for a full project.
        ProjectFacade.setFunction(new IProjectFunction() {
            public void edit(String sessionId, String projectPath, String oldProjectName, Object projectInfo) {
                calls.add("edit " + oldProjectName);
            }

            public void preLoginVerify(String projectPath) {
                calls.add("verify " + projectPath);
            }

            public void openProject(String sessionId, String projectPath) {
                calls.add("open " + sessionId + " " + projectPath);
            }

            public void closeProject(String sessionId) {
                calls.add("close " + sessionId);
            }

            public void cleanProjectHistory(String projectPath) {
                calls.add("clean " + projectPath);
            }

            public Object findLocal() {
                return null;
            }

            public boolean isProjectFull() {
                return false;
            }

            public void customModuleChange(String projectPath, String md5, String oldMd5) {
            }
        });
    }

    @AfterEach
    void clearFacade() {
        // Resets the static facade so that later test classes do not reach this recorder.
        ProjectFacade.setFunction(null);
    }

    @Test
    void loginOpensTheProjectAndLogoutClosesIt() throws Exception {
        String project = createProject("demo", "TS06R");
        String sid = login(project);

        // Login first verifies the project path and then opens it under the new sid; no other
        // facade call happens.
        assertEquals(List.of("verify " + project, "open " + sid + " " + project), calls);
        assertTrue(post("project/find", "sid", sid).getBooleanValue("success"));

        assertTrue(post("logout", "sid", sid).getBooleanValue("success"));
        assertEquals("close " + sid, calls.get(calls.size() - 1));
        // After logout the same sid is unknown, so a guarded path answers 401 instead of a JSON
        // failure.
        assertEquals(401, send("POST", "project/find", "sid", sid).statusCode());
    }

    @Test
    void missingFilesAnswerFileNotFoundAndLeaveTheHistory() throws Exception {
        // The extension picks the message: the .ea path gets the core ProjectInvalid text and the
        // .edr path gets the service's CustomModuleInvalid text.
        String missingProject = new File(temp.toFile(), "gone.ea").getPath();
        JSONObject status = post("login", "project", missingProject);
        assertFalse(status.getBooleanValue("success"));
        assertEquals(ResultCode.FILE_NOT_FOUND.getCode(), status.getIntValue("status"));
        assertEquals(Language.getInstance().ProjectInvalid, status.getString("msg"));

        String missingModule = new File(temp.toFile(), "gone.edr").getPath();
        status = post("login", "project", missingModule);
        assertEquals(ResultCode.FILE_NOT_FOUND.getCode(), status.getIntValue("status"));
        assertEquals(com.jf.serialscreen.service.lang.Language.getInstance().CustomModuleInvalid, status.getString("msg"));

        // Each failed login cleans its own path from the history, in request order, with no verify
        // or open before it.
        assertEquals(List.of("clean " + missingProject, "clean " + missingModule), calls);
    }

    @Test
    void requestsWithoutAKnownSidAreRefusedUnlessAnon() throws Exception {
        // Guarded paths answer 401 with no sid or an unknown one; logout instead answers a JSON
        // failure, and getDeviceInfos needs no sid at all.
        assertEquals(401, send("POST", "project/find").statusCode());
        assertEquals(401, send("POST", "page/delUI", "sid", "unknown", "uiId", "x").statusCode());
        assertFalse(post("logout", "sid", "unknown").getBooleanValue("success"));
        assertTrue(post("project/getDeviceInfos").getBooleanValue("success"));
    }
}
