/*
 * Module as shown to the page: every inherited module field plus the file's base name and full
 * path.
 */
package com.jf.serialscreen.service.info;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 页面看到的模块：模块内容加上名称和文件路径，密码已解密
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CustomModuleVo extends CustomModule {

    private String name;

    private String path;
}
