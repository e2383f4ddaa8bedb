/*
 * One chat message of role and content; Lombok adds accessors, equality and both constructors.
 */
package com.jf.serialscreen.service.ai;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 对话消息，role 为 system、user 或 assistant
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Message {

    private String role;

    private String content;
}
