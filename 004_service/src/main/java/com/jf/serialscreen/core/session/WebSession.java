/*
 * One open project or module, identified by its sid; the id and directory are fixed, while the
 * file name may change on rename.
 */
package com.jf.serialscreen.core.session;

/**
 * 一个打开的工程或模块
 */
public class WebSession {

    private final String id;

    private final String projectPath;

    /**
     * Volatile so a rename made on one request thread is seen by the others.
     */
    private volatile String projectName;

    /**
     * @param id          会话 id（sid）
     * @param projectPath 工程文件所在目录
     * @param projectName 工程文件名（含扩展名）
     */
    public WebSession(String id, String projectPath, String projectName) {
        this.id = id;
        this.projectPath = projectPath;
        this.projectName = projectName;
    }

    public String getId() {
        return id;
    }

    public String getProjectPath() {
        return projectPath;
    }

    public String getProjectName() {
        return projectName;
    }

    /**
     * 工程文件改名后更新
     */
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
}
