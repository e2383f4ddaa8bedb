/*
 * Exposes the custom module (template) operations over POST, passing each request to
 * CustomModuleService or CustomModuleUtil. The endpoints differ in how failures reach the client:
 * find and convert turn a CoreException into a failure whose data is the error code, saveAs and
 * importCreate return only its message, any other exception in those four becomes the default
 * failure, and create, save, checkVersion, refresh and delete let exceptions propagate to the
 * framework.
 */
package com.jf.serialscreen.service.controller;

import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.constant.FilePath;
import com.jf.serialscreen.service.service.CustomModuleService;
import com.jf.serialscreen.service.util.CustomModuleUtil;
import com.jf.serialscreen.service.util.FileUtil;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.Parameters;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "模块相关接口", description = "@author:example")
@RestController
@RequestMapping(value = "customModule", method = RequestMethod.POST)
public class CustomModuleController {
    @Autowired
    private CustomModuleService customModuleService;

    @ResponseBody
    @PostMapping("create")
    @Operation(summary = "创建模版数据")
    public OperateStatus create(String moduleData) throws Exception {
        return customModuleService.create(moduleData);
    }

    @ResponseBody
    @PostMapping("find")
    @Operation(summary = "获取模版数据")
    public OperateStatus find() throws Exception {
        // The error code from a CoreException is put in the data field, so the client receives the
        // code alongside the message.
        try {
            return OperateStatus.success(customModuleService.find());
        } catch (CoreException e) {
            OperateStatus failure = OperateStatus.failure(e.getMessage());
            failure.setData(e.getErrorCode());
            return failure;
        } catch (Exception e) {
            return OperateStatus.defaultFailure();
        }
    }

    @ResponseBody
    @PostMapping("save")
    @Operation(summary = "保存模版数据")
    public OperateStatus save(String moduleData) throws Exception {
        return OperateStatus.success(customModuleService.save(moduleData));
    }

    @ResponseBody
    @PostMapping("checkVersion")
    @Operation(summary = "检查模版是否存在升级转换")
    @Parameters({
            @Parameter(name = "path", description = "模版全路径"),
    })
    public OperateStatus checkVersion(String path) {
        return customModuleService.checkVersion(path);
    }

    @ResponseBody
    @PostMapping("convert")
    @Operation(summary = "执行模版升级转换")
    @Parameters({
            @Parameter(name = "path", description = "模版全路径"),
    })
    public OperateStatus convert(String path) {
        // Success carries true as data, and any conversion that returns without throwing counts as
        // success.
        try {
            CustomModuleUtil.convert(path);
            return OperateStatus.success(true);
        } catch (CoreException e) {
            OperateStatus failure = OperateStatus.failure(e.getMessage());
            failure.setData(e.getErrorCode());
            return failure;
        } catch (Exception e) {
            return OperateStatus.defaultFailure();
        }
    }

    @ResponseBody
    @PostMapping("refresh")
    @Operation(summary = "获取工程所有模版数据")
    public OperateStatus refresh() {
        return OperateStatus.success(customModuleService.findAll());
    }

    @ResponseBody
    @PostMapping("delete")
    @Operation(summary = "删除模版数据")
    public OperateStatus delete(String path) throws Exception {
        // only a module file (.edr) is deleted
        if (!path.endsWith(FilePath.EDR) || !new File(path).isFile()) {
            // Both checks must pass: a directory whose name ends in .edr, or a path that does not
            // exist, gets the default failure and nothing is deleted.
            return OperateStatus.defaultFailure();
        }
        // Reached only for an existing regular file ending in .edr; an error from the delete
        // propagates instead of becoming a failure status.
        FileUtil.forceDelete(new File(path));
        return OperateStatus.defaultSuccess();
    }


    @ResponseBody
    @PostMapping("saveAs")
    @Operation(summary = "另存为工程")
    @Parameters({
            @Parameter(name = "path", description = "另存为路径"),
            @Parameter(name = "name", description = "模块名称")
    })
    public OperateStatus saveAs(@NotBlank String path, @NotBlank String name) {
        try {
            customModuleService.saveAs(path, name);
            return OperateStatus.defaultSuccess();
        } catch (CoreException e) {
            return OperateStatus.failure(e.getMessage());
        } catch (Exception e) {
            return OperateStatus.defaultFailure();
        }
    }

    @ResponseBody
    @PostMapping("importCreate")
    @Operation(summary = "导入模版数据")
    public OperateStatus importCreate(String name, String path) {
        try {
            customModuleService.importCreate(name, path);
            return OperateStatus.defaultSuccess();
        } catch (CoreException e) {
            return OperateStatus.failure(e.getMessage());
        } catch (Exception e) {
            return OperateStatus.defaultFailure();
        }
    }
}
