/*
 * Exercises the custom module endpoints against the shared service: create, find, save, save-as,
 * delete, import into a project, refresh, version check and convert. Modules are stored as .edr
 * files. rewrite reads one back, merges field changes and saves it through CustomModuleUtil, so a
 * test can fake a module from an older version or another brand. Each test works in its own
 * temporary folder, and several log in with a module or project path first to get a session id.
 */
package com.jf.serialscreen.service.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.ServiceTestSupport;
import com.jf.serialscreen.service.constant.ResultCode;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CustomModuleUtil;
import com.jf.serialscreen.service.util.FileUtil;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CustomModuleControllerTest extends ServiceTestSupport {

    /**
     * Posts the module fields as one JSON form value and returns the status data, which is the
     * created file's path, or null when creation failed.
     */
    private String createModule(File folder, String name, String password) throws Exception {
        JSONObject module = new JSONObject();
        module.put("path", folder.getPath());
        module.put("name", name);
        module.put("script", "function init() {}");
        module.put("password", password);
        return post("customModule/create", "moduleData", module.toJSONString()).getString("data");
    }

    /**
     * Saves the module as another IDE or brand would have, with its md5.
     */
    private void rewrite(String path, Map<String, Object> changes) throws Exception {
        // The merge works on the raw stored JSON, so any field can be overridden, including the
        // brand and version codes the endpoints stamp themselves.
        JSONObject json = JSON.parseObject(FileUtil.readEncryptFile(path));
        json.putAll(changes);
        CustomModuleUtil.saveCustomModule(path, json.toJavaObject(CustomModule.class));
    }

    @Test
    void createWritesAStampedModuleAndRefusesBadTargets() throws Exception {
        String path = createModule(temp.toFile(), "relay", "secret");
        // The file is named after the module with the .edr extension and placed directly in the
        // given folder.
        assertEquals(new File(temp.toFile(), "relay.edr").getPath(), path);
        CustomModule module = CustomModuleUtil.find(path);
        assertEquals(BrandInfo.getBrand(), module.getBrand());
        assertEquals(VersionInfo.getIdeVersionCode(), module.getVersionCode());
        assertEquals("function init() {}", module.getContent().get("script"));
        // The folder path is not kept in the stored content, and the password is stored in a form
        // other than the one given.
        assertFalse(module.getContent().containsKey("path"));
        assertNotEquals("secret", module.getPassword());

        JSONObject module2 = JSON.parseObject("{\"name\":\"relay\"}").fluentPut("path", temp.toString());
        // A second relay in the same folder is refused as a duplicate, and a folder that does not
        // exist gets the FilePathExist message.
        assertEquals(Language.getInstance().CustomModuleDuplicateName,
                post("customModule/create", "moduleData", module2.toJSONString()).getString("msg"));
        module2.put("path", new File(temp.toFile(), "missing").getPath());
        assertEquals(Language.getInstance().FilePathExist,
                post("customModule/create", "moduleData", module2.toJSONString()).getString("msg"));
    }

    @Test
    void openSaveCopyAndDeleteAModule() throws Exception {
        String path = createModule(temp.toFile(), "io", "secret");
        String sid = login(path);
        JSONObject found = post("customModule/find", "sid", sid).getJSONObject("data");
        // find gives back the password as typed, unlike the stored field checked in the test
        // above.
        assertEquals("secret", found.getString("password"));
        assertEquals("io", found.getString("name"));
        String md5 = found.getString("md5");

        // Saving the found object with a new script rewrites the file and changes its md5, while
        // the password still reads back unchanged.
        found.put("script", "function init() { $Log(1); }");
        assertTrue(post("customModule/save", "sid", sid, "moduleData", found.toJSONString()).getBooleanValue("success"));
        CustomModule saved = CustomModuleUtil.find(path);
        assertEquals("function init() { $Log(1); }", saved.getContent().get("script"));
        assertNotEquals(md5, saved.getMd5());
        assertEquals("secret", post("customModule/find", "sid", sid).getJSONObject("data").getString("password"));

        File copies = new File(temp.toFile(), "copies");
        // saveAs creates the copies folder, writes io2.edr there with the saved module's md5, and
        // refuses a second saveAs to the same name.
        assertTrue(post("customModule/saveAs", "sid", sid, "path", copies.getPath(), "name", "io2").getBooleanValue("success"));
        assertEquals(saved.getMd5(), CustomModuleUtil.find(new File(copies, "io2.edr").getPath()).getMd5());
        assertEquals(Language.getInstance().FileExists,
                post("customModule/saveAs", "sid", sid, "path", copies.getPath(), "name", "io2").getString("msg"));

        assertTrue(post("customModule/delete", "sid", sid, "path", new File(copies, "io2.edr").getPath()).getBooleanValue("success"));
        assertFalse(new File(copies, "io2.edr").exists());
    }

    @Test
    void importIntoAProjectAndRefreshItsModules() throws Exception {
        String sid = login(createProject("house", "CTL801S"));
        File moduleFolder = temp.resolve("house/module").toFile();
        // The source module sits outside the project and is made one version older; the foreign
        // module goes into the project's module folder but is stamped with another brand.
        String source = createModule(temp.toFile(), "source", null);
        rewrite(source, Map.of("versionCode", VersionInfo.getIdeVersionCode() - 1));
        String foreign = createModule(moduleFolder, "foreign", null);
        rewrite(foreign, Map.of("brand", "other"));

        // importCreate copies the source into the project's module folder under the new name and
        // keeps its md5 at that point.
        assertTrue(post("customModule/importCreate", "sid", sid, "name", "light", "path", source).getBooleanValue("success"));
        String light = new File(moduleFolder, "light.edr").getPath();
        assertEquals(CustomModuleUtil.find(source).getMd5(), CustomModuleUtil.find(light).getMd5());
        assertEquals(Language.getInstance().CustomModuleDuplicateName,
                post("customModule/importCreate", "sid", sid, "name", "light", "path", source).getString("msg"));
        // A missing source file, a duplicate name and a name that climbs out with ../ each get
        // their own message, and the last uses the core library's generic failure text.
        assertEquals(Language.getInstance().CustomModuleInvalid,
                post("customModule/importCreate", "sid", sid, "name", "x", "path", source + ".gone").getString("msg"));
        assertEquals(com.jf.serialscreen.core.lang.Language.getInstance().OperationFailure,
                post("customModule/importCreate", "sid", sid, "name", "../escaped", "path", source).getString("msg"));

        // refresh lists only light, leaving out the foreign-brand module, and the imported older
        // module ends up at the current version code on disk.
        JSONObject refreshed = post("customModule/refresh", "sid", sid);
        assertEquals(1, refreshed.getJSONArray("data").size(), refreshed.toJSONString());
        assertEquals("light", refreshed.getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(VersionInfo.getIdeVersionCode(), CustomModuleUtil.find(light).getVersionCode());
    }

    @Test
    void versionChecksUpgradeOlderModulesAndRefuseOthers() throws Exception {
        String path = createModule(temp.toFile(), "old", null);
        rewrite(path, Map.of("versionCode", VersionInfo.getIdeVersionCode() - 1));
        // A module one version behind passes the check and converts to the current version code.
        assertTrue(post("customModule/checkVersion", "path", path).getBooleanValue("data"));
        assertTrue(post("customModule/convert", "path", path).getBooleanValue("data"));
        assertEquals(VersionInfo.getIdeVersionCode(), CustomModuleUtil.find(path).getVersionCode());

        rewrite(path, Map.of("brand", "other"));
        JSONObject status = post("customModule/checkVersion", "path", path);
        // After a brand change, checkVersion answers the BRAND_MISMATCH status with the NotOpen
        // message.
        assertEquals(ResultCode.BRAND_MISMATCH.getCode(), status.getIntValue("status"));
        assertEquals(Language.getInstance().NotOpen, status.getString("msg"));

        rewrite(path, Map.of("brand", BrandInfo.getBrand(), "mainVersionCode", VersionInfo.getIdeMainVersionCode() + 1));
        // A higher main version cannot be converted at all.
        assertEquals(Language.getInstance().CustomModuleVersionIncompatible,
                post("customModule/convert", "path", path).getString("msg"));

        // A newer module whose minimum IDE version is above the running one is refused. Example:
        // versionCode current+2 with minIdeVersion current+1 fails, and the same module with
        // minIdeVersion current passes.
        rewrite(path, Map.of("mainVersionCode", VersionInfo.getIdeMainVersionCode(),
                "versionCode", VersionInfo.getIdeVersionCode() + 2, "minIdeVersion", VersionInfo.getIdeVersionCode() + 1));
        assertEquals(Language.getInstance().CustomModuleHigherVersionIncompatible,
                post("customModule/checkVersion", "path", path).getString("msg"));
        rewrite(path, Map.of("minIdeVersion", VersionInfo.getIdeVersionCode()));
        assertTrue(post("customModule/checkVersion", "path", path).getBooleanValue("data"));

        String missing = new File(temp.toFile(), "gone.edr").getPath();
        // A path with no file behind it answers the FILE_NOT_FOUND status.
        assertEquals(ResultCode.FILE_NOT_FOUND.getCode(), post("customModule/checkVersion", "path", missing).getIntValue("status"));
    }

    @Test
    void convertingAProjectKeepsTheFlowsModuleMd5InStep() throws Exception {
        String project = createProject("flow", "CTL801S");
        File moduleFolder = temp.resolve("flow/module").toFile();
        String module = createModule(moduleFolder, "pump", null);
        rewrite(module, Map.of("versionCode", VersionInfo.getIdeVersionCode() - 1));
        String oldMd5 = CustomModuleUtil.find(module).getMd5();
        // The flow config refers to the module by name and old md5, and converting the project
        // must rewrite that md5 to the module's new one.
        String flow = "{\"data\":{\"work\":[{\"properties\":{\"defaultName\":\"pump\",\"md5\":\"" + oldMd5 + "\"}}]}}";
        FileUtil.saveFile(temp.resolve("flow/config/flowConfig.fc").toString(), flow);

        assertTrue(post("project/convert", "path", project).getBooleanValue("data"));
        String newMd5 = CustomModuleUtil.find(module).getMd5();
        assertNotEquals(oldMd5, newMd5);
        String converted = FileUtil.readEncryptFile(temp.resolve("flow/config/flowConfig.fc").toString());
        assertTrue(converted.contains(newMd5), converted);
    }
}
