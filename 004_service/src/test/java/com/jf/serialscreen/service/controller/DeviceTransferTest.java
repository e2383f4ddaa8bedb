/*
 * Checks project transfer between the service and a device, using a DeviceStub on the debug and
 * file ports from BOX. A project is uploaded to a slot with a password, then downloaded into a
 * folder that already holds other projects, and the downloaded project must keep the source
 * project's id. Other tests cover an empty slot, a wrong password, an address with no device, and
 * device error statuses set on the stub with failNext before each call.
 */
package com.jf.serialscreen.service.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.ServiceTestSupport;
import com.jf.serialscreen.service.constant.BOX;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.stubs.DeviceStub;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeviceTransferTest extends ServiceTestSupport {

    private static DeviceStub device;

    @BeforeAll
    static void startDevice() throws Exception {
        device = new DeviceStub(BOX.DEBUG_PORT, BOX.FILE_PORT, 1024 * 1024, "stand-in");
    }

    @AfterAll
    static void stopDevice() {
        device.close();
    }

    @Test
    void storageUploadAndDownloadGoThroughTheDevice() throws Exception {
        String project = createProject("panel", "TS06R");
        String sid = login(project);
        assertTrue(post("project/checkStorage", "sid", sid).getBooleanValue("data"));

        assertTrue(post("project/upload", "sid", sid, "pid", "p", "slot", "2", "clearStorage", "false",
                "config", "{\"password\":\"pw\"}").getBooleanValue("success"));
        // The stub keeps each upload by slot; the file is named after the project with .eap, and
        // the device code and brand arrive as form fields.
        DeviceStub.Upload upload = device.slot(2);
        assertEquals("panel.eap", upload.fileName);
        assertEquals("TS06R", upload.fields.get("hcontrolCode"));
        assertEquals(BrandInfo.getBrand(), upload.fields.get("brand"));

        File target = temp.resolve("downloaded").toFile();
        // Three other projects already sit in the target folder before the download runs.
        for (String other : new String[]{"alpha", "beta", "gamma"}) {
            post("project/create", "name", other, "path", target.getPath(), "deviceName", "TS06R", "ip", "127.0.0.1");
        }
        JSONObject downloaded = post("project/download", "ip", "127.0.0.1", "slot", "2", "password", "pw",
                "path", target.getPath(), "autoOpen", "true");
        // The download lands as panel/panel.ea inside the target folder, named after the uploaded
        // project.
        assertEquals(new File(target, "panel" + File.separator + "panel.ea").getPath(), downloaded.getString("data"));
        assertEquals(FileUtil.getData(ProjectInfo.class, project).getId(),
                FileUtil.getData(ProjectInfo.class, downloaded.getString("data")).getId());
    }

    @Test
    void downloadsAnswerEmptySlotsWrongPasswordsAndUnreachableDevices() throws Exception {
        String sid = login(createProject("locked", "TS06R"));
        post("project/upload", "sid", sid, "pid", "p", "slot", "1", "clearStorage", "true", "config", "{\"password\":\"pw\"}");
        String path = temp.resolve("out").toString();
        Language language = Language.getInstance();
        assertEquals(language.NoDownloadProjectSource, post("project/download", "ip", "127.0.0.1", "slot", "7",
                "password", "", "path", path, "autoOpen", "false").getString("msg"));
        assertEquals(language.DownloadProjectSourceFailed, post("project/download", "ip", "127.0.0.1", "slot", "1",
                "password", "wrong", "path", path, "autoOpen", "false").getString("msg"));
        assertEquals(language.DownloadNetworkUnreachable, post("project/download", "ip", "127.0.0.2", "slot", "1",
                "password", "pw", "path", path, "autoOpen", "false").getString("msg"));
    }

    @Test
    void deviceErrorStatusesReachTheCallerWithTheirMessages() throws Exception {
        String sid = login(createProject("errors", "TS06R"));
        Language language = Language.getInstance();
        // Each status maps to its localized text; 600 and 601 share BadRequest, and a code without
        // its own text, 500 here, is formatted into NetworkCode.
        Map<Integer, String> messages = Map.of(501, language.UnsupportedFeature, 600, language.BadRequest,
                601, language.BadRequest, 602, language.AccountNotBound, 603, language.DeviceNotBound,
                608, language.DeviceOffline, 500, MessageFormat.format(language.NetworkCode, 500));
        for (Map.Entry<Integer, String> status : messages.entrySet()) {
            device.failNext(status.getKey());
            assertEquals(status.getValue(), post("project/checkStorage", "sid", sid).getString("msg"), "" + status.getKey());
        }
        // A device error also ends a download, not only the storage check.
        device.failNext(608);
        assertEquals(language.DeviceOffline, post("project/download", "ip", "127.0.0.1", "slot", "1", "password", "",
                "path", temp.toString(), "autoOpen", "false").getString("msg"));
    }
}
