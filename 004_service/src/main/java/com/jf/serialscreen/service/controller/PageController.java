/*
 * Exposes page and user-interface tree editing over POST, each endpoint passing its raw string
 * parameters to PageService. A call that returns normally is reported as the default success with
 * no data, and any exception from the service propagates to the framework instead of becoming a
 * failure status.
 */
package com.jf.serialscreen.service.controller;

import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.service.PageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "页面相关接口")
@RestController
@RequestMapping(value = "page", method = RequestMethod.POST)
public class PageController {
    @Autowired
    private PageService pageService;


    @ResponseBody
    @PostMapping("saveUserInterfaceInfo")
    @Operation(summary = "保存，编辑页面树结构")
    public OperateStatus saveUserInterfaceInfo(String uiInfo) throws Exception {
        pageService.saveUserInterfaceInfo(uiInfo);
        return OperateStatus.defaultSuccess();
    }

    @ResponseBody
    @PostMapping("delUI")
    @Operation(summary = "保存，编辑页面树结构")
    public OperateStatus deleteUIInfo(String uiId) throws Exception {
        pageService.deleteUserInterfaceInfo(uiId);
        return OperateStatus.defaultSuccess();
    }

    @ResponseBody
    @PostMapping("delPage")
    @Operation(summary = "删除页面")
    public OperateStatus deletePage(String uiId, String pageId) throws Exception {
        pageService.deletePage(uiId, pageId);
        return OperateStatus.defaultSuccess();
    }

    @ResponseBody
    @PostMapping("saveProperties")
    @Operation(summary = "保存页面属性值")
    public OperateStatus saveProperties(String params) {
        pageService.saveProperties(params);
        return OperateStatus.defaultSuccess();
    }
}
