/*
 * Covers the project lifecycle through the HTTP endpoints: creating the folder layout, finding and
 * editing project info, and checking and converting versions. It also checks refusal of other
 * brands and main versions, saving a copy, copying images between sessions, switching the device
 * model and exporting a password-protected package. Older or foreign projects are faked by reading
 * the .ea file as ProjectInfo, changing fields and saving it back. Each test uses its own
 * temporary folder and its own session from login.
 */
package com.jf.serialscreen.service.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.ServiceTestSupport;
import com.jf.serialscreen.service.constant.ResultCode;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.nio.file.Files;

import net.lingala.zip4j.ZipFile;

import org.junit.jupiter.api.Test;

class ProjectControllerTest extends ServiceTestSupport {

    @Test
    void createFindAndEditAProject() throws Exception {
        // A project lives at path/name/name.ea, with ui/images, config and module folders created
        // beside the file.
        String project = createProject("demo", "TS06R");
        assertEquals(new File(temp.toFile(), "demo" + File.separator + "demo.ea").getPath(), project);
        for (String folder : new String[]{"ui/images", "config", "module"}) {
            assertTrue(new File(temp.toFile(), "demo/" + folder).isDirectory(), folder);
        }
        // Creating the same name again is refused with FileExists, even without an ip.
        assertEquals(Language.getInstance().FileExists, post("project/create", "name", "demo", "path", temp.toString(),
                "deviceName", "TS06R").getString("msg"));

        String sid = login(project);
        JSONObject info = post("project/find", "sid", sid).getJSONObject("data").getJSONObject("projectInfo");
        assertEquals("TS06R", info.getString("deviceName"));
        assertEquals(VersionInfo.getIdeVersionCode(), info.getIntValue("versionCode"));

        // Editing the name renames the .ea file inside the unchanged demo folder and keeps the
        // project id, and the open session follows the new file.
        assertTrue(post("project/edit", "sid", sid, "name", "renamed", "path", temp.toString(), "deviceName", "TS06R",
                "ip", "127.0.0.2").getBooleanValue("success"));
        assertFalse(new File(project).exists());
        info = post("project/find", "sid", sid).getJSONObject("data").getJSONObject("projectInfo");
        assertEquals("renamed", info.getString("name"));
        assertEquals("127.0.0.2", info.getString("ip"));
        assertEquals(info.getString("id"), FileUtil.getData(ProjectInfo.class,
                new File(temp.toFile(), "demo/renamed.ea").getPath()).getId());
    }

    @Test
    void checkAndConvertAnOlderProject() throws Exception {
        String project = createProject("old", "CTL801S");
        ProjectInfo info = FileUtil.getData(ProjectInfo.class, project);
        info.setVersionCode(VersionInfo.getIdeVersionCode() - 1);
        // The compatibility code is set to -5, so the convert must also reset it to the current
        // value.
        info.setCmsCompatibleEndCode(-5);
        FileUtil.saveFile(project, JSON.toJSONString(info));

        assertTrue(post("project/checkVersion", "path", project).getBooleanValue("data"));
        assertTrue(post("project/convert", "path", project).getBooleanValue("data"));
        ProjectInfo converted = FileUtil.getData(ProjectInfo.class, project);
        assertEquals(VersionInfo.getIdeVersionCode(), converted.getVersionCode());
        assertEquals(VersionInfo.getCmsCompatibleEndCode(), converted.getCmsCompatibleEndCode());
    }

