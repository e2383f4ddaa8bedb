/*
 * Bridges calls from a page in an embedded Chromium browser to the desktop application. callJava
 * routes each method name sent by the page to a handler. Any name with no handler goes to the
 * optional CallJavaCallBack given at construction, and is logged as unconfigured if that declines.
 * Handlers answer through the Java2JSCallback, either by handing it a lambda to run (call) or,
 * when the work finishes later through its own completion callback, by passing a ready value
 * (callValue). Many handlers find their tab through the TitleItem stored as this widget's data and
 * act only while that tab is not disposed. Browser focus is forwarded as an SWT FocusIn event, and
 * the blocked state goes to the enclosing SimplePanel's title bar or else the main one.
 */
package com.jf.serialscreen.rcp.browser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.p2.util.InstallUtil;
import com.jf.serialscreen.p2.util.P2Util;
import com.jf.serialscreen.rcp.ant.JavaStringRuleValidator;
import com.jf.serialscreen.rcp.browser.bridge.Java2JSCallback;
import com.jf.serialscreen.rcp.constant.CallJavaCallBack;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.util.AiModelManager;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.rcp.util.ConfigINIUtil;
import com.jf.serialscreen.rcp.util.DataCacheUtil;
import com.jf.serialscreen.rcp.util.EclipseContextUtil;
import com.jf.serialscreen.rcp.util.LocalStorageConfig;
import com.jf.serialscreen.rcp.util.ProjectHTTPUtil;
import com.jf.serialscreen.rcp.util.ProjectManage;
import com.jf.serialscreen.rcp.util.UpgradeUtil;
import com.jf.serialscreen.rcp.view.pipette.PipetteUtil;
import com.jf.serialscreen.rcp.window.core.MainTitleBar;
import com.jf.serialscreen.rcp.window.core.SimplePanel;
import com.jf.serialscreen.rcp.window.core.SimpleTitleBar;
import com.jf.serialscreen.rcp.window.core.TitleItem;
import com.jf.serialscreen.rcp.window.vo.ProjectRecords;
import com.jf.serialscreen.service.compile.JavaScriptUtil;
import com.jf.serialscreen.service.constant.ResultCode;
import com.jf.serialscreen.service.info.CustomModule;
import com.jf.serialscreen.service.info.CustomModuleWithHistory;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.util.CustomModuleUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefFocusHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * 配置的浏览器
 */
class JFBrowserFactoryClosure extends JFBrowser {
    // 注入 programBlocked
    private final MainTitleBar windowTitleBar;
    /**
     * Project this browser serves; it can be null, as the ProgramBlocked log guards for, and it
     * travels as the data of forwarded focus events.
     */
    private final ProjectRecords projectRecords;
    /**
     * Optional receiver of focus events; when null, onFocus does nothing.
     */
    private final Listener listener;
    private final String url;
    /**
     * Fallback handler consulted by callJava for method names the switch does not handle; when
     * null those names are only logged.
     */
    private final CallJavaCallBack callBack;

    /**
     * The parent receives url, while the url field is set from text; within this class that field
     * is read only by the ProgramBlocked log line.
     */
    JFBrowserFactoryClosure(Composite parent, String url, MainTitleBar windowTitleBar, ProjectRecords projectRecords, Listener listener, String text, CallJavaCallBack callBack) {
        super(parent, url);
        this.windowTitleBar = windowTitleBar;
        this.projectRecords = projectRecords;
        this.listener = listener;
        this.url = text;
        this.callBack = callBack;
    }


    @Override
    public void onFocus(CefBrowser browser, CefFocusHandler.FocusSource source) {
        // Skips the dispatch when there is no listener or the widget is already gone, so no
        // runnable is queued for a dead widget.
        if (listener != null && !this.isDisposed()) {
            // The event is handed to the SWT display's queue via asyncExec rather than raised
            // directly from the browser's focus handler.
            this.getDisplay().asyncExec(() -> {
                // Checked again because the widget can be disposed between queuing and running the
                // runnable.
                if (!this.isDisposed()) {
                    Event event = new Event();
                    event.type = SWT.FocusIn;
                    // doit is set to false, and the project records ride along as event data so
                    // the listener can tell which project gained focus.
                    event.doit = false;
                    event.widget = this;
                    event.data = projectRecords;
                    listener.handleEvent(event);
                }
            });
        }
    }


