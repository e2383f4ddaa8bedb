package com.jf.serialscreen.service.constant;

/**
 * 设备（盒子）的 HTTP 端口
 */
public class BOX {

    /**
     * 调试接口端口：存储查询、红外学习
     */
    public static final int DEBUG_PORT = 8090;

    /**
     * 文件接口端口：工程上传、源文件下载
     */
    public static final int FILE_PORT = 8091;
}
