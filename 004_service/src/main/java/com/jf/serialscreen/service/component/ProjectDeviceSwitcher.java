/*
 * Switches the current session's project to another device: looks the device up by name, rewrites
 * deviceName and deviceCode in the project file and returns the saved info.
 */
package com.jf.serialscreen.service.component;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.lang.Language;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.util.DeviceUtil;
import com.jf.serialscreen.service.util.FileUtil;

import org.springframework.stereotype.Component;

/**
 * 把当前工程切换为另一种设备
 */
@Component
public class ProjectDeviceSwitcher {

    /**
     * @return 切换后的工程信息
     */
    public Object switchDevice(String deviceName) throws Exception {
        JSONObject device = DeviceUtil.getDeviceByName(deviceName);
        if (device == null) {
            // Unknown names fail with status 1 and the localized OperationFailure text.
            throw new CoreException(Language.getInstance().OperationFailure);
        }
        // Needs a session bound to this thread, as SessionFilter does for requests with a known
        // sid.
        WebSession session = SessionUtil.getSession();
        String projectFile = FileUtil.toFullPath(session, session.getProjectName());
        ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, projectFile);
        projectInfo.setDeviceName(deviceName);
        projectInfo.setDeviceCode(device.getString("deviceCode"));
        // Rewrites the whole project file as JSON.
        FileUtil.saveFile(projectFile, JSON.toJSONString(projectInfo));
        return projectInfo;
    }
}
