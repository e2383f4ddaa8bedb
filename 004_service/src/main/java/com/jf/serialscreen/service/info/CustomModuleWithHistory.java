/*
 * Extends the page view with the md5 the module carried before it was converted.
 */
package com.jf.serialscreen.service.info;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 转换后的模块及转换前的 md5
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CustomModuleWithHistory extends CustomModuleVo {

    private String oldMd5;
}
