package com.jf.serialscreen.service.controller;

import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.ai.AIChat;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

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
}
