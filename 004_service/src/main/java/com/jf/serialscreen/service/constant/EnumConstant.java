/*
 * Groups the enums for connection mode, page kind and screen orientation; the Schema titles only
 * label each constant in the generated API documentation.
 */
package com.jf.serialscreen.service.constant;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

@Schema(description = "枚举常量")
public class EnumConstant implements Serializable {
    public enum ProxyPatternType {
        @Schema(title = "本地连接")
        LOCAL,
        @Schema(title = "远程连接")
        REMOTE
    }

    public enum PageType {
        @Schema(title = "页面")
        Page,
        @Schema(title = "子页面")
        SubPage,
        @Schema(title = "弹窗")
        Window
    }

    public enum Orientation {
        @Schema(title = "竖屏")
        Portrait,
        @Schema(title = "横屏")
        Landscape
    }
}
