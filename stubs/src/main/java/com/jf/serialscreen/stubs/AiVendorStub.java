package com.jf.serialscreen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN FOR THE AI VENDORS (an OpenAI-compatible chat API and DashScope's generation API); not a
 * model. On 127.0.0.1 it answers
 * <ul>
 * <li>{@code POST .../chat/completions}, blocking and streamed (server-sent events);</li>
 * <li>{@code POST .../services/aigc/text-generation/generation}, blocking and streamed.</li>
 * </ul>
 * The answer is computed from the request: a JSON object echoing the last user message and the
 * number of messages, {"echo": ..., "messages": n}, streamed in a few pieces. A request without an
 * API key gets 401; {@link #failWith(int)} makes the requests answer with that status until it is
 * cleared (the clients retry a failed request).
 * <p>
 * Run: {@code java stubs/src/main/java/com/jf/serialscreen/stubs/AiVendorStub.java [port]}, then
 * start the program or the service with {@code -Dai.url=http://127.0.0.1:<port>/v1}.
 */
public class AiVendorStub implements AutoCloseable {

    public static final int DEFAULT_PORT = 8092;

    private static final Pattern CONTENT = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]++|\\\\.)*+)\"");

    private final HttpServer server;

    private final List<String> requests = new ArrayList<>();

    private volatile int failStatus;

    public AiVendorStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new AiVendorStub(port);
        System.out.println("AI vendor stand-in on http://127.0.0.1:" + port + "/v1");
    }

    /**
     * @param status the status every request is answered with; 0 answers normally again
     */
    public void failWith(int status) {
        failStatus = status;
    }

    /**
     * @return the bodies of the requests answered so far
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // one request a connection: the clients never reuse a connection this server has closed
            exchange.getResponseHeaders().set("Connection", "close");
            synchronized (this) {
                requests.add(body);
            }
            String path = exchange.getRequestURI().getPath();
            boolean dashScope = path.endsWith("/services/aigc/text-generation/generation");
            if (!dashScope && !path.endsWith("/chat/completions")) {
                send(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path " + path + "\"}}");
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            int status = failStatus;
            // Only the presence of a non-blank Bearer value is checked here, so any key passes,
            // whereas the real vendors answer 401 for a key they do not recognise.
            if (status == 0 && (authorization == null || authorization.replace("Bearer", "").isBlank())) {
                status = 401;
            }
            if (status != 0) {
                String message = status == 401 ? "Missing API key" : "Stand-in error " + status;
                send(exchange, status, "application/json", dashScope
                        ? "{\"code\":\"Error" + status + "\",\"message\":\"" + message + "\",\"request_id\":\"stub\"}"
                        : "{\"error\":{\"message\":\"" + message + "\",\"type\":\"stub_error\",\"code\":\"" + status + "\"}}");
                return;
            }
            List<String> contents = new ArrayList<>();
            Matcher matcher = CONTENT.matcher(body);
            while (matcher.find()) {
                contents.add(matcher.group(1));
            }
            String last = contents.isEmpty() ? "" : contents.get(contents.size() - 1);
            // The reply echoes the last "content" string found anywhere in the body instead of
            // generated text, and the requested model is ignored.
            String answer = "{\"echo\":\"" + last + "\",\"messages\":" + contents.size() + "}";
            // The DashScope API streams only when the X-DashScope-SSE header is enable, and
            // incremental_output there only makes the streamed pieces incremental; this stub also
            // starts streaming on incremental_output alone, and its pieces are always incremental.
            boolean stream = body.matches("(?s).*\"stream\"\\s*:\\s*true.*")
                    || "enable".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-DashScope-SSE"))
                    || body.matches("(?s).*\"incremental_output\"\\s*:\\s*true.*");
            if (!stream) {
                send(exchange, 200, "application/json", dashScope ? dashScopeResult(answer, "stop") : completion(answer));
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                List<String> pieces = split(answer);
                for (int i = 0; i < pieces.size(); i++) {
                    boolean end = i == pieces.size() - 1;
                    String event = dashScope
                            ? "id:" + (i + 1) + "\nevent:result\n:HTTP_STATUS/200\ndata:" + dashScopeResult(pieces.get(i), end ? "stop" : "null") + "\n\n"
                            : "data: " + chunk(pieces.get(i), end) + "\n\n";
                    out.write(event.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                if (!dashScope) {
                    out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    /**
     * The answer in three pieces, cut outside escape sequences
     */
    private static List<String> split(String answer) {
        List<String> pieces = new ArrayList<>();
        int size = Math.max(1, answer.length() / 3);
        int start = 0;
        while (start < answer.length()) {
            int end = Math.min(answer.length(), start + size);
            while (end < answer.length() && answer.charAt(end - 1) == '\\') {
                end++;
            }
            pieces.add(answer.substring(start, end));
            start = end;
        }
        return pieces;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String completion(String answer) {
        // Token usage is fixed at 1, 1 and 2 here and in dashScopeResult, where the real vendors
        // count the tokens of the request and answer.
        return "{\"id\":\"chatcmpl-stub\",\"object\":\"chat.completion\",\"created\":" + System.currentTimeMillis() / 1000
                + ",\"model\":\"stub\",\"choices\":[{\"index\":0,\"message\":{\"role\":\"assistant\",\"content\":"
                + quote(answer) + ",\"refusal\":null},\"logprobs\":null,\"finish_reason\":\"stop\"}],"
                + "\"usage\":{\"prompt_tokens\":1,\"completion_tokens\":1,\"total_tokens\":2}}";
    }

    private static String chunk(String piece, boolean end) {
        return "{\"id\":\"chatcmpl-stub\",\"object\":\"chat.completion.chunk\",\"created\":" + System.currentTimeMillis() / 1000
                + ",\"model\":\"stub\",\"choices\":[{\"index\":0,\"delta\":{\"role\":\"assistant\",\"content\":"
                + quote(piece) + "},\"logprobs\":null,\"finish_reason\":" + (end ? "\"stop\"" : "null") + "}]}";
    }

    private static String dashScopeResult(String content, String finishReason) {
        return "{\"request_id\":\"stub\",\"output\":{\"choices\":[{\"finish_reason\":\"" + finishReason
                + "\",\"message\":{\"role\":\"assistant\",\"content\":" + quote(content) + "}}]},"
                + "\"usage\":{\"input_tokens\":1,\"output_tokens\":1,\"total_tokens\":2}}";
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
