/*
 * Tests the Java-to-page callback: replies are Base64-encoded JSON of an operate status, a
 * throwing task still answers with a failure, a task with no result sends nothing itself, and
 * nothing is sent once CallJavaUtil.KEEP_COMMUNICATION is false.
 */
package com.jf.serialscreen.rcp.browser.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.service.util.Base64Util;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Java2JSCallbackTest {

    private final List<String> replies = new ArrayList<>();

    /**
     * Restores the static flag that one test turns off, so later tests still communicate.
     */
    @AfterEach
    void keepCommunication() {
        CallJavaUtil.KEEP_COMMUNICATION = true;
    }

    private JSONObject reply(int i) {
        return JSON.parseObject(Base64Util.decode(replies.get(i)));
    }

    @Test
    void repliesAreBase64OperateStatusAndFailuresStillAnswer() {
        Java2JSCallback callback = Java2JSCallback.create("{\"method\":\"X\"}", replies::add);
        callback.call(() -> 42);
        callback.call(() -> {
            throw new IllegalStateException("boom");
        });
        // A void task: the only entry it leaves is the one it adds, so the total stays three.
        callback.call(() -> {
            replies.add("not a reply");
        });

        assertEquals(3, replies.size());
        assertTrue(reply(0).getBooleanValue("success"));
        assertEquals(42, reply(0).getIntValue("data"));
        assertEquals(false, reply(1).getBooleanValue("success"));
        assertEquals("not a reply", replies.get(2));
    }

    @Test
    void nothingReachesThePageOnceCommunicationStops() {
        Java2JSCallback callback = Java2JSCallback.create(value -> replies.add(value), null);
        CallJavaUtil.KEEP_COMMUNICATION = false;
        callback.callValue("late");
        assertTrue(replies.isEmpty());
    }
}
