/*
 * Exposes saving of keypad panel data over POST at keypad/saveKeypad.
 */
package com.jf.serialscreen.service.controller;

import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.service.service.PanelService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@Tag(name = "面板数据相关接口", description = "@author:example")
@RestController
@RequestMapping(value = "keypad", method = RequestMethod.POST)
public class PanelController {

    @Autowired
    private PanelService panelService;

    @ResponseBody
    @PostMapping("saveKeypad")
    @Operation(summary = "保存，编辑面板数据")
    public OperateStatus savePanel(String keypadData) throws Exception {
        panelService.savePanel(keypadData);
        return OperateStatus.defaultSuccess();
    }
}
