/*
 * Serves the device's HTTP and UDP replies from memory on the loopback address: two HttpServer
 * instances route each path through handle, which reads the whole request body, answers a pending
 * failNext status with no body and clears it, or else passes the body to storage, learn, upload or
 * download. Uploaded packages live in the shared slots map keyed by the index field, so storage
 * sums their sizes against capacity and download returns a slot's bytes or 204. A daemon thread
 * answers UDP probes containing IP_FOUND until close shuts the socket. The learned code is only
 * the hex of brand:index.
 */
package com.jf.serialscreen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN FOR A DEVICE (a serial screen or keypad box); not a device. It speaks the part of the
 * device protocol the IDE uses, on 127.0.0.1 only:
 * <ul>
 * <li>HTTP on the debug port: {@code cms/storageManager} (is there room for another project) and
 * {@code cms/ir/learn} (an IR code learned for the requested index);</li>
 * <li>HTTP on the file port: {@code file/upload} (keeps the uploaded package per slot) and
 * {@code file/src/download} (serves a kept package back; 204 for an empty slot);</li>
 * <li>UDP 9009: answers the LAN search probe {@code IP_FOUND} with {@code IP_FOUND_ACK}.</li>
 * </ul>
 * Replies are JSON {success, msg, data}. {@link #failNext(int)} makes the next HTTP request answer
 * with a device error status (501, 600-603, 608 ...).
 * <p>
 * Run: {@code java stubs/src/main/java/com/jf/serialscreen/stubs/DeviceStub.java [debugPort filePort]}
 */
public class DeviceStub implements AutoCloseable {

    public static final int DEFAULT_DEBUG_PORT = 8090;

    public static final int DEFAULT_FILE_PORT = 8091;

    public static final int SEARCH_PORT = 9009;

    /**
     * Room for the packages of all slots together
     */
    private final long capacity;

    private final String description;

    private final Map<Integer, Upload> slots = new ConcurrentHashMap<>();

    private final HttpServer debugServer;

    private final HttpServer fileServer;

    private final DatagramSocket searchSocket;

    private volatile int failStatus;

    /**
     * One kept package and the fields it came with
     */
    public static final class Upload {
        public final String fileName;
        public final byte[] content;
        public final Map<String, String> fields;

        Upload(String fileName, byte[] content, Map<String, String> fields) {
            this.fileName = fileName;
            this.content = content;
            this.fields = fields;
        }
    }

    public DeviceStub(int debugPort, int filePort, long capacity, String description) throws IOException {
        this.capacity = capacity;
        this.description = description;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        debugServer = HttpServer.create(new InetSocketAddress(loopback, debugPort), 0);
        debugServer.createContext("/cms/storageManager", exchange -> handle(exchange, this::storage));
        debugServer.createContext("/cms/ir/learn", exchange -> handle(exchange, this::learn));
        fileServer = HttpServer.create(new InetSocketAddress(loopback, filePort), 0);
        fileServer.createContext("/file/upload", exchange -> handle(exchange, this::upload));
        fileServer.createContext("/file/src/download", exchange -> handle(exchange, this::download));
        searchSocket = new DatagramSocket(new InetSocketAddress(loopback, SEARCH_PORT));
        debugServer.start();
        fileServer.start();
        Thread search = new Thread(this::answerSearch, "device-stub-search");
        search.setDaemon(true);
        search.start();
    }

    public static void main(String[] args) throws Exception {
        int debugPort = args.length > 1 ? Integer.parseInt(args[0]) : DEFAULT_DEBUG_PORT;
        int filePort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_FILE_PORT;
        new DeviceStub(debugPort, filePort, 64L * 1024 * 1024, "Device stand-in");
        System.out.println("Device stand-in on 127.0.0.1: debug " + debugPort + ", file " + filePort + ", search udp " + SEARCH_PORT);
    }

    /**
     * The next HTTP request is answered with this status and no body
     */
    public void failNext(int status) {
        failStatus = status;
    }

    public Upload slot(int index) {
        return slots.get(index);
    }

    @Override
    public void close() {
        debugServer.stop(0);
        fileServer.stop(0);
        searchSocket.close();
    }

    private interface Handler {
        void handle(HttpExchange exchange, byte[] body) throws IOException;
    }

    private void handle(HttpExchange exchange, Handler handler) throws IOException {
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = failStatus;
            if (status != 0) {
                failStatus = 0;
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            handler.handle(exchange, body);
        }
    }

    private void storage(HttpExchange exchange, byte[] body) throws IOException {
        long used = slots.values().stream().mapToLong(upload -> upload.content.length).sum();
        reply(exchange, true, "", String.valueOf(used < capacity));
    }

    private void learn(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> form = form(body);
        String index = form.getOrDefault("index", "");
        StringBuilder code = new StringBuilder();
        for (byte b : (form.get("brand") + ":" + index).getBytes(StandardCharsets.UTF_8)) {
            code.append(String.format("%02X", b));
        }
        reply(exchange, true, "", "{\"index\":\"" + index + "\",\"code\":\"" + code + "\"}");
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        parseMultipart(contentType, body, fields, files, fileNames);
        if (!files.containsKey("file") || !fields.containsKey("index")) {
            reply(exchange, false, "No package", "null");
            return;
        }
        int index = Integer.parseInt(fields.get("index"));
        if (Boolean.parseBoolean(fields.get("clearStorage"))) {
            slots.clear();
        }
        slots.put(index, new Upload(fileNames.get("file"), files.get("file"), fields));
        reply(exchange, true, "", "null");
    }

    private void download(HttpExchange exchange, byte[] body) throws IOException {
        Map<String, String> form = form(body);
        Upload upload = slots.get(Integer.parseInt(form.getOrDefault("index", "-1")));
        if (upload == null) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename=" + URLEncoder.encode(upload.fileName, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, upload.content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(upload.content);
        }
    }

    private void answerSearch() {
        byte[] buffer = new byte[1024];
        while (!searchSocket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                searchSocket.receive(packet);
                String probe = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (probe.contains("IP_FOUND")) {
                    byte[] answer = ("{\"command\":\"IP_FOUND_ACK\",\"data\":\"" + description + "\"}")
                            .getBytes(StandardCharsets.UTF_8);
                    searchSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                }
            } catch (SocketException e) {
                return;
            } catch (IOException e) {
                // a broken probe is ignored
            }
        }
    }

    private static void reply(HttpExchange exchange, boolean success, String msg, String data) throws IOException {
        byte[] json = ("{\"success\":" + success + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * multipart/form-data: text parts go to fields, parts with a file name to files
     */
    private static void parseMultipart(String contentType, byte[] body, Map<String, String> fields,
            Map<String, byte[]> files, Map<String, String> fileNames) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
        byte[] delimiter = ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary.getBytes(StandardCharsets.ISO_8859_1), 0) + boundary.length();
        while (start >= boundary.length() && start + 2 <= body.length && body[start] == '\r') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, headersEnd + 4);
            if (headersEnd < 0 || end < 0) {
                return;
            }
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
            String name = parameter(headers, "name");
            String fileName = parameter(headers, "filename");
            if (fileName != null) {
                files.put(name, content);
                fileNames.put(name, fileName);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = end + delimiter.length;
        }
    }

    private static String parameter(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + name.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
