/*
 * Exposes the ai.open setting, default true, through a static check; init publishes the bean
 * Spring makes, so isOpen is false until then.
 */
package com.jf.serialscreen.service.info;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * AI 功能开关
 */
@Component
public class AIInfo {

    private static AIInfo aiInfo;

    @Value("${ai.open:true}")
    private boolean open;

    @PostConstruct
    public void init() {
        aiInfo = this;
    }

    public static boolean isOpen() {
        return aiInfo != null && aiInfo.open;
    }
}
