/*
 * Callback interface through which the service reaches the desktop window; ProjectFacade forwards
 * each of its static calls to the implementation installed with setFunction.
 */
package com.jf.serialscreen.facade;

/**
 * 服务调用桌面窗口的功能，由 RCP 实现并通过 ProjectFacade.setFunction 安装
 */
public interface IProjectFunction {

    void edit(String sessionId, String projectPath, String oldProjectName, Object projectInfo);

    void preLoginVerify(String projectPath);

    void openProject(String sessionId, String projectPath);

    void closeProject(String sessionId);

    void cleanProjectHistory(String projectPath);

    Object findLocal();

    boolean isProjectFull();

    void customModuleChange(String projectPath, String md5, String oldMd5);
}
