/*
 * Launches the assembled product as a separate process with a fresh workspace, the English locale,
 * a recorder script for files the product opens and a local HTTPS upgrade server, then drives it
 * end to end in one long test. The service is reached by HTTP form posts on the port read from the
 * product log. Pages are reached through the DevTools JSON list and one web socket per
 * Runtime.evaluate call, and the native window through xdotool clicks, drags and key presses.
 * Every wait goes through waitFor, which polls every half second, fails early if the product has
 * ended and attaches the log on failure. The steps build on each other and must run in order:
 * later steps reuse the projects, module, sids, pages and ini settings made earlier, and the final
 * restart leaves product pointing at the process that stop kills.
 */
package com.jf.serialscreen.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jf.serialscreen.stubs.DeviceStub;
import com.jf.serialscreen.stubs.UpgradeServerStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the assembled product (target/app) under the X display of the build and drives it from
 * outside: the service over HTTP, the pages through the DevTools port that JFBrowser opens with -Drun=debug.
 */
class ProductIT {

    /**
     * One client serves the form posts, the DevTools list and the web socket opened for each
     * evaluation.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * The running product; the restart at the end of the test replaces it, so stop and waitFor
     * always follow the newest process.
     */
    private static Process product;

    /**
     * Kept so that the test can start the product again with other JAVA_OPTS.
     */
    private static ProcessBuilder starter;

    /**
     * Holds the product's output and errors together; servicePort searches it for the Tomcat port,
     * and every timeout attaches it.
     */
    private static Path log;

    /**
     * The service port of the latest start, set by servicePort and used to build the post and page
     * URLs.
     */
    private static int port;

    /**
     * The recorder script appends the arguments of each launch here as one line.
     */
    private static Path launched;

    /**
     * Closed partway through the test to check the answer when no server can be reached.
     */
    private static UpgradeServerStub upgradeServer;

    @BeforeAll
    static void start() throws Exception {
        // a fresh workspace: no preferences (recent projects, AI keys) from an earlier run
        org.apache.commons.io.FileUtils.deleteDirectory(new File("target/app", "workspace"));
        Path config = Path.of("target/app/configuration/config.ini");
        // Forces the English locale so that the page title "Home" and the message texts match what
        // the test expects.
        Files.writeString(config, Files.readString(config).replaceAll("osgi.nl=.*", "osgi.nl=en"));
        File app = new File("target/app");
        log = Files.createTempFile("product", ".log");
        // Program.launch (Drivers, Templates, Help) opens folders and PDFs with this recorder
        Path xdg = Files.createTempDirectory("xdg");
        launched = xdg.resolve("launched");
        // The recorder is a shell script that appends its arguments to launched. The desktop entry
        // and mimeapps.list make it the default handler for folders, PDFs and HTML under the
        // XDG_DATA_HOME handed to the product.
        Path recorder = Files.writeString(xdg.resolve("record"), "#!/bin/sh\necho \"$@\" >> " + launched + "\n");
        recorder.toFile().setExecutable(true);
        Files.createDirectories(xdg.resolve("applications"));
        Files.writeString(xdg.resolve("applications/record.desktop"), "[Desktop Entry]\nType=Application\nName=record\nExec="
                + recorder + " %f\nMimeType=inode/directory;application/pdf;text/html;\n");
        Files.writeString(xdg.resolve("applications/mimeapps.list"), "[Default Applications]\ninode/directory=record.desktop\napplication/pdf=record.desktop\ntext/html=record.desktop\n");
        // Output and errors go into one log file, which servicePort and waitFor read.
        ProcessBuilder builder = new ProcessBuilder(new File(app, "serialscreen").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(log.toFile());
        builder.environment().put("XDG_DATA_HOME", xdg.toString());
        // the upgrade server stand-in speaks HTTPS with a key for 127.0.0.1 that the product is told to trust
        Path keyStore = xdg.resolve("upgrade.p12");
        // keytool makes an RSA key pair whose subject and alternative name are the loopback
        // address, valid for two days; the test requires exit code 0.
        assertEquals(0, new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "upgrade",
                "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-keystore", keyStore.toString(),
                "-storepass", "changeit").inheritIO().start().waitFor());
        upgradeServer = new UpgradeServerStub(0, keyStore, "changeit".toCharArray());
        // The later checks expect 1.1.0 by default and 1.2.0 only after -preview true is set, so
        // the release with the true flag is the one offered in preview.
        upgradeServer.release(new UpgradeServerStub.Release(1, 2, "1.1.0", false, "http://127.0.0.1/repository"));
        upgradeServer.release(new UpgradeServerStub.Release(1, 3, "1.2.0", true, "http://127.0.0.1/repository"));
        // -Drun=debug opens the DevTools port that page and evaluate use, -Denv points the product
        // at the upgrade server, and the trust store lets it accept that server's self-made
        // certificate.
        builder.environment().put("JAVA_OPTS", "-Drun=debug -Denv=127.0.0.1:" + upgradeServer.port()
                + " -Djavax.net.ssl.trustStore=" + keyStore + " -Djavax.net.ssl.trustStorePassword=changeit");
        starter = builder;
        product = builder.start();
        // Blocks until the first service start is logged, so port is set before any test step
        // runs.
        servicePort(1);
    }