    @Test
    void projectsOfAnotherBrandOrMainVersionAreRefused() throws Exception {
        String project = createProject("foreign", "TS06R");
        ProjectInfo info = FileUtil.getData(ProjectInfo.class, project);
        info.setBrand("other");
        FileUtil.saveFile(project, JSON.toJSONString(info));
        // A foreign brand answers the BRAND_MISMATCH status with the NotOpen message.
        JSONObject status = post("project/checkVersion", "path", project);
        assertEquals(ResultCode.BRAND_MISMATCH.getCode(), status.getIntValue("status"));
        assertEquals(Language.getInstance().NotOpen, status.getString("msg"));

        info.setBrand(com.jf.serialscreen.service.info.BrandInfo.getBrand());
        info.setMainVersionCode(VersionInfo.getIdeMainVersionCode() + 1);
        FileUtil.saveFile(project, JSON.toJSONString(info));
        // A higher main version cannot be converted, while a higher version code within the same
        // main version is refused at the check.
        assertEquals(Language.getInstance().VersionIncompatible, post("project/convert", "path", project).getString("msg"));

        info.setMainVersionCode(VersionInfo.getIdeMainVersionCode());
        info.setVersionCode(VersionInfo.getIdeVersionCode() + 1);
        FileUtil.saveFile(project, JSON.toJSONString(info));
        assertEquals(Language.getInstance().HigherVersionIncompatible,
                post("project/checkVersion", "path", project).getString("msg"));
    }

    @Test
    void saveAsCopyImagesSwitchDeviceAndExport() throws Exception {
        String sid = login(createProject("source", "WPC08"));
        Files.writeString(temp.resolve("source/ui/images/logo.png"), "png");

        // saveAs writes a new folder named after the copy, carries the images over and leaves no
        // .ea under the old name.
        assertTrue(post("project/saveAs", "sid", sid, "path", temp.toString(), "name", "copy").getBooleanValue("success"));
        ProjectInfo copy = FileUtil.getData(ProjectInfo.class, temp.resolve("copy/copy.ea").toString());
        assertEquals("copy", copy.getName());
        assertTrue(temp.resolve("copy/ui/images/logo.png").toFile().exists());
        assertFalse(temp.resolve("copy/source.ea").toFile().exists());
        assertEquals(Language.getInstance().FileExists,
                post("project/saveAs", "sid", sid, "path", temp.toString(), "name", "copy").getString("msg"));

        String target = login(createProject("target", "WPC08"));
        Files.writeString(temp.resolve("source/ui/images/second.png"), "png");
        Files.writeString(temp.resolve("target/ui/images/second.png"), "kept");
        // Only logo.png is copied: second.png already exists in the target and keeps its content,
        // and ../source.ea, which points out of the images folder, is not copied.
        JSONObject copied = post("project/copy/images", "sid", target, "sourceSession", sid,
                "imageNames", "[\"logo.png\",\"second.png\",\"../source.ea\"]");
        assertEquals(JSON.parseArray("[\"logo.png\"]"), copied.getJSONArray("data"));
        assertEquals("kept", Files.readString(temp.resolve("target/ui/images/second.png")));

        JSONObject switched = post("project/switchDevice", "sid", target, "deviceName", "BB101");
        assertEquals("BB101", switched.getJSONObject("data").getString("deviceName"));
        // An unknown model name fails the switch.
        assertFalse(post("project/switchDevice", "sid", target, "deviceName", "nothing").getBooleanValue("success"));

        File exportDirectory = temp.resolve("export").toFile();
        // The export writes name.eap into the directory as a zip encrypted with the config
        // password, holding the project as name/name.ea.
        JSONObject exported = post("project/exportProjectPackage", "sid", target, "config", "{\"password\":\"pw\"}",
                "directory", exportDirectory.getPath());
        File eap = new File(exported.getString("data"));
        assertEquals("target.eap", eap.getName());
        ZipFile zip = new ZipFile(eap, "pw".toCharArray());
        assertTrue(zip.isEncrypted());
        assertTrue(zip.getFileHeader("target/target.ea") != null);
    }

    @Test
    void deviceCatalogueListsEveryModelWithItsType() throws Exception {
        JSONObject status = post("project/getDeviceInfos");
        // The catalogue lists ten models, and WPC06R is typed Keypad.
        assertEquals(10, status.getJSONArray("data").size());
        assertEquals("Keypad", status.getJSONArray("data").stream().map(JSONObject.class::cast)
                .filter(d -> "WPC06R".equals(d.getString("deviceName"))).findFirst().get().getString("deviceType"));
    }
}
