/*
 * Lombok bean for a question; messages and state start empty, so a request that omits them leaves
 * them empty, not null.
 */
package com.jf.serialscreen.service.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 提问：type 为 UI、Module 或设备型号（逻辑），state 为页面的当前状态
 */
@Data
public class QuestionMessage {

    private String type;

    private String sid;

    private String vendor;

    private String model;

    private List<Message> messages = new ArrayList<>();

    private Map<String, Object> state = new HashMap<>();
}
