/*
 * Builds the embedded browser instances whose page-to-Java bridge is served by an anonymous
 * JFBrowser subclass. The page calls callJava with a method name and a JSON argument array, and a
 * single switch routes each name to project, module, install, storage or window handlers. Most
 * handlers reply through java2jsCallback.call or callValue, and a few start their work on a new
 * thread first. The tab a browser belongs to is read from getData as a TitleItem, and tab-bound
 * handlers do nothing once it is null or disposed. Names the switch does not handle go to the
 * optional CallJavaCallBack and are logged if it declines them.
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
import com.jf.serialscreen.rcp.util.AIModelManager;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.rcp.util.ConfigINIUtil;
import com.jf.serialscreen.rcp.util.DataCacheUtil;
import com.jf.serialscreen.rcp.util.EclipseContextUtil;
import com.jf.serialscreen.rcp.util.LocalStorageConfig;
import com.jf.serialscreen.rcp.util.ProjectHTTPUtil;
import com.jf.serialscreen.rcp.util.ProjectManage;
import com.jf.serialscreen.rcp.util.ReleaseNoteUtil;
import com.jf.serialscreen.rcp.util.UpgradeUtil;
import com.jf.serialscreen.rcp.view.pipette.PipetteUtil;
import com.jf.serialscreen.rcp.vo.NatCrossInfo;
import com.jf.serialscreen.rcp.window.core.MainPanel;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefFocusHandler;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class JFBrowserFactory {

	/**
	 * Shared logger for the ProgramBlocked trace, unconfigured method names and dispatch errors.
	 */
	static final Log log = LogFactory.getLog(JFBrowserFactory.class);

	private static boolean isWebUrl(String link) {
		if (StringUtils.isBlank(link)) {
			return false;
		}
		String value = link.trim();
		return StringUtils.startsWithIgnoreCase(value, "http://") || StringUtils.startsWithIgnoreCase(value, "https://");
	}

	/**
	 * With no project records, listener or fallback callback, focus changes are not forwarded and
	 * every method name outside the switch is only logged.
	 */
	public static JFBrowser create(MainTitleBar windowTitleBar, MainPanel parent, String url) {
		return create(windowTitleBar, parent, url, null, null, null);
	}

	/**
	 * The anonymous subclass captures all six parameters, so each handler below works against the
	 * title bar, project records, listener and fallback given here.
	 */
	public static JFBrowser create(MainTitleBar windowTitleBar, MainPanel parent, String url, ProjectRecords projectRecords, Listener listener, CallJavaCallBack callBack) {
		return new JFBrowser(parent, url) {
			@Override
			public void onFocus(CefBrowser browser, CefFocusHandler.FocusSource source) {
				// Focus is dropped when nobody listens or the widget is already disposed.
				if (listener == null || isDisposed()) {
					return;
				}
				// The listener runs later on the SWT UI thread, and disposal is checked again
				// because the browser may be disposed between scheduling and running.
				getDisplay().asyncExec(() -> {
					if (!isDisposed()) {
						// A synthetic FocusIn event carries this browser as widget and the project
						// records as data, with doit set to false.
						Event event = new Event();
						event.type = SWT.FocusIn;
						event.doit = false;
						event.widget = this;
						event.data = projectRecords;
						listener.handleEvent(event);
						return;
					}
				});
			}

			// Applies the flag to the title bar of the containing shell when that shell is a
			// SimplePanel, and otherwise to the main window's title bar.
			private void setProgramBlocked(boolean programBlocked) {
				Shell shell = getShell();
				if (shell instanceof SimplePanel) {
					((SimplePanel) shell).getAdapter(SimpleTitleBar.class).setProgramBlocked(programBlocked);
				} else {
					windowTitleBar.setProgramBlocked(programBlocked);
				}
			}

			@Override
			public void callJava(String method, JSONArray arguments, Java2JSCallback java2jsCallback) {
				// The arguments are serialised once up front so the error logs below can show them
				// even if a handler fails part way.
				String args = arguments.toJSONString();
				// Any exception thrown while dispatching is caught by the outer handler and logged
				// with the method name and arguments.
				try {
					switch (method) {
						case "StudyIrCommand": {
							// Parameters are read on the calling thread. The HTTP learning call
							// then runs on a new thread, and its result data is replaced by {id,
							// command}: a raw command "X" for id "7" is returned as
							// {"id":"7","command":"X"}.
							JSONObject params = arguments.getJSONObject(0);
							String id = params.getString("id");
							String ip = params.getString("ip");
							String index = params.getString("index");
							new Thread(() -> java2jsCallback.call(() -> {
								OperateStatus result = ProjectHTTPUtil.studyIrCommand(ip, index);
								JSONObject data = new JSONObject();
								data.put("id", id);
								data.put("command", result.getData());
								result.setData(data);
								return result;
							})).start();
							break;
						}
						case "CheckModuleConvert": {
							java2jsCallback.call(() -> {
								try {
									String moduleStr = arguments.getString(0);
									String moduleWorkStr = arguments.getString(1);
									// Blank strings become empty arrays instead of being parsed,
									// so a missing list is treated as having no entries.
									JSONArray modules = StringUtils.isBlank(moduleStr) ? new JSONArray() : JSONObject.parseArray(moduleStr);
									JSONArray moduleWorks = StringUtils.isBlank(moduleWorkStr) ? new JSONArray() : JSONObject.parseArray(moduleWorkStr);
									List<CustomModuleWithHistory> result = EclipseContextUtil.getAdapter(ProjectManage.class).checkModuleConvert(modules, moduleWorks);
									return OperateStatus.success(result);
								} catch (CoreException e) {
									return OperateStatus.failure(e.getMessage());
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						}
						case "HasAiKey": {
							java2jsCallback.call(() -> {
								try {
									return OperateStatus.success(AIModelManager.hasAIKey());
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						}
						case "SaveAiConfig": {
							java2jsCallback.call(() -> {
								try {
									// With an empty argument list nothing is stored, but success
									// is still reported.
									if (!arguments.isEmpty()) {
										JSONObject aiConfig = arguments.getJSONObject(0);
										AIModelManager.storeAIData(aiConfig);
									}
									return OperateStatus.defaultSuccess();
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						}
						case "ChooseModuleFile": {
							java2jsCallback.call(() -> {
								try {
									// For a chosen path such as /a/b/x.edr with the project at
									// /a/b/p.ea, the MD5 check runs against /a/b/module. If no
									// path is chosen, success is returned with null data.
									String path = CallJavaUtil.getProjectFilePath(arguments.isEmpty() ? new JSONObject() : arguments.getJSONObject(0));
									if (StringUtils.isNotBlank(path)) {
										JSONObject result = new JSONObject();
										String moduleName = FilenameUtils.getBaseName(path);
										boolean repeat = CustomModuleUtil.hasDuplicateMD5(path, FilenameUtils.getFullPathNoEndSeparator(projectRecords.getPath()) + File.separator + "module");
										result.put("name", moduleName);
										result.put("path", path);
										result.put("repeat", repeat);
										return OperateStatus.success(result);
									}
									return OperateStatus.success(null);
								} catch (CoreException e) {
									return OperateStatus.failure(e.getMessage());
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						}
						case "FocusTab":
							java2jsCallback.call(() -> {
								try {
									// The tab is selected only while it still exists, and a
									// missing or disposed tab reports failure.
									TitleItem titleItem = (TitleItem) getData();
									if (titleItem != null && !titleItem.isDisposed()) {
										windowTitleBar.selection(titleItem);
										return OperateStatus.defaultSuccess();
									} else {
										return OperateStatus.defaultFailure();
									}
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						case "UnescapeJavaScriptFunction":
							java2jsCallback.call(() -> {
								try {
									// Any exception from the function check, whatever its cause,
									// is reported as a syntax error.
									JavaScriptUtil.checkFunction(arguments.getString(0));
									return OperateStatus.defaultSuccess();
								} catch (Exception e) {
									return OperateStatus.failure(RCPResources.SyntaxError);
								}
							});
							break;
						case "UnescapeJava":
							java2jsCallback.call(() -> JavaStringRuleValidator.validate(arguments.getString(0)));
							break;
						case "CheckBoolExpression": {
							// The argument layout is index 0 for the calculation type, 1 for the
							// constant strings and 2 for the matcher integers. These are read
							// before the reply, so bad arguments go to the outer catch. A false
							// result and an exception both report a syntax error.
							List<String> constants = arguments.getJSONArray(1).toJavaList(String.class);
							List<Integer> matchers = arguments.getJSONArray(2).toJavaList(Integer.class);
							int calculateType = arguments.getIntValue(0);
							java2jsCallback.call(() -> {
								try {
									boolean checkBoolExpression = JavaScriptUtil.checkBoolExpression(calculateType, constants, matchers);
									return checkBoolExpression ? OperateStatus.defaultSuccess() : OperateStatus.failure(RCPResources.SyntaxError);
								} catch (Exception e) {
									return OperateStatus.failure(RCPResources.SyntaxError);
								}
							});
							break;
						}
						case "CheckOperateExpression": {
							// Uses the same argument layout as CheckBoolExpression, but only an
							// exception from the check counts as failure.
							List<String> constants = arguments.getJSONArray(1).toJavaList(String.class);
							List<Integer> matchers = arguments.getJSONArray(2).toJavaList(Integer.class);
							int calculateType = arguments.getIntValue(0);
							java2jsCallback.call(() -> {
								try {
									JavaScriptUtil.checkOperateExpression(calculateType, constants, matchers);
									return OperateStatus.defaultSuccess();
								} catch (Exception e) {
									return OperateStatus.failure(RCPResources.SyntaxError);
								}
							});
							break;
						}
						case "InstallRepository":
							CallJavaUtil.installRepository(arguments, java2jsCallback);
							break;
						case "ExecuteInstall":
							// The install result arrives later through the status listener: an OK
							// status replies with default success and anything else with the
							// invalid-package failure.
							InstallUtil.execute(arguments.getString(0), status -> {
								java2jsCallback.callValue(status.isOK() ? OperateStatus.defaultSuccess() : OperateStatus.failure(RCPResources.InvalidPackage));
							});
							break;
						case "ExecuteUpgrade":
							try {
								// After a successful upgrade the Eclipse preferences are updated
								// before true is sent. An exception while starting the upgrade
								// replies false at once.
								P2Util.execute(arguments.getString(0), status -> {
									if (status.isOK()) {
										UpgradeUtil.updateEclipsePreferences();
									}
									java2jsCallback.callValue(status.isOK());
								});
							} catch (Exception e) {
								java2jsCallback.callValue(false);
							}
							break;
						case "SetLang":
							java2jsCallback.call(() -> {
								// The language is written to the configuration first, and the
								// workbench is then restarted.
								JSONObject object = arguments.getJSONObject(0);
								String lang = object.getString("lang");
								ConfigINIUtil.setNL(lang);
								EclipseContextUtil.getAdapter(ProjectManage.class).workbenchRestart();
							});
							break;
						case "GetCopyCache":
							java2jsCallback.call(() -> OperateStatus.success(DataCacheUtil.getCopyData(arguments.getString(0))));
							break;
						case "SetCopyCache":
							java2jsCallback.call(() -> {
								// Copy data is stored under the tab's sid, so nothing is stored
								// when the browser has no live tab.
								TitleItem titleItem = (TitleItem) getData();
								if (titleItem != null && !titleItem.isDisposed()) {
									DataCacheUtil.putCopyData(titleItem.getSid(), arguments.getString(0), arguments.getString(1));
								}
							});
							break;
						case "GetLocalStorage":
							java2jsCallback.call(() -> LocalStorageConfig.getLocalStorage(arguments.getJSONArray(0)));
							break;
						case "SetLocalStorage":
							java2jsCallback.call(() -> LocalStorageConfig.setLocalStorage(arguments.getJSONArray(0)));
							break;
						case "CheckIDEUpdate":
							// The update check runs on a new thread and replies from there.
							new Thread(() -> java2jsCallback.call(() -> UpgradeUtil.checkIDEUpdate())).start();
							break;
						case "GetColor":
							try {
								// The picked colour is sent as lowercase #rrggbb, for example red
								// 255, green 0, blue 16 becomes "#ff0010". If picking cannot
								// start, a failure status is sent instead.
								PipetteUtil.pick(rgb -> java2jsCallback.callValue(String.format("#%02x%02x%02x", rgb.red, rgb.green, rgb.blue)));
							} catch (Exception e) {
								java2jsCallback.callValue(OperateStatus.defaultFailure());
							}
							break;
						case "GetFilePath":
							java2jsCallback.call(() -> {
								String path = CallJavaUtil.getProjectFilePath(arguments.isEmpty() ? new JSONObject() : arguments.getJSONObject(0));
								if (StringUtils.isNotBlank(path)) {
									// The type is chosen by extension: ".ea" gives Project, ".edr"
									// gives CustomModule and anything else stays "undefined". A
									// blank path replies null.
									String type = "undefined";
									if (path.endsWith(".ea")) {
										type = "Project";
									} else if (path.endsWith(".edr")) {
										type = "CustomModule";
									}
									return Map.of("path", path, "type", type);
								} else {
									return null;
								}
							});
							break;
						case "SelectImage":
							java2jsCallback.call(() -> CallJavaUtil.selectImage(arguments.getJSONObject(0)));
							break;
						case "OpenModuleInfo":
							// If the module is already open, only {opened:true} is returned and
							// the file is not read. An existing file has its password decrypted
							// and returned. A missing file has its history entry removed and
							// replies FILE_NOT_FOUND.
							String path = arguments.getString(0);
							java2jsCallback.call(() -> {
								try {
									ProjectManage projectManage = EclipseContextUtil.getAdapter(ProjectManage.class);
									boolean opened = projectManage.checkOpen(path);
									if (opened) {
										return OperateStatus.success(Map.of("opened", opened));
									}
									File moduleFile = new File(path);
									if (moduleFile.exists()) {
										CustomModule customModule = CustomModuleUtil.find(path);
										CustomModuleUtil.decryptPassword(customModule);
										JSONObject moduleInfo = new JSONObject();
										moduleInfo.put("opened", opened);
										moduleInfo.put("password", customModule.getPassword());
										return OperateStatus.success(moduleInfo);
									} else {
										projectManage.cleanProjectHistory(path);
										return OperateStatus.failure(ResultCode.FILE_NOT_FOUND.getCode(), Language.getInstance().CustomModuleInvalid);
									}
								} catch (CoreException e) {
									return OperateStatus.failure(e.getMessage());
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						case "SaveJfFlow": {
							java2jsCallback.call(() -> {
								try {
									String session = arguments.getString(0);
									String flowData = arguments.getString(1);
									EclipseContextUtil.getAdapter(ProjectManage.class).saveJfFlow(session, flowData);
									return OperateStatus.defaultSuccess();
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						}
						case "CopyCustomModule": {
							java2jsCallback.call(() -> {
								try {
									String mainSession = arguments.getString(0);
									String sourceSession = arguments.getString(1);
									String moduleWorks = arguments.getString(2);
									// The third argument is JSON text and is parsed into an object
									// before the copy.
									JSONObject worker = EclipseContextUtil.getAdapter(ProjectManage.class).copyCustomModule(mainSession, sourceSession, JSONObject.parseObject(moduleWorks));
									return OperateStatus.success(worker);
								} catch (CoreException e) {
									return OperateStatus.failure(e.getMessage());
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						}
						case "ProgramBlocked":
							// The project name is empty when no records were given, and it is
							// logged so block changes can be traced to a page.
							String name = projectRecords != null ? projectRecords.getName() : "";
							JFBrowserFactory.log.info("Call java " + method + " arguments " + arguments + " name " + name + " url " + url);
							java2jsCallback.call(() -> setProgramBlocked(arguments.getBooleanValue(0)));
							break;
						case "ImportFile": {
							JSONObject config = arguments.getJSONObject(0);
							java2jsCallback.call(() -> {
								return CallJavaUtil.importContent(CallJavaUtil.getFilePath(config));
							});
							break;
						}
						case "ExportFile":
							// The same config object both selects the save path and supplies the
							// content to write.
							JSONObject config = arguments.getJSONObject(0);
							java2jsCallback.call(() -> CallJavaUtil.exportContent(CallJavaUtil.getSaveFilePath(config), config.getString("content")));
							break;
						case "GetDirectory": {
							java2jsCallback.call(() -> {
								return CallJavaUtil.getDirectory();
							});
							break;
						}
						case "SetStyleBrush": {
							java2jsCallback.call(() -> {
								TitleItem titleItem = (TitleItem) getData();
								if (titleItem != null && !titleItem.isDisposed()) {
									EclipseContextUtil.getAdapter(ProjectManage.class).setStyleBrush(titleItem.getSid(), arguments.getString(0));
								}
							});
							break;
						}
						case "FocusDebugWindow": {
							java2jsCallback.call(() -> {
								EclipseContextUtil.getAdapter(ProjectManage.class).focusDebugWindow(this);
							});
							break;
						}
						case "InToDebugMode": {
							java2jsCallback.call(() -> {
								EclipseContextUtil.getAdapter(ProjectManage.class).inToDebugMode(this, projectRecords, arguments);
							});
							break;
						}
						case "GetRecentProjects": {
							java2jsCallback.call(() -> {
								return EclipseContextUtil.getAdapter(ProjectManage.class).getHistoryRecords();
							});
							break;
						}
						case "SetDirty": {
							java2jsCallback.call(() -> {
								TitleItem titleItem = (TitleItem) getData();
								if (titleItem != null && !titleItem.isDisposed()) {
									titleItem.setDirty(arguments.getBooleanValue(0));
								}
							});
							break;
						}
						case "ExportProjectPackage":
							java2jsCallback.call(() -> {
								try {
									TitleItem titleItem = (TitleItem) getData();
									if (titleItem != null && !titleItem.isDisposed()) {
										// The package is exported for the sid of the tab's project
										// records, with the first argument passed along.
										return EclipseContextUtil.getAdapter(ProjectManage.class).export(titleItem.getProjectRecords().getSid(), arguments.getString(0));
									} else {
										return OperateStatus.defaultFailure();
									}
								} catch (Exception e) {
									return OperateStatus.defaultFailure();
								}
							});
							break;
						case "OpenBrowser":
							java2jsCallback.call(() -> {
								String link = arguments.getString(0);
								// Short-circuit evaluation means Program.launch runs only for http
								// or https links, and the page receives false for any other link.
								return isWebUrl(link) && Program.launch(link);
							});
							break;
						case "OpenReleaseNotes":
							// The release notes open without any reply being sent to the page.
							ReleaseNoteUtil.openReleaseNotes();
							break;
						case "Reload":
							java2jsCallback.call(() -> {
								// The blocked flag of the page's own title bar is cleared before
								// reloading.
								setProgramBlocked(false);
								reload();
							});
							break;
						case "Close":
							java2jsCallback.call(() -> {
								TitleItem titleItem = (TitleItem) getData();
								if (titleItem != null && !titleItem.isDisposed()) {
									EclipseContextUtil.getAdapter(ProjectManage.class).close(titleItem);
								}
							});
							break;
						case "SaveEnd":
							java2jsCallback.call(() -> {
								TitleItem titleItem = (TitleItem) getData();
								if (titleItem != null && !titleItem.isDisposed()) {
									EclipseContextUtil.getAdapter(ProjectManage.class).saveCallback(titleItem, arguments.getJSONObject(0));
								}
							});
							break;
						case "ExitIDE":
							java2jsCallback.call(() -> EclipseContextUtil.getAdapter(ProjectManage.class).workbenchClose());
							break;
						case "RestartIDE":
							java2jsCallback.call(() -> EclipseContextUtil.getAdapter(ProjectManage.class).workbenchRestart());
							break;
						case "StartSearchIP":
							// Only "local" starts a search. Each NatCrossInfo found is pushed to
							// the page as a SetIP call, then a final SetIP carrying {end:true}
							// marks completion, and any other value does nothing.
							if ("local".equals(arguments.getString(0))) {
								new Thread(() -> CallJavaUtil.findLocalNatCrossInfos((NatCrossInfo natCrossInfo) -> callJS("SetIP", OperateStatus.success(natCrossInfo)), () -> callJS("SetIP", OperateStatus.success(Map.of("end", true))))).start();
							}
							break;
						default:
							// Names this switch does not handle go to the supplied callback, and
							// they are logged as unconfigured when there is none or it returns
							// false.
							if (callBack == null || !callBack.callback(this, method, arguments, java2jsCallback)) {
								JFBrowserFactory.log.error("Unconfigured functions " + method + "-" + args);
							}
							break;
					}
				} catch (Exception e) {
					JFBrowserFactory.log.error("JSCallback error " + method + "-" + args, e);
				}
			}
		};
	}
}
