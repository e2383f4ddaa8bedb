/*
 * Offers a single POST endpoint, proxy/findLocal, that wraps whatever ProjectFacade.findLocal
 * returns in a success status; the controller holds no state and has no error handling of its own.
 */
package com.jf.serialscreen.service.controller;

import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.facade.ProjectFacade;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "代理服务相关接口", description = "@author:alexdoe")
@RestController
@RequestMapping(value = "proxy", method = RequestMethod.POST)
public class ProxyController {

    @ResponseBody
    @PostMapping("findLocal")
    @Operation(summary = "搜索本地IP")
    public OperateStatus findLocal() {
        // Exceptions from the facade are not caught here.
        return OperateStatus.success(ProjectFacade.findLocal());
    }

}
