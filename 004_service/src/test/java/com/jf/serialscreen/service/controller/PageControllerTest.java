/*
 * Checks the page, panel and image endpoints of a logged-in project. One test saves a UI tree with
 * two UIs, stores page properties, deletes a page and a UI, and saves the keypad. It then logs in
 * again and reads all of it back through project/find. The other tests check that a uiId leading
 * out of the ui folder is refused, and that the image route serves files from ui/images but
 * answers 404 for a symbolic link to a file outside it.
 */
package com.jf.serialscreen.service.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.ServiceTestSupport;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class PageControllerTest extends ServiceTestSupport {

    @Test
    void pageAndPanelEditsAreReadBackByFind() throws Exception {
        String sid = login(createProject("pages", "TS06R"));
        String tree = "{\"UIInfo\":[{\"id\":\"ui1\",\"pageTree\":{\"Page\":[{\"id\":\"p1\"},{\"id\":\"p2\"}],\"SubPage\":[],\"Window\":[]}},"
                + "{\"id\":\"ui2\",\"pageTree\":{\"Page\":[],\"SubPage\":[],\"Window\":[]}}]}";
        assertTrue(post("page/saveUserInterfaceInfo", "sid", sid, "uiInfo", tree).getBooleanValue("success"));
        assertTrue(post("page/saveProperties", "sid", sid, "params",
                "[{\"uiId\":\"ui1\",\"id\":\"p1\",\"properties\":{\"image\":\"a.png\"}},"
                        + "{\"uiId\":\"ui1\",\"id\":\"p2\",\"properties\":{\"color\":\"red\"}}]").getBooleanValue("success"));
        // Deleting p1 also drops its properties, so only p2 remains in both the page tree and the
        // properties of ui1.
        assertTrue(post("page/delPage", "sid", sid, "uiId", "ui1", "pageId", "p1").getBooleanValue("success"));
        assertTrue(post("page/delUI", "sid", sid, "uiId", "ui2").getBooleanValue("success"));
        assertTrue(post("keypad/saveKeypad", "sid", sid, "keypadData", "{\"keys\":[1,2]}").getBooleanValue("success"));

        // A fresh login on the same project file shows the edits reached disk and were not held
        // only in the first session.
        String reopened = login(temp.resolve("pages/pages.ea").toString());
        JSONObject data = post("project/find", "sid", reopened).getJSONObject("data");
        assertEquals(1, data.getJSONObject("uiInfo").getJSONArray("UIInfo").size());
        assertEquals("[{\"id\":\"p2\"}]", data.getJSONObject("uiInfo").getJSONArray("UIInfo").getJSONObject(0)
                .getJSONObject("pageTree").getString("Page"));
        assertEquals("{\"p2\":{\"color\":\"red\"}}", data.getJSONObject("properties").getString("ui1"));
        assertEquals("{\"keys\":[1,2]}", data.getString("panel"));
        // The stored UI file must not begin with a plain JSON brace. Reading it as ISO-8859-1
        // accepts any bytes without decoding errors.
        assertNotEquals("{", Files.readString(temp.resolve("pages/ui/ui1"), StandardCharsets.ISO_8859_1).substring(0, 1));
    }

    @Test
    void uiIdsOutsideTheUiFolderAreRefused() throws Exception {
        String sid = login(createProject("escape", "TS06R"));
        JSONObject status = post("page/saveProperties", "sid", sid, "params",
                "[{\"uiId\":\"../config\",\"id\":\"x\",\"properties\":{}}]");
        assertFalse(status.getBooleanValue("success"));
        assertFalse(temp.resolve("escape/config").toFile().isFile());
    }

    @Test
    void imagesAreServedFromTheImagesFolderOnly() throws Exception {
        String sid = login(createProject("pictures", "TS06R"));
        Files.write(temp.resolve("pictures/ui/images/logo.png"), new byte[]{1, 2, 3});

        // The URL is images/, then the sid, then the path under ui; the content type follows the
        // .png extension.
        HttpResponse<byte[]> image = send("GET", "images/" + sid + "/images/logo.png");
        assertEquals("image/png", image.headers().firstValue("Content-Type").orElse(""));
        assertEquals(3, image.body().length);

        // Creating a symbolic link needs file system support and permission, and without them this
        // test fails here.
        Files.createSymbolicLink(temp.resolve("pictures/ui/images/link.png"), temp.resolve("pictures/pictures.ea"));
        HttpResponse<byte[]> outside = send("GET", "images/" + sid + "/images/link.png");
        assertEquals(404, outside.statusCode());
    }
}
