/*
 * Exposes the AI endpoints: a model list returned as an ordinary result and a chat answer streamed
 * as server-sent events. During a chat the streamed pieces are also collected into one text, which
 * is handed to AIProvider.updateSummary together with the question once the stream has ended.
 */
package com.jf.serialscreen.service.controller;

import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.ai.AIChat;
import com.jf.serialscreen.service.ai.AIProvider;
import com.jf.serialscreen.service.ai.QuestionMessage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Objects;

import org.springframework.http.MediaType;
import org.springframework.http.codec.ServerSentEvent;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@Tag(name = "AI相关接口")
@RestController
@RequestMapping(value = "ai", method = RequestMethod.POST)
public class AIController {
    @ResponseBody
    @PostMapping("models")
    @Operation(summary = "获取AI模型列表")
    public OperateStatus models() {
        return OperateStatus.success(AIChat.getModelList());
    }

    /**
     * 流式回答：每个片段一个事件，出错时一个 error 事件；结束后更新工程的摘要
     */
    @PostMapping(value = "chat", produces = MediaType.TEXT_EVENT_STREAM_VALUE)
    @Operation(summary = "AI对话")
    public Flux<ServerSentEvent<Object>> chat(@RequestBody QuestionMessage questionMessage) {
        StringBuilder answer = new StringBuilder();
        // defer postpones the call to AIChat.stream until subscription, so an exception it throws
        // becomes a stream error handled by onErrorResume rather than escaping the method.
        return Flux.defer(() -> AIChat.stream(questionMessage))
                .doOnNext(chunk -> answer.append(Objects.toString(chunk.getContent(), "")))
                .<ServerSentEvent<Object>>map(chunk -> ServerSentEvent.builder((Object) chunk).build())
                .concatWith(Mono.fromRunnable(() -> AIProvider.updateSummary(questionMessage, answer.toString())))
                .onErrorResume(e -> Mono.just(ServerSentEvent.builder((Object) e.getMessage()).event("error").build()));
    }
}