    /**
     * Waits for the n-th start of the service in the log (the start script starts the program again on a restart).
     */
    private static void servicePort(int n) throws Exception {
        Pattern started = Pattern.compile("Tomcat started on port\\(s\\): (\\d+)");
        // The log gets one Tomcat line per start; the matcher steps to the n-th line and returns
        // its port, or null so that waitFor keeps polling. For n = 2 after a restart, the first
        // find hits the old port and the second hits the new one.
        port = Integer.parseInt(waitFor(() -> {
            Matcher matcher = started.matcher(read(log));
            for (int i = 0; i < n; i++) {
                if (!matcher.find()) {
                    return null;
                }
            }
            return matcher.group(1);
        }));
    }

    @AfterAll
    static void stop() {
        // Descendants such as the browser's renderer processes are killed first, because
        // destroying only the parent could leave them running.
        if (product.isAlive()) {
            product.descendants().forEach(ProcessHandle::destroyForcibly);
            product.destroyForcibly();
        }
    }

    @Test
    void theWindowShowsTheHomePageOpensAProjectAndExits(@TempDir Path temp) throws Exception {
        // A plain service call shows that the HTTP side is up before any page is touched.
        JSONObject devices = post("project/getDeviceInfos");
        assertTrue(devices.getBooleanValue("success"), devices.toJSONString());

        // The home page's DevTools socket URL, reused by every later step that evaluates on it.
        String home = waitFor(() -> page("/sui-design/home/index.html"));
        assertEquals("Home", waitFor(() -> {
            // The result stays empty until the document is complete, so waitFor retries instead of
            // accepting an early title.
            String title = evaluate(home, "document.readyState == 'complete' ? document.title : ''");
            return title == null || title.isEmpty() ? null : title;
        }));

        Path chosen = Files.createFile(temp.resolve("chosen.ea"));
        // Open: the path typed into the file dialog goes to the page
        choose(chosen, () -> {
            menu(83, 0);
            return null;
        });
        // The page's javaEvents list records the methods called on it from Java; the chosen path
        // is searched for in its JSON-quoted form.
        waitFor(() -> evaluate(home, "JSON.stringify(javaEvents.filter(e => e.method == 'OpenRecentProject'))")
                .contains(JSON.toJSONString(chosen.toString())) ? "opened" : null);
        // The bridge and the plain HTTP path must give the same answer. The HTTP path needs the
        // token from /api/token sent in the X-App-Token header.
        assertEquals("false", evaluate(home, "callJava('HasAiKey').then(r => String(r.data))"));
        String api = evaluate(home, "fetch('/api/token').then(r => r.text()).then(token => fetch('/api/message?method=HasAiKey',"
                + " {method: 'POST', headers: {'X-App-Token': token, 'Content-Type': 'application/json'}, body: '[]'}))"
                + ".then(r => r.text())");
        assertEquals(false, JSON.parseObject(api).getBoolean("data"), api);
        // Saving a key turns HasAiKey to true; after the restart the test checks that it is still
        // set.
        assertEquals("true", evaluate(home, "callJava('SaveAiConfig', [{supplier: 'ChatGPT', model: 'gpt-4o-mini', key: 'user-key'}])"
                + ".then(r => String(r.success))"));
        assertEquals("true", evaluate(home, "callJava('HasAiKey').then(r => String(r.data))"));

        // The search is expected to find the device on the loopback address, with its name in
        // parentheses.
        try (DeviceStub device = new DeviceStub(8090, 8091, 1024, "stand-in")) {
            // the browser keeps to the same-origin rule: a page reads no other origin that does not allow it
            assertEquals("blocked", evaluate(home, "fetch('http://127.0.0.1:8090/').then(r => 'read', e => 'blocked')"));
            // StartSearchIP returns at once; results arrive as SetIP events, and one that contains
            // "end" marks the search as done.
            evaluate(home, "callJava('StartSearchIP', ['local']); 'searching'");
            String found = waitFor(() -> {
                String events = evaluate(home, "JSON.stringify(javaEvents.filter(e => e.method == 'SetIP'))");
                return events.contains("\"end\"") ? events : null;
            });
            assertTrue(found.contains("127.0.0.1(stand-in)"), found);
            // The found device also appears as the first entry of the service's proxy/findLocal.
            JSONObject local = post("proxy/findLocal");
            assertEquals("127.0.0.1", local.getJSONArray("data").getJSONObject(0).getString("value"));
            // Learning an IR command echoes back the id and index it was given.
            String learned = evaluate(home, "callJava('StudyIrCommand', [{id: 'r1', ip: '127.0.0.1', index: '3'}])"
                    + ".then(r => JSON.stringify(r.data))");
            assertTrue(learned.contains("\"id\":\"r1\"") && learned.contains("\"index\":\"3\""), learned);
        }

        // the window: restore, drag by the title bar, resize at the corner, maximise by a double click
        click(1525, 24);
        // geometry returns null until the window reports the wanted part, so each step waits for
        // the change to take effect. 160,100 centres 1280x800 on the 1600x1000 screen:
        // (1600-1280)/2 and (1000-800)/2.
        assertEquals("160,100 1280x800", waitFor(() -> geometry("1280x800")));
        drag(900, 124, 1000, 124);
        assertEquals("250,100 1280x800", waitFor(() -> geometry("250,100")));
        // Pulling the corner 100 px left and 50 px up shrinks 1280x800 to 1180x750 and leaves the
        // position unchanged.
        drag(1532, 902, 1432, 852);
        assertEquals("250,100 1180x750", waitFor(() -> geometry("1180x750")));
        // A double click on the title bar maximises the window to the whole screen.
        xdotool("mousemove", "900", "124", "click", "--repeat", "2", "1");
        assertEquals("0,0 1600x1000", waitFor(() -> geometry("1600x1000")));

        // the title bar's menu on the home page (Xvfb 1600x1000: "Menu" at the top left; rows 25 px apart;
        // a submenu opens beside its row)
        String[][] dialogs = { { "135", "", "[\"AiConfig\"]" }, { "109", "", "[\"Download\"]" }, { "160", "", "[\"AuthCode\"]" },
                { "185", "", "[\"IrStudy\"]" }, { "58", "58", "[\"Add\",{\"type\":\"Project\"}]" },
                { "58", "83", "[\"Add\",{\"type\":\"CustomModule\"}]" }, { "262", "288", "[\"CheckUpdates\"]" },
                { "262", "314", "[\"OfflineUpgrade\"]" }, { "262", "340", "[\"About\"]" } };
        // Each row gives the menu row, the submenu row (empty for none) and text that the page's
        // events must then contain; the items are opened one at a time, each waiting for its own
        // event.
        for (String[] dialog : dialogs) {
            menu(Integer.parseInt(dialog[0]), dialog[1].isEmpty() ? 0 : Integer.parseInt(dialog[1]));
            waitFor(() -> evaluate(home, "JSON.stringify(javaEvents)").contains(dialog[2]) ? "shown" : null);
        }
        // The number of OpenDialog events equals the number of table rows.
        assertEquals(dialogs.length, JSON.parseArray(evaluate(home, "JSON.stringify(javaEvents.filter(e => e.method == 'OpenDialog'))")).size());
        menu(211, 0); // Drivers
        menu(236, 0); // Templates
        menu(262, 262); // System, Help
        // Help is the last of the three launches; once its PDF is recorded, the two earlier folder
        // launches must be in the file as well, each ending in its folder name.
        String opened = waitFor(() -> read(launched).contains("Help.pdf") ? read(launched) : null);
        assertTrue(opened.contains("app/drivers\n") && opened.contains("app/templates\n"), opened);
        // the upgrade server offers a newer release of the same main version, a preview one when the launcher's
        // settings ask for it; unreachable, the current version only
        String offered = evaluate(home, "callJava('CheckIDEUpdate').then(r => JSON.stringify(r.data))");
        assertEquals("1.1.0", JSON.parseObject(offered).getString("version"), offered);
        assertEquals("1.0.0", JSON.parseObject(offered).getString("curVersion"), offered);
        Path ini = Path.of("target/app/serialscreen.ini");
        // Appending -preview true to the launcher ini makes the next check offer 1.2.0; a later
        // check confirms the line is still at the end after the install.
        Files.writeString(ini, "-preview true\n", java.nio.file.StandardOpenOption.APPEND);
        String preview = evaluate(home, "callJava('CheckIDEUpdate').then(r => JSON.stringify(r.data))");
        assertEquals("1.2.0", JSON.parseObject(preview).getString("version"), preview);
        upgradeServer.close();
        String current = evaluate(home, "callJava('CheckIDEUpdate').then(r => JSON.stringify(r.data))");
        // With the server closed, version is absent and only curVersion remains.
        assertEquals(null, JSON.parseObject(current).getString("version"), current);
        assertEquals("1.0.0", JSON.parseObject(current).getString("curVersion"), current);
        // the release notes open in the page's language
        evaluate(home, "callJava('OpenReleaseNotes'); 'opening'");
        // The recorded line ending in .html is a local redirect page; it must set window.name to
        // the language and location.replace to a release notes file that mentions 1.0.0.
        Matcher launchedPage = Pattern.compile("(?m)^(.+\\.html)$").matcher(waitFor(() -> read(launched).contains(".html") ? read(launched) : null));
        assertTrue(launchedPage.find());
        String redirect = read(Path.of(launchedPage.group(1)));
        assertTrue(redirect.contains("window.name = 'en'"), redirect);
        Matcher notes = Pattern.compile("location.replace\\('([^']+)'").matcher(redirect);
        assertTrue(notes.find() && Files.readString(Path.of(notes.group(1))).contains("1.0.0"), redirect);
        // the online update of the offered release's repository; UpgradeUtil records it in the rcp preferences
        String upgrade = newerRepository(temp.resolve("upgrade"), "1.0.1.209901010000").toUri().toString();
        assertEquals("true", evaluate(home, "callJava('ExecuteUpgrade', [" + JSON.toJSONString(upgrade) + "]).then(r => String(r.data))"));
        // Success is read from the rcp preferences and from the newest p2 profile state, which
        // must now list the product at the new version.
        assertTrue(read(Path.of("target/app/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/rcp.prefs")).contains("isPluginIsSuccess=true"));
        assertTrue(profile().contains("'rcp.product' version='1.0.1.209901010000'"));
        // an offline package: refused when it is not newer or not a package; a newer one unpacks and installs with p2
        assertTrue(read(Path.of("target/releng/repository/versionInfo.json")).startsWith("{\"version\":\"1.0.0\",\"versionCode\":\"1\",\"qualifier\":"));
        // The promise result goes into window.installed, and the script ends with a plain string,
        // so evaluate returns while the file dialog is still open and choose can fill in the
        // dialog.
        String install = "window.installed = null; callJava('InstallRepository', [{}]).then(r => window.installed = JSON.stringify(r)); 'asked'";
        choose(Files.list(Path.of("target")).filter(file -> file.toString().endsWith(".zip")).findFirst().get(),
                () -> waitFor(() -> evaluate(home, install)));
        assertTrue(waitFor(() -> evaluate(home, "window.installed")).contains("\"success\":false"));
        choose(chosen, () -> waitFor(() -> evaluate(home, install))); // not a zip
        assertTrue(waitFor(() -> evaluate(home, "window.installed")).contains("\"success\":false"));
        // versionInfo.json is rewritten to 1.0.2 with a higher versionCode so that the package
        // counts as newer; the zip holds the two metadata files and this file at its root.
        Path newer = newerRepository(temp.resolve("newer"), "1.0.2.209901020000");
        Files.writeString(newer.resolve("versionInfo.json"), "{\"version\":\"1.0.2\",\"versionCode\":\"2\",\"qualifier\":209901020000}");
        Path pack = temp.resolve("newer.zip");
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(pack))) {
            for (String file : new String[] { "content.xml", "artifacts.xml", "versionInfo.json" }) {
                zip.putNextEntry(new java.util.zip.ZipEntry(file));
                zip.write(Files.readAllBytes(newer.resolve(file)));
            }
        }
        choose(pack, () -> waitFor(() -> evaluate(home, install)));
        // The unpacked package reports its version and the folder path that ExecuteInstall then
        // installs from.
        JSONObject unpacked = JSON.parseObject(waitFor(() -> evaluate(home, "window.installed"))).getJSONObject("data");
        assertEquals("1.0.2", unpacked.getString("version"), unpacked.toJSONString());
        String installed = evaluate(home, "callJava('ExecuteInstall', [" + JSON.toJSONString(unpacked.getString("path")) + "]).then(r => JSON.stringify(r))");
        assertTrue(JSON.parseObject(installed).getBooleanValue("success"), installed);
        assertTrue(profile().contains("'rcp.product' version='1.0.2.209901020000'"));
        // The install must leave the launcher ini unchanged, so it still ends with the preview
        // line.
        assertTrue(read(ini).endsWith("-preview true\n"));

        // project/create answers the project file's path, and its parent folder is where the
        // custom module is created.
        JSONObject created = post("project/create", "name", "demo", "path", temp.toString(), "deviceName", "TS06R");
        Path projectFolder = Path.of(created.getString("data")).getParent();
        JSONObject module = post("customModule/create", "moduleData",
                "{\"name\":\"open\",\"path\":" + JSON.toJSONString(projectFolder.toString()) + "}");
        String info = evaluate(home, "callJava('OpenModuleInfo', [" + JSON.toJSONString(module.getString("data")) + "])"
                + ".then(r => JSON.stringify(r))");
        // The module is not yet open in any tab, so OpenModuleInfo answers opened false.
        assertEquals("{\"opened\":false}", JSON.parseObject(info).getString("data"), info);

        // Login answers a sid, and the product opens a content page whose URL carries the port and
        // that sid.
        String sid = post("login", "project", created.getString("data")).getString("data");
        String content = waitFor(() -> page("/sui-design/content/index.html?port=" + port + "&sid=" + sid));
        assertTrue(content.startsWith("ws://"));

        waitFor(() -> "complete".equals(evaluate(content, "document.readyState")) ? "loaded" : null);
        // Editing renames the open project; the close event later carries renamed.ea.
        assertTrue(post("project/edit", "sid", sid, "name", "renamed", "path", projectFolder.toString(), "deviceName", "TS06R")
                .getBooleanValue("success"));
        // a dirty tab asks its page to save when its close glyph is clicked, and stays
        evaluate(content, "callJava('SetDirty', [true]); 'dirty'");
        // Gives the dirty flag time to reach the title bar before the tab's close glyph is
        // clicked.
        Thread.sleep(500);
        click(353, 24);
        // The dirty tab is not closed; its page gets a CloseTab request instead.
        waitFor(() -> evaluate(content, "JSON.stringify(javaEvents)").contains("CloseTab") ? "asked" : null);
        evaluate(content, "callJava('SetDirty', [false]); 'clean'");
        evaluate(content, "callJava('Close'); 'closing'");
        String closed = waitFor(() -> {
            String events = evaluate(home, "JSON.stringify(javaEvents.filter(e => e.method == 'ClosedProject'))");
            return events.contains("ClosedProject") ? events : null;
        });
        // Exactly one ClosedProject event arrives, and it carries the renamed file's path.
        assertEquals(1, JSON.parseArray(closed).size(), closed);
        String renamed = projectFolder.resolve("renamed.ea").toString();
        assertTrue(closed.contains(JSON.toJSONString(renamed)), closed);
        // bridge methods answering the page as the dispatch says
        assertEquals("dark", evaluate(home, "callJava('SetLocalStorage', [['theme', 'dark']])"
                + ".then(() => callJava('GetLocalStorage', [['theme']])).then(r => r.data.theme)"));
        assertEquals("true", evaluate(home, "callJava('CheckBoolExpression', [0, ['', ' > 1'], [1]]).then(r => String(r.success))"));
        // The page sends a backslash followed by t, and UnescapeJava turns it into a tab
        // character.
        assertEquals("a\tb", evaluate(home, "callJava('UnescapeJava', ['a\\\\tb']).then(r => r.data)"));
        assertTrue(evaluate(home, "callJava('GetRecentProjects').then(r => JSON.stringify(r.data))").contains("renamed"));

        // Logging in with the module file opens the custom module editor page.
        String moduleSid = post("login", "project", module.getString("data")).getString("data");
        String editor = waitFor(() -> page("/sui-design/customModule/index.html?port=" + port + "&sid=" + moduleSid));
        waitFor(() -> "complete".equals(evaluate(editor, "document.readyState")) ? "loaded" : null);
        // StartServe gets the script, 2 and the settings list whose defaultValue reaches init as
        // s.speed; RunProgram then calls execInput on index 1 with the value go.
        evaluate(editor, "callJava('StartServe', ['function init(s) { $Log(s.speed); }\\n"
                + "function execInput(i, p) { $TriggerOutString(i, p[0].value); }', 2, [{name: 'speed', defaultValue: 'fast'}]])"
                + ".then(() => callJava('RunProgram', [1, [{type: 1, value: 'go'}]])); 'started'");
        // Both the ProgramRunResult event and init's $Log line must appear in the editor's events.
        String run = waitFor(() -> {
            String events = evaluate(editor, "JSON.stringify(javaEvents)");
            return events.contains("ProgramRunResult") && events.contains("$Log: fast") ? events : null;
        });
        assertTrue(run.contains("\"index\":1"), run);
        assertEquals("true", evaluate(editor, "callJava('StopServe').then(r => String(r.success))"));

        // Open recent offers the closed project to the page; the page opens it again
        menu(108, 133);
        waitFor(() -> evaluate(editor, "JSON.stringify(javaEvents.filter(e => e.method == 'OpenRecentProject'))")
                .contains(JSON.toJSONString(renamed))
                ? "offered" : null);
        // Logging in with the renamed path again opens a new tab, found by the sid in its URL.
        String reopened = post("login", "project", renamed).getString("data");
        String projectPage = waitFor(() -> page("sid=" + reopened));
        waitFor(() -> "complete".equals(evaluate(projectPage, "document.readyState")) ? "loaded" : null);
        menu(134, 0); // Save as
        menu(159, 0); // Export
        waitFor(() -> evaluate(projectPage, "JSON.stringify(javaEvents)").contains("[\"SaveAs\",{\"type\":\"Project\"}]")
                && evaluate(projectPage, "JSON.stringify(javaEvents)").contains("StartExportProjectPackage") ? "asked" : null);
        // a module saved with a new md5 reaches the project of its folder when that tab is shown again
        click(200, 24);
        // Only the content changes; the md5 in the sent data is the one found before the save, and
        // the later CustomModuleChange must carry it beside oldMd5.
        JSONObject saved = post("customModule/find", "sid", moduleSid).getJSONObject("data").fluentPut("content", JSON.parseObject("{\"a\":1}"));
        assertTrue(post("customModule/save", "sid", moduleSid, "moduleData", saved.toJSONString()).getBooleanValue("success"));
        click(500, 24);
        String change = waitFor(() -> {
            String events = evaluate(projectPage, "JSON.stringify(javaEvents.filter(e => e.method == 'CustomModuleChange'))");
            return events.contains("oldMd5") ? events : null;
        });
        assertTrue(change.contains(saved.getString("md5")), change);
        // the module's tab dragged off the bar gets its own window, and dragged back onto the bar it is a tab again
        drag(200, 24, 600, 400);
        // xdotool search fails when no window matches, which xdotool() turns into null, so this
        // waits until the window exists.
        waitFor(() -> xdotool("search", "--name", "^open "));
        drag(600, 380, 300, 24);
        waitFor(() -> xdotool("search", "--name", "^open ") == null ? "back" : null);

        // the module editor and four projects fill the title bar; a sixth is refused
        String last = null;
        String lastSid = null;
        // Each login waits for its page, so last and lastSid end up belonging to p3.
        for (int i = 1; i <= 3; i++) {
            String project = post("project/create", "name", "p" + i, "path", temp.toString(), "deviceName", "TS06R").getString("data");
            String projectSid = post("login", "project", project).getString("data");
            last = waitFor(() -> page("sid=" + projectSid));
            lastSid = projectSid;
        }
        String active = last;
        waitFor(() -> "complete".equals(evaluate(active, "document.readyState")) ? "loaded" : null);
        // a module of the reopened project is copied into a project that has no module folder (yet)
        Files.delete(temp.resolve("p3/module"));
        Files.createDirectories(projectFolder.resolve("module"));
        // relay is created in the reopened project's module folder, which is the source the copy
        // refers to by defaultName.
        post("customModule/create", "moduleData", "{\"name\":\"relay\",\"path\":" + JSON.toJSONString(projectFolder.resolve("module").toString()) + "}");
        // The arguments are the target sid, the source sid and a map from a key to the module's
        // defaultName; the answer holds the copied module's path under the same key.
        String copied = evaluate(active, "callJava('CopyCustomModule', [" + JSON.toJSONString(lastSid) + ", " + JSON.toJSONString(reopened)
                + ", {w: {defaultName: 'relay'}}]).then(r => JSON.stringify(r.data))");
        assertTrue(Files.exists(Path.of(JSON.parseObject(copied).getJSONObject("w").getString("path"))), copied);
        // This login exceeds the number of tabs the title bar allows, and the refusal message
        // contains the number 5.
        String sixth = post("project/create", "name", "p5", "path", temp.toString(), "deviceName", "TS06R").getString("data");
        JSONObject refused = post("login", "project", sixth);
        assertFalse(refused.getBooleanValue("success"), refused.toJSONString());
        assertTrue(refused.getString("msg").contains("5"), refused.toJSONString());
        // the active page shows the warning; the title bar is blocked until the page lets it go
        waitFor(() -> evaluate(active, "JSON.stringify(javaEvents)").contains("AlertMessage") ? "warned" : null);
        evaluate(active, "callJava('ProgramBlocked', [false]); 'unblocked'");
        Thread.sleep(500);

        // Exit asks the dirty page to save; a failed save keeps the window open and tells the page
        evaluate(active, "callJava('SetDirty', [true]); 'dirty'");
        // Gives the dirty state time to reach Java before Exit is chosen.
        Thread.sleep(500);
        menu(388, 0); // Exit
        // Answering SaveEnd with success false must keep the product running and bring an
        // AlertSaveErrorMessage to the page.
        saveEnd(active, false);
        waitFor(() -> evaluate(active, "JSON.stringify(javaEvents)").contains("AlertSaveErrorMessage") ? "told" : null);
        // Language, 简体中文: saves, asks the page, and the page's SetLang starts the program again in that language
        menu(362, 362);
        // The language switch also saves first; success true lets it go on to ask for the restart.
        saveEnd(active, true);
        String lang = waitFor(() -> evaluate(active, "javaEvents.filter(e => e.method == 'AlertSwitchLanguageRestartMessage')"
                + ".map(e => e.args[0].lang).pop()"));
        assertEquals("zh_CN", lang);
        // SetLang restarts the program, and the second Tomcat start line gives the new port.
        evaluate(active, "callJava('SetLang', [{lang: 'zh_CN'}]); 'restarting'");
        servicePort(2);

        // the new start keeps the recent projects and the AI key
        String again = waitFor(() -> page("/sui-design/home/index.html?port=" + port + "&lang=zh_CN"));
        waitFor(() -> "complete".equals(evaluate(again, "document.readyState")) ? "loaded" : null);
        // Recent projects may load after the page does, so this waits until p3 appears.
        waitFor(() -> {
            String recents = evaluate(again, "callJava('GetRecentProjects').then(r => JSON.stringify(r.data))");
            return recents != null && recents.contains("p3") ? recents : null;
        });
        assertEquals("true", evaluate(again, "callJava('HasAiKey').then(r => String(r.data))"));
        // closing saves the dirty page and, once it has saved, ends the program
        String exitSid = post("login", "project", renamed).getString("data");
        String exiting = waitFor(() -> page("sid=" + exitSid));
        waitFor(() -> "complete".equals(evaluate(exiting, "document.readyState")) ? "loaded" : null);
        evaluate(exiting, "callJava('SetDirty', [true]); 'dirty'");
        click(1575, 24); // the title bar's close button
        // Once SaveEnd reports success, the program must exit with code 0 and leave no child
        // process alive.
        saveEnd(exiting, true);
        assertTrue(product.waitFor(60, TimeUnit.SECONDS), read(log));
        assertEquals(0, product.exitValue());
        assertFalse(product.descendants().anyMatch(ProcessHandle::isAlive));

        // started without -Drun=debug, the browser opens no DevTools port
        starter.environment().put("JAVA_OPTS", "-Denv=127.0.0.1:" + upgradeServer.port());
        // The product is started again without -Drun=debug.
        product = starter.start();
        // A descendant whose command line contains --type=renderer shows that the browser is
        // running, so a closed DevTools port afterwards is not merely an early check.
        waitFor(() -> product.descendants().anyMatch(p -> read(Path.of("/proc", p.pid() + "", "cmdline")).contains("--type=renderer")) ? "browsing" : null);
        assertThrows(java.net.ConnectException.class, () -> new java.net.Socket("127.0.0.1", 9222).close());
    }

    /**
     * Waits for the page's CloseAllTabs and answers it as the page does, with SaveEnd.
     */
    private static void saveEnd(String page, boolean success) throws InterruptedException {
        // Picks the newest CloseAllTabs request whose id differs from the last answered one, so a
        // second call never answers the same request twice. The id is then stored in
        // window.answered, and the request is sent back with success set.
        String params = waitFor(() -> evaluate(page, "JSON.stringify(javaEvents.filter(e => e.method == 'CloseAllTabs')"
                + ".map(e => e.args[0]).filter(p => !window.answered || p.id != window.answered).pop())"));
        evaluate(page, "window.answered = " + JSON.toJSONString(JSON.parseObject(params).getString("id")) + "; callJava('SaveEnd', [Object.assign(" + params
                + ", {success: " + success + "})]); 'saved'");
    }

    private static JSONObject post(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // form holds name and value pairs in turn; only the values are URL-encoded. Example:
        // post("login", "project", "/a b") sends project=%2Fa+b.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=')
                    .append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/sscreen/" + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
        return JSON.parseObject(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
    }

    /**
     * @return the DevTools web socket of the page whose URL holds the given part, or null
     */
    private static String page(String urlPart) {
        try {
            // The DevTools /json list names every target; only entries of type page whose URL
            // contains the part count, and the first match wins.
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9222/json")).build();
            JSONArray pages = JSON.parseArray(client.send(request, HttpResponse.BodyHandlers.ofString()).body());
            for (int i = 0; i < pages.size(); i++) {
                JSONObject page = pages.getJSONObject(i);
                if ("page".equals(page.getString("type")) && page.getString("url").contains(urlPart)) {
                    return page.getString("webSocketDebuggerUrl");
                }
            }
        } catch (Exception e) {
            // not up yet
        }
        return null;
    }

    private static String evaluate(String webSocketUrl, String expression) {
        // Each call opens its own web socket to the page, sends a single Runtime.evaluate with id
        // 1 and takes the first complete text message as the reply.
        CompletableFuture<String> reply = new CompletableFuture<>();
        StringBuilder text = new StringBuilder();
        WebSocket socket;
        try {
            socket = client.newWebSocketBuilder().buildAsync(URI.create(webSocketUrl), new WebSocket.Listener() {
                @Override
                public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    // A message can arrive in fragments; they are joined until last is set, and
                    // then the future completes.
                    text.append(data);
                    if (last) {
                        reply.complete(text.toString());
                    }
                    // Asks for the next message; without this request the listener would receive
                    // no more.
                    webSocket.request(1);
                    return null;
                }
            }).join();
        } catch (Exception e) {
            return null; // the page is going away or not up yet
        }
        JSONObject command = new JSONObject();
        command.put("id", 1);
        command.put("method", "Runtime.evaluate");
        // awaitPromise makes callJava(...).then(...) come back already resolved, and returnByValue
        // returns strings and other plain values instead of object handles.
        command.put("params", JSON.parseObject("{\"returnByValue\":true,\"awaitPromise\":true}").fluentPut("expression", expression));
        socket.sendText(command.toJSONString(), true);
        try {
            // The value is read from result.result; an undefined result gives null, which waitFor
            // treats as not yet. No reply within 20 seconds fails the test.
            return JSON.parseObject(reply.get(20, TimeUnit.SECONDS)).getJSONObject("result").getJSONObject("result")
                    .getString("value");
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            // abort closes the socket at once whatever the outcome, so no connection stays open
            // after a call.
            socket.abort();
        }
    }

    /**
     * Opens a file dialog with the given step, types the file's path into it and chooses it.
     */
    private static void choose(Path file, java.util.concurrent.Callable<?> opener) throws Exception {
        // The windows listed before the step let the new dialog be told apart afterwards.
        List<String> before = windows();
        opener.call();
        // the dialog is the new window; the browser may take the keyboard back while the dialog maps
        String dialog = waitFor(() -> windows().stream().filter(window -> !before.contains(window)).findFirst().orElse(null));
        // Focus is retried until xdotool reports the dialog as focused, because the browser can
        // take it back.
        waitFor(() -> {
            xdotool("sleep", "1", "windowfocus", "--sync", dialog, "sleep", "1");
            return dialog.equals(xdotool("getwindowfocus").trim()) ? "focused" : null;
        });
        // ctrl+l opens the dialog's location field, so the full path can be typed in.
        xdotool("key", "ctrl+l", "sleep", "0.5", "type", file.toAbsolutePath().toString());
        xdotool("sleep", "0.5", "key", "Return");
        // The step ends when the dialog window is gone.
        waitFor(() -> windows().contains(dialog) ? null : "closed");
    }

    private static List<String> windows() {
        // Lists the visible top-level windows of the product's class; with no match xdotool fails
        // and the list is empty.
        String out = xdotool("search", "--onlyvisible", "--maxdepth", "1", "--class", "Serial Screen IDE");
        return out == null ? List.of() : List.of(out.split("\n"));
    }

    /**
     * @return the newest state of the product's p2 profile
     */
    private static String profile() throws Exception {
        Path newest;
        try (java.util.stream.Stream<Path> states = Files.list(Path.of("target/app/p2/org.eclipse.equinox.p2.engine/profileRegistry/SerialScreen.profile"))) {
            // The file with the greatest name is taken as the newest state; its content is
            // gzip-compressed.
            newest = states.max(java.util.Comparator.naturalOrder()).get();
        }
        try (java.io.InputStream in = new java.util.zip.GZIPInputStream(Files.newInputStream(newest))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Runs a p2 application of the build's tools (target/p2-tools) on the build's bundles.
     */
    private static void p2(String... arguments) throws Exception {
        // Runs the Equinox launcher with the staged OSGi framework and the p2-tools configuration;
        // the application and its options come from arguments, and a non-zero exit fails the test.
        List<String> command = new ArrayList<>(List.of("java", "-Dosgi.framework=file:" + new File("target/staging/plugins/org.eclipse.osgi-3.18.600.jar").getAbsolutePath(),
                "-jar", "target/app/org.eclipse.equinox.launcher-1.6.600.jar", "-configuration", "target/p2-tools/configuration", "-nosplash", "-application"));
        command.addAll(List.of(arguments));
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    /**
     * @return a repository with the build's metadata (its plug-ins are installed already) and the product in a newer version
     */
    private static Path newerRepository(Path folder, String version) throws Exception {
        Files.createDirectories(folder);
        for (String file : new String[] { "content.xml", "artifacts.xml" }) {
            Files.copy(Path.of("target/releng/repository", file), folder.resolve(file));
        }
        Path product = folder.resolveSibling(version + ".product");
        // Only the product's version changes: the first version attribute matching
        // 1.0.0.<qualifier> is replaced.
        Files.writeString(product, Files.readString(Path.of("target/serialscreen.product")).replaceFirst("version=\"1\\.0\\.0\\.\\d+\"", "version=\"" + version + "\""));
        // The publisher appends the product to the copied metadata, so the repository offers it at
        // the new version.
        p2("org.eclipse.equinox.p2.publisher.ProductPublisher", "-metadataRepository", folder.toUri().toString(), "-artifactRepository",
                folder.toUri().toString(), "-productFile", product.toAbsolutePath().toString(), "-append", "-flavor", "tooling", "-configs", "gtk.linux.x86_64");
        return folder;
    }

    private static void click(int x, int y) {
        assertNotNull(xdotool("mousemove", String.valueOf(x), String.valueOf(y), "click", "1"));
    }

    /**
     * Opens the title bar's menu and clicks the item of row y, or of the submenu row sub beside it.
     */
    private static void menu(int y, int sub) throws InterruptedException {
        // Opens the menu and waits a second for it to show.
        click(60, 24);
        Thread.sleep(1000);
        if (sub == 0) {
            click(78, y);
        } else {
            // The pointer first moves along the row, then sideways to the submenu's column, and
            // only then to the submenu row, so the submenu opens and stays open while the pointer
            // travels.
            xdotool("mousemove", "78", String.valueOf(y), "sleep", "0.3", "mousemove", "90", String.valueOf(y + 1), "sleep", "1",
                    "mousemove", "300", String.valueOf(y), "mousemove", "400", String.valueOf(y), "sleep", "0.5",
                    "mousemove", "400", String.valueOf(sub), "sleep", "0.5", "click", "1");
        }
        Thread.sleep(1000);
    }

    private static void drag(int x, int y, int toX, int toY) {
        // Moves a tenth of the way, then halfway, then the whole way, with pauses, so that the
        // window system sees a drag and not a jump. Example: from 200,24 to 600,400 the pointer
        // passes 240,61 and 400,212.
        assertNotNull(xdotool("mousemove", String.valueOf(x), String.valueOf(y), "mousedown", "1", "sleep", "0.3",
                "mousemove", String.valueOf(x + (toX - x) / 10), String.valueOf(y + (toY - y) / 10), "sleep", "0.3",
                "mousemove", String.valueOf((x + toX) / 2), String.valueOf((y + toY) / 2), "sleep", "0.3",
                "mousemove", String.valueOf(toX), String.valueOf(toY), "sleep", "0.3", "mouseup", "1"));
    }

    /**
     * @return "x,y wxh" of the main window when it holds the given part, or null
     */
    private static String geometry(String part) {
        // Reads the Position and Geometry lines that xdotool prints for the window whose name
        // matches. Example: 'Position: 160,100 (screen: 0)' and 'Geometry: 1280x800' give '160,100
        // 1280x800'.
        Matcher matcher = Pattern.compile("Position: (\\S+) .*\\n.*Geometry: (\\S+)")
                .matcher(xdotool("search", "--name", "^Serial Screen IDE\\(", "getwindowgeometry"));
        String geometry = matcher.find() ? matcher.group(1) + " " + matcher.group(2) : "";
        return geometry.contains(part) ? geometry : null;
    }

    /**
     * @return what xdotool printed, or null when it failed
     */
    private static String xdotool(String... arguments) {
        List<String> command = new ArrayList<>(List.of("xdotool"));
        command.addAll(List.of(arguments));
        try {
            Process xdotool = new ProcessBuilder(command).start();
            String out = new String(xdotool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // A non-zero exit, such as a search with no match, gives null; the output is read
            // before waitFor so that a full pipe cannot block the process.
            return xdotool.waitFor() == 0 ? out : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static <T> T waitFor(Supplier<T> check) throws InterruptedException {
        // Up to 120 tries, 500 ms apart, about a minute in all; the first non-null value is
        // returned.
        for (int i = 0; i < 120; i++) {
            T value = check.get();
            if (value != null) {
                return value;
            }
            // Checked on every round so that a crash fails the test at once with the log, instead
            // of after the full wait.
            if (!product.isAlive()) {
                throw new AssertionError("The product ended:\n" + read(log));
            }
            Thread.sleep(500);
        }
        throw new AssertionError("Timed out:\n" + read(log));
    }

    private static String read(Path file) {
        try {
            // ISO-8859-1 maps every byte to a character, so any log can be read without decoding
            // errors; a failed read returns the exception text, so polling goes on instead of
            // throwing.
            return Files.readString(file, StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
