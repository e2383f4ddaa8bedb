/*
 * Runs the AI chat endpoints against a local vendor stub, with keys set for two vendors before any
 * test. chat posts a question as JSON and splits the event-stream reply on blank lines, keeping
 * each event's data. answer joins the content fields of the JSON events into one string. The tests
 * check the model list, that rules and drawing state reach the vendor ahead of the user text, that
 * summaries are kept per session and cleared on logout, and that key and vendor errors come back
 * as error events.
 */
package com.jf.serialscreen.service.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.service.ServiceTestSupport;
import com.jf.serialscreen.service.ai.AIChat;
import com.jf.serialscreen.service.ai.AIProvider;
import com.jf.serialscreen.service.ai.Message;
import com.jf.serialscreen.service.listener.JFApplicationListener;
import com.jf.serialscreen.stubs.AiVendorStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AIControllerTest extends ServiceTestSupport {

    private static AiVendorStub vendor;

    @BeforeAll
    static void startVendor() throws Exception {
        // The stub records each request body it receives, which the tests read back to see what
        // the service sent.
        vendor = new AiVendorStub(18092);
        // Only two of the three vendors get a key here; the third is left without one so its key
        // error can be checked.
        AIProvider.setAPIKey("ChatGPT", "user-key");
        AIProvider.setAPIKey("Qwen", "user-key");
    }

    @AfterAll
    static void stopVendor() {
        vendor.close();
    }

    /**
     * @return the data of each event; an error event as "error:" + its data
     */
    private static List<String> chat(JSONObject question) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + JFApplicationListener.getPort() + "/sscreen/ai/chat"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(question.toJSONString())).build();
        String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        List<String> events = new java.util.ArrayList<>();
        for (String event : body.split("\n\n")) {
            // find runs once, so only the first data line of an event is kept, and events without
            // one are dropped.
            java.util.regex.Matcher data = java.util.regex.Pattern.compile("(?m)^data:(.*)$").matcher(event);
            if (data.find()) {
                // The prefix lets callers tell error events from answer chunks with a plain
                // startsWith.
                events.add(event.startsWith("event:error") ? "error:" + data.group(1) : data.group(1));
            }
        }
        return events;
    }

    private static String answer(List<String> events) {
        StringBuilder answer = new StringBuilder();
        // Only chunks starting with a brace count, so prefixed error events are skipped, and a
        // chunk without content adds nothing.
        events.stream().filter(e -> e.startsWith("{")).map(JSON::parseObject).forEach(e -> answer.append(e.getString("content") == null ? "" : e.getString("content")));
        return answer.toString();
    }

    private static JSONObject question(String type, String sid, String vendor, String text) {
        JSONObject question = new JSONObject();
        question.put("type", type);
        question.put("sid", sid);
        question.put("vendor", vendor);
        question.put("messages", JSON.parseArray("[{\"role\":\"user\"}]"));
        question.getJSONArray("messages").getJSONObject(0).put("content", text);
        // The state carries a 1024x600 size, which the test expects to find as a resolution line
        // in the second message sent to the vendor.
        question.put("state", JSON.parseObject("{\"logicNumber\":1,\"sysNo\":2,\"interlockNo\":0,\"matrixNo\":0,\"width\":1024,\"height\":600}"));
        return question;
    }

    @Test
    void modelsListTheConfiguredVendors() throws Exception {
        JSONObject models = post("ai/models").getJSONObject("data");
        // The data holds exactly the three vendor keys, each valued with its model names as a JSON
        // array.
        assertEquals(java.util.Set.of("ChatGPT", "DeepSeek", "Qwen"), models.keySet());
        assertEquals("[\"qwen-plus\"]", models.getString("Qwen"));
    }

    @Test
    void chatsStreamTheAnswerWithTheRulesFirstAndKeepASummary() throws Exception {
        String sid = login(createProject("chat", "CTL801S"));
        // Seeding an array as the summary checks that the UI chat still runs and leaves a summary
        // holding the new answer's echo.
        AIProvider.updateUISummary(sid, "[]"); // a summary the model gave as an array

        String ui = answer(chat(question("UI", sid, "ChatGPT", "make a page")));
        assertTrue(JSON.parseObject(ui).getString("echo").contains("make a page"), ui);
        // The request before last holds the UI chat's messages: the first is the system rules with
        // the UIBase section, and the second carries the state.
        JSONArray sent = JSON.parseObject(vendor.requests().get(vendor.requests().size() - 2)).getJSONArray("messages");
        assertEquals("system", sent.getJSONObject(0).getString("role"));
        assertTrue(sent.getJSONObject(0).getString("content").contains("## UIBase"));
        assertTrue(sent.getJSONObject(1).getString("content").contains("resolution 1024x600"));
        assertTrue(AIProvider.getUISummary(sid).contains("echo"), AIProvider.getUISummary(sid));

        String module = answer(chat(question("Module", sid, "Qwen", "count the inputs")));
        assertTrue(JSON.parseObject(module).getString("echo").contains("count the inputs"), module);
        assertTrue(AIProvider.getModuleSummary(sid).contains("echo"));

        String logic = answer(chat(question("CTL801S", sid, "ChatGPT", "switch the relay")));
        assertEquals("switch the relay", JSON.parseObject(logic).getString("echo"));
        // For a device-type question the last request is the chat itself, and its system text must
        // place the global rules before the device section and include the relay section.
        String rules = JSON.parseObject(vendor.requests().get(vendor.requests().size() - 1)).getJSONArray("messages").getJSONObject(0).getString("content");
        assertTrue(rules.indexOf("## GlobalRules") < rules.indexOf("## CTL801S") && rules.contains("## Relay"), rules);

        // Logout clears both summaries for the session, which then read back as an empty object.
        post("logout", "sid", sid);
        assertEquals("{}", AIProvider.getUISummary(sid));
        assertEquals("{}", AIProvider.getModuleSummary(sid));
    }

    @Test
    void completeJsonAnswersJson() {
        String json = AIChat.completeJson("Qwen", null, List.of(new Message("user", "two")));
        assertEquals(JSON.parseObject("{\"echo\":\"two\",\"messages\":1}"), JSON.parseObject(json));
    }

    @Test
    void missingKeysUnknownVendorsAndVendorErrorsEndInTheirMessages() throws Exception {
        // An unknown vendor is rejected by name, and the vendor without a key fails with that
        // vendor's API error prefix.
        assertEquals("error:Unsupported AI vendor: Foo", chat(question("CTL801S", null, "Foo", "x")).get(0));
        assertTrue(chat(question("CTL801S", null, "DeepSeek", "x")).get(0).startsWith("error:DeepSeek API error: "));
        // failWith makes the stub answer with that HTTP status, and the finally resets it with 0
        // so a failed assertion cannot leave later tests receiving errors.
        vendor.failWith(500);
        String failed;
        try {
            failed = chat(question("CTL801S", null, "ChatGPT", "x")).get(0);
        } finally {
            vendor.failWith(0);
        }
        assertTrue(failed.startsWith("error:OpenAI API error: ") && failed.contains("500"), failed);
    }
}
