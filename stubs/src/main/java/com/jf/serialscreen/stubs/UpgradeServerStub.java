package com.jf.serialscreen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN FOR THE UPGRADE SERVER; not the real server. On 127.0.0.1, over HTTPS with the key of the given
 * key store (PKCS12, its certificate for the IP 127.0.0.1), it answers
 * {@code upgrade-web/upgrade/checkSScreenIde} (form {@code mainVersionCode}, {@code code}, {@code preview})
 * from the release list it keeps: the newest release of the same main version whose code is higher than
 * {@code code} (a preview release only when {@code preview} is {@code true}) as {status: 0, data: {release}}, or
 * {status: 0, data: null} when there is none. The program reaches it with {@code -Denv=127.0.0.1:<port>} and
 * trusts it with {@code -Djavax.net.ssl.trustStore=<key store> -Djavax.net.ssl.trustStorePassword=<password>}.
 * <p>
 * Run (after the build): {@code java -cp stubs/target/classes com.jf.serialscreen.stubs.UpgradeServerStub port
 * keyStore password [mainVersionCode:versionCode:version:preview:url ...]}, preview {@code true} or {@code false}
 */
public class UpgradeServerStub implements AutoCloseable {

    /**
     * A release as the IDE reads it (IDEUpgradeRecord)
     */
    public static final class Release {
        final int mainVersionCode;
        final int versionCode;
        final String version;
        final boolean preview;
        final String url;

        public Release(int mainVersionCode, int versionCode, String version, boolean preview, String url) {
            this.mainVersionCode = mainVersionCode;
            this.versionCode = versionCode;
            this.version = version;
            this.preview = preview;
            this.url = url;
        }
    }

    private final List<Release> releases = new CopyOnWriteArrayList<>();

    private final HttpsServer server;

    public UpgradeServerStub(int port, Path keyStore, char[] password) throws IOException, GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyStore.toFile(), password), password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/upgrade-web/upgrade/checkSScreenIde", this::check);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        UpgradeServerStub stub = new UpgradeServerStub(Integer.parseInt(args[0]), Path.of(args[1]), args[2].toCharArray());
        for (int i = 3; i < args.length; i++) {
            String[] fields = args[i].split(":", 5);
            stub.release(new Release(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), fields[2], Boolean.parseBoolean(fields[3]), fields[4]));
        }
        System.out.println("Upgrade server stand-in on 127.0.0.1:" + stub.port());
    }

    public void release(Release release) {
        releases.add(release);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void check(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> form = DeviceStub.form(exchange.getRequestBody().readAllBytes());
            int mainVersionCode = Integer.parseInt(form.getOrDefault("mainVersionCode", "-1"));
            int code = Integer.parseInt(form.getOrDefault("code", "0"));
            boolean preview = "true".equals(form.get("preview"));
            Release offered = null;
            for (Release release : releases) {
                if (release.mainVersionCode == mainVersionCode && release.versionCode > code && (preview || !release.preview) && (offered == null || release.versionCode > offered.versionCode)) {
                    offered = release;
                }
            }
            String data = offered == null ? "null"
                    : "{\"version\":\"" + offered.version + "\",\"versionCode\":" + offered.versionCode + ",\"url\":\"" + offered.url + "\"}";
            byte[] body = ("{\"status\":0,\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