    /**
     * 窗口：SimplePanel 用自己的标题栏，其余用主窗口的标题栏
     */
    private void setProgramBlocked(boolean programBlocked) {
        // Routes the flag by window type: a SimplePanel shell has its own SimpleTitleBar, found
        // through its adapter, and any other shell uses the main title bar passed in at
        // construction.
        Shell shell = getShell();
        if (shell instanceof SimplePanel) {
            ((SimplePanel) shell).getAdapter(SimpleTitleBar.class).setProgramBlocked(programBlocked);
        } else {
            this.windowTitleBar.setProgramBlocked(programBlocked);
        }
    }

    /**
     * rcp 本地处理
     */
    @Override
    public void callJava(String method, JSONArray arguments, Java2JSCallback callback) {
        // Serialized once before dispatch so both error logs at the end can show the raw
        // arguments, even when a handler throws.
        String args = arguments.toJSONString();
        try {
            // A null method makes the String switch throw NullPointerException, which the outer
            // catch logs. Every handled case returns, so only unmatched names reach the fallback
            // after the switch.
            switch (method) {
                case "ProgramBlocked": {
                    // Falls back to an empty name when no project records are attached, so the log
                    // line never dereferences null.
                    String name = projectRecords != null ? projectRecords.getName() : "";
                    JFBrowserFactory.log.info("Call java " + method + " arguments " + arguments + " name " + name + " url " + this.url);
                    // Only the first argument is read as the blocked flag; see setProgramBlocked
                    // for which title bar receives it.
                    callback.call(() -> setProgramBlocked(arguments.getBooleanValue(0)));
                    return;
                }
                case "SaveAiConfig": {
                    // Stores the configuration first and then initializes it. Any exception from
                    // either step becomes a generic failure status instead of propagating.
                    callback.call(() -> {
                        try {
                            JSONObject config = arguments.getJSONObject(0);
                            AiModelManager.storeAiData(config);
                            AiModelManager.initSingleConfig(config);
                            return OperateStatus.defaultSuccess();
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "SetLang": {
                    callback.call(() -> {
                        JSONObject object = arguments.getJSONObject(0);
                        String lang = object.getString("lang");
                        // The language is written to the configuration and then the workbench is
                        // restarted.
                        ConfigINIUtil.setNL(lang);
                        EclipseContextUtil.getAdapter(ProjectManage.class).workbenchRestart();
                    });
                    return;
                }
                case "ExitIDE": {
                    callback.call(() -> {
                        EclipseContextUtil.getAdapter(ProjectManage.class).workbenchClose();
                    });
                    return;
                }
                case "RestartIDE": {
                    callback.call(() -> {
                        EclipseContextUtil.getAdapter(ProjectManage.class).workbenchRestart();
                    });
                    return;
                }
                case "ExecuteInstall": {
                    // Finishes asynchronously: the install utility reports a status later, and
                    // callValue turns an OK status into success and anything else into an
                    // invalid-package failure.
                    InstallUtil.execute(arguments.getString(0), (status -> {
                        callback.callValue(status.isOK() ? OperateStatus.defaultSuccess() : OperateStatus.failure(RCPResources.InvalidPackage));
                    }));
                    return;
                }
                case "InstallRepository":
                    CallJavaUtil.installRepository(arguments, callback);
                    return;
                case "StartSearchIP": {
                    // Only the argument "local" starts a search; any other value returns without
                    // calling the callback. The search runs on its own thread and is handed an
                    // object built from this browser.
                    if ("local".equals(arguments.getString(0))) {
                        new Thread(() -> CallJavaUtil.findLocalNatCrossInfos(new JFBrowserFactoryClosure1x1(this))).start();
                    }
                    return;
                }
                case "OpenBrowser": {
                    callback.call(() -> {
                        String target = arguments.getString(0);
                        return isWebUrl(target) && Program.launch(target);
                    });
                    return;
                }
                case "GetDirectory": {
                    callback.call(CallJavaUtil::getDirectory);
                    return;
                }
                case "GetFilePath": {
                    callback.call(() -> {
                        // An empty argument array is replaced by an empty options object. A blank
                        // path returns null instead of a map.
                        String path = CallJavaUtil.getProjectFilePath(arguments.isEmpty() ? new JSONObject() : arguments.getJSONObject(0));
                        if (StringUtils.isNotBlank(path)) {
                            String type = "undefined";
                            // The type comes from the extension, matched case-sensitively:
                            // "/w/demo.ea" gives Project, "/w/lib.edr" gives CustomModule, and
                            // "/w/demo.EA" or any other name gives "undefined".
                            if (path.endsWith(".ea")) {
                                type = "Project";
                            } else if (path.endsWith(".edr")) {
                                type = "CustomModule";
                            }
                            return Map.of("path", path, "type", type);
                        }

                        return null;
                    });
                    return;
                }
                case "ImportFile": {
                    // Read before the lambda, so malformed arguments throw inside callJava, are
                    // logged by the outer catch, and the callback is never called. ExportFile,
                    // OpenModuleInfo, the expression checks and StudyIrCommand read arguments
                    // early in the same way.
                    JSONObject params = arguments.getJSONObject(0);
                    callback.call(() -> {
                        return CallJavaUtil.importContent(CallJavaUtil.getFilePath(params));
                    });
                    return;
                }
                case "ExportFile": {
                    JSONObject params = arguments.getJSONObject(0);
                    callback.call(() -> {
                        // Both the save path and the exported text come from the same params
                        // object, whose text is under the "content" key.
                        return CallJavaUtil.exportContent(CallJavaUtil.getSaveFilePath(params), params.getString("content"));
                    });
                    return;
                }
                case "ExecuteUpgrade": {
                    try {
                        // On success the Eclipse preferences are updated before true is reported.
                        // A synchronous exception from P2Util.execute reports false immediately.
                        P2Util.execute(arguments.getString(0), (s -> {
                            if (s.isOK()) {
                                // 更新成功
                                UpgradeUtil.updateEclipsePreferences();
                            }
                            callback.callValue(s.isOK());
                        }));
                    } catch (Exception e) {
                        callback.callValue(false);
                    }
                    return;
                }
                case "CheckIDEUpdate": {
                    // Runs the update check on a separate thread, so callJava returns at once and
                    // the callback is invoked from that thread.
                    new Thread(() -> {
                        callback.call(UpgradeUtil::checkIDEUpdate);
                    }).start();
                    return;
                }
                case "GetLocalStorage": {
                    // Both storage calls pass only the first argument, as a JSON array, and return
                    // the utility's result unchanged.
                    callback.call(() -> LocalStorageConfig.getLocalStorage(arguments.getJSONArray(0)));
                    return;
                }
                case "SetLocalStorage": {
                    callback.call(() -> LocalStorageConfig.setLocalStorage(arguments.getJSONArray(0)));
                    return;
                }
                case "GetRecentProjects": {
                    // 获取最近访问的工程项目
                    callback.call(() -> EclipseContextUtil.getAdapter(ProjectManage.class).getHistoryRecords());
                    return;
                }
                case "ChooseModuleFile": {
                    // 选择模组文件
                    callback.call(() -> {
                        try {
                            // Lets the user pick a file, as GetFilePath does. A blank path yields
                            // success with null data, meaning nothing was chosen.
                            String path = CallJavaUtil.getProjectFilePath(arguments.isEmpty() ? new JSONObject() : arguments.getJSONObject(0));
                            if (StringUtils.isNotBlank(path)) {
                                JSONObject result = new JSONObject();
                                String name = FilenameUtils.getBaseName(path);
                                // Checks for a duplicate MD5 in the "module" folder beside the
                                // project file. For example, project path "/w/p/demo.ea" gives
                                // "/w/p/module". A null projectRecords throws here, and the
                                // generic catch turns that into a default failure.
                                boolean repeat = CustomModuleUtil.hasDuplicateMD5(path, FilenameUtils.getFullPathNoEndSeparator(projectRecords.getPath()) + File.separator + "module");
                                result.put("name", name);
                                result.put("path", path);
                                result.put("repeat", repeat);
                                return OperateStatus.success(result);
                            }
                            return OperateStatus.success(null);
                        } catch (CoreException e) {
                            // CoreException messages go back to the page as is; all other
                            // exceptions become the generic failure.
                            return OperateStatus.failure(e.getMessage());
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "OpenModuleInfo": {
                    String path = arguments.getString(0);
                    callback.call(() -> {
                        try {
                            ProjectManage projectManage = EclipseContextUtil.getAdapter(ProjectManage.class);
                            // An already open module answers with opened true alone, without
                            // reading the file.
                            boolean opened = projectManage.checkOpen(path);
                            if (opened) {
                                return OperateStatus.success(Map.of("opened", opened));
                            }
                            File moduleFile = new File(path);
                            if (moduleFile.exists()) {
                                CustomModule customModule = CustomModuleUtil.find(path);
                                // The password is decrypted in place on the loaded module before
                                // being read. Map.of rejects null values, so a null password ends
                                // in the generic failure.
                                CustomModuleUtil.decryptPassword(customModule);
                                String password = customModule.getPassword();
                                return OperateStatus.success(Map.of("opened", opened, "password", password));
                            }
                            // 文件不存在，清理历史记录
                            projectManage.cleanProjectHistory(path);
                            return OperateStatus.failure(ResultCode.FILE_NOT_FOUND.getCode(), Language.getInstance().CustomModuleInvalid);
                        } catch (CoreException e) {
                            return OperateStatus.failure(e.getMessage());
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "SetStyleBrush": {
                    callback.call(() -> {
                        // The widget's data is cast to TitleItem, the tab hosting this browser.
                        // The disposed check stops a late call from touching a closed tab; the
                        // same guard recurs in the later tab handlers.
                        TitleItem titleItem = (TitleItem) (this.getData());
                        if (titleItem != null && !titleItem.isDisposed()) {
                            // The style value is keyed by the tab's sid, so it applies to this
                            // tab's project only.
                            EclipseContextUtil.getAdapter(ProjectManage.class).setStyleBrush(titleItem.getSid(), arguments.getString(0));
                        }
                    });
                    return;
                }
                case "InToDebugMode": {
                    // 进入调试模组
                    callback.call(() -> {
                        // Passes this browser, its project records and the raw argument array on
                        // unchanged.
                        EclipseContextUtil.getAdapter(ProjectManage.class).inToDebugMode(this, projectRecords, arguments);
                    });
                    return;
                }
                case "FocusDebugWindow": {
                    // 聚焦调试窗口
                    callback.call(() -> EclipseContextUtil.getAdapter(ProjectManage.class).focusDebugWindow(this));
                    return;
                }
                case "CopyCustomModule": {
                    // 复制一个模组
                    callback.call(() -> {
                        try {
                            String path = arguments.getString(0);
                            String name = arguments.getString(1);
                            String params = arguments.getString(2);
                            // The third argument arrives as a JSON string and is parsed into an
                            // object before the copy.
                            JSONObject result = EclipseContextUtil.getAdapter(ProjectManage.class).copyCustomModule(path, name, JSONObject.parseObject(params));
                            return OperateStatus.success(result);
                        } catch (CoreException e) {
                            return OperateStatus.failure(e.getMessage());
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "SetDirty": {
                    // 设置脏
                    callback.call(() -> {
                        TitleItem titleItem = (TitleItem) (this.getData());
                        if (titleItem != null && !titleItem.isDisposed()) {
                            titleItem.setDirty(arguments.getBooleanValue(0));
                        }
                    });
                    return;
                }
                case "SetCopyCache": {
                    // 设置复制缓存
                    callback.call(() -> {
                        TitleItem titleItem = (TitleItem) (this.getData());
                        if (titleItem != null && !titleItem.isDisposed()) {
                            // Cache entries are written with the tab's sid plus the first two
                            // arguments, while GetCopyCache below looks data up by its first
                            // argument alone.
                            DataCacheUtil.putCopyData(titleItem.getSid(), arguments.getString(0), arguments.getString(1));
                        }
                    });
                    return;
                }
                case "GetCopyCache": {
                    // 获取缓存
                    callback.call(() -> OperateStatus.success(DataCacheUtil.getCopyData(arguments.getString(0))));
                    return;
                }
                case "SelectImage": {
                    // 选择图片
                    callback.call(() -> CallJavaUtil.selectImage(arguments.getJSONObject(0)));
                    return;
                }
                case "Reload": {
                    callback.call(() -> {
                        // Unblocks the title bar before reloading, so a page replaced mid-block
                        // does not leave it blocked.
                        setProgramBlocked(false);
                        this.reload();
                    });
                    return;
                }
                case "FocusTab": {
                    callback.call(() -> {
                        try {
                            TitleItem titleItem = (TitleItem) (this.getData());
                            if (titleItem != null && !titleItem.isDisposed()) {
                                // Selects this tab in the main title bar. A missing or disposed
                                // tab, or any exception, yields the default failure.
                                this.windowTitleBar.selection(titleItem);
                                return OperateStatus.defaultSuccess();
                            }

                            return OperateStatus.defaultFailure();
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "Close": {
                    // 关闭
                    callback.call(() -> {
                        TitleItem titleItem = (TitleItem) (this.getData());
                        if (titleItem != null && !titleItem.isDisposed()) {
                            // Closing goes through ProjectManage with the tab itself rather than
                            // disposing widgets here.
                            EclipseContextUtil.getAdapter(ProjectManage.class).close(titleItem);
                        }
                    });
                    return;
                }
                case "SaveEnd": {
                    // 保存结束回调
                    callback.call(() -> {
                        TitleItem titleItem = (TitleItem) (this.getData());
                        if (titleItem != null && !titleItem.isDisposed()) {
                            // Hands the tab and the first argument, a JSON object, to
                            // ProjectManage's save callback.
                            EclipseContextUtil.getAdapter(ProjectManage.class).saveCallback(titleItem, arguments.getJSONObject(0));
                        }
                    });
                    return;
                }
                case "GetColor": {
                    // 获取颜色
                    try {
                        // Result arrives later through the pick callback as lowercase two-digit
                        // hex. For example, red 255, green 8, blue 0 gives "#ff0800". A
                        // synchronous exception instead sends an OperateStatus failure, not a
                        // string.
                        PipetteUtil.pick((rgb) -> {
                            // 返回成功
                            callback.callValue(String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue));
                        });
                    } catch (Exception e) {
                        callback.callValue(OperateStatus.defaultFailure());
                    }
                    return;
                }
                case "CheckModuleConvert": {
                    // 检查模组转换
                    callback.call(() -> {
                        try {
                            String nowModules = arguments.getString(0);
                            String customModuleWorks = arguments.getString(1);
                            // A blank string on either input becomes an empty array, so absent
                            // lists are not parsed.
                            JSONArray moduleArr = StringUtils.isBlank(nowModules) ? new JSONArray() : JSONObject.parseArray(nowModules);
                            JSONArray customModuleWorkArr = StringUtils.isBlank(customModuleWorks) ? new JSONArray() : JSONObject.parseArray(customModuleWorks);
                            List<CustomModuleWithHistory> result = EclipseContextUtil.getAdapter(ProjectManage.class).checkModuleConvert(moduleArr, customModuleWorkArr);
                            return OperateStatus.success(result);
                        } catch (CoreException e) {
                            return OperateStatus.failure(e.getMessage());
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "ExportProjectPackage": {
                    callback.call(() -> {
                        try {
                            TitleItem titleItem = (TitleItem) (this.getData());
                            if (titleItem != null && !titleItem.isDisposed()) {
                                String filePath = arguments.getString(0);
                                // Exports by the sid of the tab's own project records, not the
                                // projectRecords field, writing to the path in the first argument.
                                return EclipseContextUtil.getAdapter(ProjectManage.class).export(titleItem.getProjectRecords().getSid(), filePath);
                            }
                            return OperateStatus.defaultFailure();
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "SaveJfFlow": {
                    // 保存JfFlow
                    callback.call(() -> {
                        try {
                            String sourceSid = arguments.getString(0);
                            String data = arguments.getString(1);
                            // Any exception from saving becomes the default failure; no other
                            // failure detail reaches the page.
                            EclipseContextUtil.getAdapter(ProjectManage.class).saveJfFlow(sourceSid, data);
                            return OperateStatus.defaultSuccess();
                        } catch (Exception e) {
                            return OperateStatus.defaultFailure();
                        }
                    });
                    return;
                }
                case "UnescapeJavaScriptFunction": {
                    callback.call(() -> {
                        try {
                            // Only an exception from the check marks the function as invalid, and
                            // every exception is reported as the same syntax error.
                            JavaScriptUtil.checkFunction(arguments.getString(0));
                            return OperateStatus.defaultSuccess();
                        } catch (Exception e) {
                            return OperateStatus.failure(RCPResources.SyntaxError);
                        }
                    });
                    return;
                }
                case "CheckBoolExpression": {
                    // Argument layout: index 0 is the start type, index 1 a list of strings and
                    // index 2 a list of integer start types. All are converted before the lambda
                    // runs.
                    List<String> input = arguments.getJSONArray(1).toJavaList(String.class);
                    List<Integer> inputStartType = arguments.getJSONArray(2).toJavaList(Integer.class);
                    int startType = arguments.getIntValue(0);
                    callback.call(() -> {
                        try {
                            boolean result = JavaScriptUtil.checkBoolExpression(startType, input, inputStartType);
                            // A false result and an exception both produce the same syntax-error
                            // failure.
                            return result ? OperateStatus.defaultSuccess() : OperateStatus.failure(RCPResources.SyntaxError);
                        } catch (Exception e) {
                            return OperateStatus.failure(RCPResources.SyntaxError);
                        }
                    });
                    return;
                }
                case "CheckOperateExpression": {
                    List<String> input = arguments.getJSONArray(1).toJavaList(String.class);
                    List<Integer> inputStartType = arguments.getJSONArray(2).toJavaList(Integer.class);
                    int startType = arguments.getIntValue(0);
                    callback.call(() -> {
                        try {
                            // Unlike CheckBoolExpression, success here means only that the check
                            // did not throw.
                            JavaScriptUtil.checkOperateExpression(startType, input, inputStartType);
                            return OperateStatus.defaultSuccess();
                        } catch (Exception e) {
                            return OperateStatus.failure(RCPResources.SyntaxError);
                        }
                    });
                    return;
                }
                case "UnescapeJava": {
                    // The validator's result is returned to the page as is.
                    callback.call(() -> JavaStringRuleValidator.validate(arguments.getString(0)));
                    return;
                }
                case "StudyIrCommand": {
                    JSONObject params = arguments.getJSONObject(0);
                    // Parameter keys map as "ip" to deviceId and "index" to remoteDeviceId, while
                    // "id" is echoed back.
                    String id = params.getString("id");
                    String deviceId = params.getString("ip");
                    String remoteDeviceId = params.getString("index");
                    // Runs on its own thread so callJava does not wait for the request to finish.
                    new Thread(() -> {
                        callback.call(() -> {
                            OperateStatus result = ProjectHTTPUtil.studyIrCommand(deviceId, remoteDeviceId);
                            JSONObject data = new JSONObject();
                            data.put("id", id);
                            data.put("command", result.getData());
                            // The command payload is rewrapped as {id, command}, so each reply
                            // carries the id of the request that started it, with status fields
                            // kept from the original result.
                            result.setData(data);
                            return result;
                        });
                    }).start();
                    return;
                }
            }
            // Unmatched names go to the fallback handler. Its true return means it handled the
            // call; false, or a missing handler, falls through to the error log.
            if (callBack != null && callBack.callback(this, method, arguments, callback)) {
                return;
            }
            JFBrowserFactory.log.error("Unconfigured functions " + method + "-" + args);
        } catch (Exception e) {
            // Catches only exceptions thrown synchronously during dispatch. Failures inside
            // lambdas run later by the callback are not caught here.
            JFBrowserFactory.log.error("JSCallback error " + method + "-" + args, e);
        }
    }

    private static boolean isWebUrl(String value) {
        // Blank or null input is rejected before trimming, so it cannot throw.
        if (StringUtils.isBlank(value)) {
            return false;
        }
        String lower = value.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

}
