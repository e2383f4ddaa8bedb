/*
 * Lazily creates one process-wide display manager chosen by the host OS and hands the same
 * instance to every caller. Double-checked locking on the volatile field makes threads racing on
 * first use still build only one instance. On an unsupported OS nothing is stored, so every call
 * throws.
 */
package com.jf.serialscreen.rcp.os;

import com.jf.serialscreen.rcp.os.mac.MacDisplayManage;
import com.jf.serialscreen.rcp.os.win.WinDisplayManage;

import org.cef.OS;

/**
 * 显示管理工厂类
 *
 */
public class DisplayManageFactory {

    // 显示管理实例
    private static volatile DisplayManage displayManageInstance;
    // 私有构造函数
    private DisplayManageFactory() {}

    /**
     * 获取显示管理实例
     */
    public static DisplayManage getDisplayManage() {
        // 懒加载，实现单例模式
        if (displayManageInstance == null) {
            synchronized (DisplayManageFactory.class) {
                if (displayManageInstance == null) {
                    displayManageInstance = createDisplayManage();
                }
            }
        }
        return displayManageInstance;
    }

    /**
     * 创建显示管理实例
     */
    private static DisplayManage createDisplayManage() {
        if (OS.isWindows()) {
            return new WinDisplayManage();
        } else if (OS.isMacintosh()) {
            return new MacDisplayManage();
        } else if (OS.isLinux()) {
            // Linux gets the Mac implementation.
            return new MacDisplayManage();
        } else {
            // Nothing is cached on this path, so each later call tries again and throws again.
            throw new UnsupportedOperationException("Unknown operating system:" + System.getProperty("os.name").toLowerCase());
        }
    }
    
    /**
     * 获取当前显示管理实例
     */
    public static String getCurrentInstanceInfo() {
        // Reports the state without creating the instance; once the instance is built, returns its
        // simple class name.
        if (displayManageInstance == null) {
            return "未初始化";
        }
        return displayManageInstance.getClass().getSimpleName(); // 返回类名
    }
}
