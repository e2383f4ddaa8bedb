/*
 * Static bridge from service code to the desktop window: setFunction installs one IProjectFunction
 * shared by all threads, and each method forwards to it. With none installed, void methods just
 * return, findLocal returns null and isProjectFull returns false.
 */
package com.jf.serialscreen.facade;

/**
 * 服务到桌面窗口的桥；未安装实现（无窗口运行）时各方法不做任何事
 */
public class ProjectFacade {

    /**
     * Volatile so an implementation installed on one thread is seen by request threads.
     */
    private static volatile IProjectFunction function;

    /**
     * Passing null uninstalls it and restores the do-nothing behaviour.
     */
    public static void setFunction(IProjectFunction projectFunction) {
        function = projectFunction;
    }

    public static void edit(String sessionId, String projectPath, String oldProjectName, Object projectInfo) {
        if (function != null) {
            function.edit(sessionId, projectPath, oldProjectName, projectInfo);
        }
    }

    public static void preLoginVerify(String projectPath) {
        if (function != null) {
            function.preLoginVerify(projectPath);
        }
    }

    public static void openProject(String sessionId, String projectPath) {
        if (function != null) {
            function.openProject(sessionId, projectPath);
        }
    }

    public static void closeProject(String sessionId) {
        if (function != null) {
            function.closeProject(sessionId);
        }
    }

    public static void cleanProjectHistory(String projectPath) {
        if (function != null) {
            function.cleanProjectHistory(projectPath);
        }
    }

    public static Object findLocal() {
        return function == null ? null : function.findLocal();
    }

    public static boolean isProjectFull() {
        return function != null && function.isProjectFull();
    }

    public static void customModuleChange(String projectPath, String md5, String oldMd5) {
        if (function != null) {
            function.customModuleChange(projectPath, md5, oldMd5);
        }
    }
}
