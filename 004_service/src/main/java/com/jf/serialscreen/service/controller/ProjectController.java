/*
 * Exposes the project operations as POST endpoints under the project path, each bound from request
 * parameters rather than a JSON body. Nearly every handler passes its arguments straight to
 * ProjectService and returns the OperateStatus the service builds. The device list comes from
 * DeviceUtil and device switching from ProjectDeviceSwitcher. Only find, saveAs and switchDevice
 * catch exceptions themselves and turn them into failure statuses, so exceptions from the other
 * handlers propagate out of the controller.
 */
package com.jf.serialscreen.service.controller;

import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.component.ProjectDeviceSwitcher;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.service.ProjectService;
import com.jf.serialscreen.service.util.DeviceUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.validation.Valid;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "工程相关接口")
@RestController
@RequestMapping(value = "project", method = RequestMethod.POST)
public class ProjectController {

    @Autowired
    private ProjectService projectService;

    @Autowired
    private ProjectDeviceSwitcher projectDeviceSwitcher;

    @ResponseBody
    @PostMapping("create")
    @Operation(summary = "新建工程")
    public OperateStatus create(@NotNull @Valid ProjectInfo projectInfo) {
        return projectService.create(projectInfo);
    }

    @ResponseBody
    @PostMapping("edit")
    @Operation(summary = "修改工程")
    public OperateStatus edit(@NotNull @Valid ProjectInfo projectInfo) throws Exception {
        return projectService.edit(projectInfo);
    }

    @ResponseBody
    @PostMapping("find")
    @Operation(summary = "通过sid获取工程信息")
    public OperateStatus find() {
        // Any exception while reading the project data, whatever its kind, is reported with the
        // localized file-error text instead of its own message.
        try {
            return OperateStatus.success(projectService.getProjectData());
        } catch (Exception e) {
            return OperateStatus.failure(Language.getInstance().FileError);
        }
    }

    @ResponseBody
    @PostMapping("getDeviceInfos")
    @Operation(summary = "获取设备信息列表")
    public OperateStatus getDeviceInfo() {
        // The device list is read from DeviceUtil directly, without going through ProjectService.
        return OperateStatus.success(DeviceUtil.getDevices());
    }

    @ResponseBody
    @PostMapping("checkVersion")
    @Operation(summary = "检查工程是否存在升级转换")
    @Parameters(@Parameter(name = "path", description = "工程全路径"))
    public OperateStatus checkVersion(String path) {
        return projectService.checkVersion(path);
    }

    @ResponseBody
    @PostMapping("convert")
    @Operation(summary = "执行工程升级转换")
    @Parameters(@Parameter(name = "path", description = "工程全路径"))
    public OperateStatus convert(String path) {
        return projectService.convert(path);
    }

    @ResponseBody
    @PostMapping("checkStorage")
    @Operation(summary = "上传工程")
    public OperateStatus checkStorage() {
        return projectService.checkStorage();
    }

    @ResponseBody
    @PostMapping("upload")
    @Operation(summary = "上传工程")
    public OperateStatus upload(String pid, int slot, boolean clearStorage, @NotBlank String config) {
        return projectService.upload(pid, slot, clearStorage, config);
    }

    @ResponseBody
    @PostMapping("download")
    @Operation(summary = "下载工程")
    public OperateStatus download(String ip, int slot, String password, String path, boolean autoOpen) {
        return projectService.download(ip, slot, password, path, autoOpen);
    }

    @ResponseBody
    @PostMapping("saveAs")
    @Operation(summary = "另存为工程")
    @Parameters({
            @Parameter(name = "path", description = "另存为路径"),
            @Parameter(name = "name", description = "工程名称")
    })
    public OperateStatus saveAs(@NotBlank String path, @NotBlank String name) {
        // A CoreException's own message is returned to the caller, while any other exception
        // yields the generic failure status without its message.
        try {
            projectService.saveAs(path, name);
            return OperateStatus.defaultSuccess();
        } catch (CoreException e) {
            return OperateStatus.failure(e.getMessage());
        } catch (Exception e) {
            return OperateStatus.defaultFailure();
        }
    }

    @ResponseBody
    @PostMapping("copy/images")
    @Operation(summary = "跨工程拷贝图片", description = "跨工程拷贝图片，如图片重名则跳过不拷贝")
    @Parameters({
            @Parameter(name = "sourceSession", description = "工程原始会话"),
            @Parameter(name = "imageNames", description = "需要拷贝的图片名称列表")
    })
    public OperateStatus copyImages(@NotBlank String sourceSession, @NotBlank String imageNames) {
        // imageNames is a JSON array of strings, for example ["a.png","b.png"], parsed into a list
        // before the copy. A blank value is replaced by [] so the service receives an empty list
        // instead of a parse of blank text. The service's result becomes the success payload.
        return OperateStatus.success(
                projectService.copyImages(sourceSession, JSONObject.parseArray(
                        StringUtils.isBlank(imageNames) ? "[]" : imageNames,
                        String.class
                ))
        );
    }

    @ResponseBody
    @PostMapping("exportProjectPackage")
    @Operation(summary = "导出工程")
    public OperateStatus exportProjectPackage(String config, String directory) {
        return projectService.exportProjectPackage(config, directory);
    }

    @ResponseBody
    @PostMapping("switchDevice")
    @Operation(summary = "切换工程类型")
    public OperateStatus switchDevice(String deviceName) {
        // Every exception from the switch is collapsed into the generic failure status, so the
        // caller learns only that the switch failed.
        try {
        	return OperateStatus.success(projectDeviceSwitcher.switchDevice(deviceName));
        } catch (Exception e) {
        	return OperateStatus.defaultFailure();
        }
    }
}
