/*
 * Coordinates the open project and custom-module tabs of the main window with their embedded
 * browser pages. Menu and title-bar events arrive through the listener registered in the
 * constructor and through notifyAction, which mostly forward to JavaScript dialogs in the active
 * browser. Opening goes through preLoginVerify or openModule(path) first, then open builds a tab
 * via openBrowser; closing goes through close and later closeProject. Bulk close, restart and
 * language switch use closeAllTabs, then one saveCallback per dirty tab, tied together by the
 * access token and the dirtyBarItems and failureItems lists. The recent-projects list is kept
 * sorted newest first and is persisted to local storage after each change.
 */
package com.jf.serialscreen.rcp.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.exception.CoreException;
import com.jf.serialscreen.core.session.SessionUtil;
import com.jf.serialscreen.core.session.WebSession;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.core.util.BeanMapper;
import com.jf.serialscreen.rcp.browser.JFBrowser;
import com.jf.serialscreen.rcp.browser.JFBrowserFactory;
import com.jf.serialscreen.rcp.browser.bridge.Java2JSCallback;
import com.jf.serialscreen.rcp.constant.CallJavaCallBack;
import com.jf.serialscreen.rcp.os.DisplayManageFactory;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.view.BrowserPart;
import com.jf.serialscreen.rcp.vo.StyleBrush;
import com.jf.serialscreen.rcp.window.core.MainPanel;
import com.jf.serialscreen.rcp.window.core.MainTitleBar;
import com.jf.serialscreen.rcp.window.core.PanelComposite;
import com.jf.serialscreen.rcp.window.core.SimplePanel;
import com.jf.serialscreen.rcp.window.core.TitleButton;
import com.jf.serialscreen.rcp.window.core.TitleItem;
import com.jf.serialscreen.rcp.window.core.WindowBarEvent;
import com.jf.serialscreen.rcp.window.listener.WindowBarAdapter;
import com.jf.serialscreen.rcp.window.vo.MenuItemEntity;
import com.jf.serialscreen.rcp.window.vo.MenuItemModel;
import com.jf.serialscreen.rcp.window.vo.ProjectRecords;
import com.jf.serialscreen.service.debug.CustomModule;
import com.jf.serialscreen.service.debug.EngineController;
import com.jf.serialscreen.service.debug.Parameter;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.CustomModuleVo;
import com.jf.serialscreen.service.info.CustomModuleWithHistory;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.lang.Language;
import com.jf.serialscreen.service.listener.JFApplicationListener;
import com.jf.serialscreen.service.service.CustomModuleService;
import com.jf.serialscreen.service.util.CacheDataUtil;
import com.jf.serialscreen.service.util.CustomModuleUtil;
import com.jf.serialscreen.service.util.FileUtil;
import com.jf.serialscreen.service.util.UUIDUtil;
import com.jf.serialscreen.service.vo.CacheDataVo;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.CefApp;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class ProjectManage {

	private static final Log log = LogFactory.getLog(ProjectManage.class);

	private static final String DEFAULT_DIALOG = "AlertMessage";

	private static final String SAVE_ALL_DIALOG = "AlertSaveErrorMessage";

	private static final String SWITCH_LANGUAGE_DIALOG = "AlertSwitchLanguageRestartMessage";

	private static final String DEBUG_MODULE = "DebugModule";

	/**
	 * 模块发生变更的key
	 */
	public static final String CHANGE_MODULE = "ChangeModule";

	/**
	 * 关闭事件
	 */
	public static final String EXIT = "exit";

	/**
	 * 重启事件
	 */
	public static final String RESTART = "restart";

	/**
	 * 设置事件
	 */
	public static final String SETTING = "setting";

	/**
	 * 切换语言事件
	 */
	public static final String SWITCH_LANG = "switchLang";

	/**
	 * Token for the current close-all round; accessValue replaces it, and saveCallback ignores
	 * replies carrying any other id.
	 */
	private String access = UUIDUtil.getUUID();

	private Shell shell;

	private IWorkbench workbench;

	private MainPanel mainPanel;

	private MainTitleBar windowTitleBar;

	/**
	 * Read once from the title bar and used both in the full-project message and as the cap on the
	 * recents list in addRecent.
	 */
	private int projectMaximum;

	/**
	 * 脏数据的项目
	 */
	private List<TitleItem> dirtyBarItems = new ArrayList<>();

	/**
	 * 保存失败的项目
	 */
	private List<TitleItem> failureItems = new ArrayList<>();

	/**
	 * The list returned by the title bar's getRecents; this class fills, reorders and trims it,
	 * and postWorkbenchClose writes it back to local storage.
	 */
	private List<ProjectRecords> recents;

	private IEclipseContext context;

	public ProjectManage(Shell shell, IWorkbench workbench, IEclipseContext context, BrowserPart browserPart) {
		this.shell = shell;
		this.context = context;
		this.workbench = workbench;
		this.mainPanel = browserPart.getAdapter(MainPanel.class);
		this.windowTitleBar = browserPart.getAdapter(MainTitleBar.class);
		this.projectMaximum = windowTitleBar.getProjectMaximum();
		// Records saved by postWorkbenchClose under this key are appended to the title bar's list
		// and sorted by last update time, newest first.
		String recentProjects = LocalStorageConfig.getLocalStorage("serialscreen_recentProjects");
		this.recents = windowTitleBar.getRecents();
		if (StringUtils.isNotBlank(recentProjects)) {
			List<ProjectRecords> projectRecords = JSONObject.parseArray(recentProjects, ProjectRecords.class);
			recents.addAll(projectRecords);
			recents.sort((r1, r2) -> r2.getLastUpdateTime().compareTo(r1.getLastUpdateTime()));
		}
		windowTitleBar.addWindowBarListener(new WindowBarAdapter() {

			@Override
			public void showHome(WindowBarEvent event) {
				getHomePageBrowser().callJS("ClosedProject", getHistoryRecords());
			}

			@Override
			public void open(WindowBarEvent event) {
				notifyAction(new MenuItemEntity(MenuItemModel.OPEN));
			}

			// A tab with a session that has unsaved changes is vetoed here (doit = false) and its
			// page is asked to run CloseTab; a clean tab ends its session through close. A title
			// button in a detached SimplePanel does the same for that window's item; any other
			// title button is the main window's close button and starts the exit flow.
			@Override
			public void close(WindowBarEvent event) {
				Widget widget = event.item;
				if (widget instanceof TitleItem) {
					TitleItem titleItem = (TitleItem) widget;
					String sid = titleItem.getSid();
					if (StringUtils.isNotBlank(sid)) {
						if (titleItem.isDirty()) {
							event.doit = false;
							JFBrowser jfBrowser = (JFBrowser) titleItem.getData();
							jfBrowser.callJS("CloseTab");
						} else {// 表示没有修改过
							ProjectManage.this.close(titleItem);
						}
					}
				} else if (widget instanceof TitleButton) {
					// 表示可能是详情页的TitleButton
					TitleButton titleButton = (TitleButton) widget;
					Shell shell = titleButton.getShell();
					if (shell instanceof SimplePanel) {
						SimplePanel simplePanel = (SimplePanel) shell;
						TitleItem titleItem = simplePanel.getAdapter(TitleItem.class);
						String sid = titleItem.getSid();
						if (StringUtils.isNotBlank(sid) && titleItem.isDirty()) {
							JFBrowser jfBrowser = (JFBrowser) titleItem.getData();
							jfBrowser.callJS("CloseTab");
						} else {// 表示没有修改过
							shell.close();
						}
					} else {// 关闭工具
						notifyAction(new MenuItemEntity(MenuItemModel.EXIT));
					}
				}
			}

			// Beeps and asks the page behind the clicked window to show its dialog shadow: the
			// detached panel's own browser, otherwise the active tab or home page.
			@Override
			public void defaultSelect(WindowBarEvent event) {
				shell.getDisplay().beep();
				Control control = (Control) event.widget;
				Shell controlShell = control.getShell();
				if (controlShell instanceof SimplePanel) {
					// 表示可能是详情页的TitleButton
					TitleItem titleBarItem = ((SimplePanel) controlShell).getAdapter(TitleItem.class);
					((JFBrowser) titleBarItem.getData()).callJS("DisplayDialogShadow");
				} else {
					JFBrowser jfBrowser = getActiveBrowser();
					if (jfBrowser != null) {
						jfBrowser.callJS("DisplayDialogShadow");
					}
				}
			}

			// For a custom-module (.edr) tab, removes the first EXPORT entry from the menu list
			// before it is shown; project tabs and the home page keep the full menu.
			@Override
			public void filterMenu(WindowBarEvent event) {
				JFBrowser jfBrowser = getActiveBrowser();
				if (jfBrowser != null && !jfBrowser.equals(getHomePageBrowser())) {
					TitleItem titleItem = (TitleItem) jfBrowser.getData();
					if (titleItem == null) {
						return;
					}
					ProjectRecords projectRecords = titleItem.getProjectRecords();
					String path = projectRecords.getPath();
					if (path.endsWith(".edr")) {
						@SuppressWarnings("rawtypes")
						List items = (List) event.data;
						for (Iterator<?> iterator = items.iterator(); iterator.hasNext();) {
							Object menuObject = iterator.next();
							MenuItemEntity entity = (MenuItemEntity) menuObject;
							if (MenuItemModel.EXPORT == entity.getModel()) {
								iterator.remove();
								break;
							}
						}
					}
				}
			}

			@Override
			public void menu(WindowBarEvent event) {
				notifyAction((MenuItemEntity) event.data);
			}
		});
	}

	/**
	 * 提示工程已经满了
	 */
	private void alertProjectFull(JFBrowser jfBrowser) {
		openWarning(jfBrowser, MessageFormat.format(RCPResources.ProjectFull, projectMaximum));
	}

	/**
	 * 打开警告弹窗
	 *
	 * @param message 提示信息
	 */
	private void openWarning(JFBrowser jfBrowser, String message) {
		openMessage(jfBrowser, "warning", message);
	}

	/**
	 * 打开信息弹窗
	 *
	 * @param type    类型
	 * @param message 提示信息
	 */
	private void openMessage(JFBrowser jfBrowser, String type, String message) {
		windowTitleBar.setProgramBlocked(true);
		jfBrowser.callJS(DEFAULT_DIALOG, Map.of("type", type, "message", message));
	}

	/**
	 * The target browser is the selected tab's browser, or the home page when no tab is selected.
	 * Actions that would add a tab (new project, new module, open, recent project) first check
	 * whether the tab limit is reached and show the full-project warning instead. Opening picks
	 * the page call by extension: .ea files open as projects, .edr files as custom modules, and
	 * other paths are ignored.
	 */
	public void notifyAction(MenuItemEntity menuItemEntity) {
		if (menuItemEntity == null) {
			return;
		}
		MenuItemModel model = menuItemEntity.getModel();
		JFBrowser jfBrowser = getActiveBrowser();
		switch (model) {
		case NEW_PROJECT:
			if (windowTitleBar.isProjectFull()) {
				alertProjectFull(jfBrowser);
			} else {
				jfBrowser.callJS("OpenDialog", "Add", Map.of("type", "Project"));
			}
			break;
		case NEW_MODULE:
			if (windowTitleBar.isProjectFull()) {
				alertProjectFull(jfBrowser);
			} else {
				jfBrowser.callJS("OpenDialog", "Add", Map.of("type", "CustomModule"));
			}
			break;
		case OPEN:
			if (windowTitleBar.isProjectFull()) {
				alertProjectFull(jfBrowser);
			} else {
				String path = CallJavaUtil.getProjectFilePath(new JSONObject(Map.of("extensions",
						new String[] { "*.ea;*.edr" })));
				if (StringUtils.isNotBlank(path)) {
					if (path.endsWith(".ea")) {
						jfBrowser.callJS("OpenRecentProject", path);
					} else if (path.endsWith(".edr")) {
						jfBrowser.callJS("OpenRecentCustomModule", path);
					}
				}
			}
			break;
		case PROJECT:
			String path = menuItemEntity.getData().toString();
			// A recent entry that is already open is only brought to the front, so the full check
			// is skipped for it.
			if (checkOpen(path)) {
				return;
			}
			if (windowTitleBar.isProjectFull()) {
				alertProjectFull(jfBrowser);
			} else {
				if (path.endsWith(".ea")) {
					jfBrowser.callJS("OpenRecentProject", path);
				} else if (path.endsWith(".edr")) {
					jfBrowser.callJS("OpenRecentCustomModule", path);
				}
			}
			break;
		case AI_CONFIG:
			jfBrowser.callJS("OpenDialog", "AiConfig");
			break;
		case DOWNLOAD:
			jfBrowser.callJS("OpenDialog", "Download");
			break;
		case EXPORT:
			jfBrowser.callJS("StartExportProjectPackage");
			break;
		case SAVEAS:
			// Save As needs a tab; on the home page the browser carries no TitleItem and nothing
			// happens.
			TitleItem titleItem = (TitleItem) jfBrowser.getData();
			if (titleItem == null) {
				return;
			}
			ProjectRecords projectRecords = titleItem.getProjectRecords();
			path = projectRecords.getPath();
			if (path.endsWith(".ea")) {
				jfBrowser.callJS("OpenDialog", "SaveAs", Map.of("type", "Project"));
			} else if (path.endsWith(".edr")) {
				jfBrowser.callJS("OpenDialog", "SaveAs", Map.of("type", "CustomModule"));
			}
			break;
		case AUTHCODE:
			jfBrowser.callJS("OpenDialog", "AuthCode");
			break;
		case IR_LEARNING:
			jfBrowser.callJS("OpenDialog", "IrStudy");
			break;
		case CONTROL_DRIVERS:
		case CONTROL_TEMPLATES:
			Object data = menuItemEntity.getData();
			if (data != null) {
				path = data.toString();
				if (StringUtils.isNotBlank(path)) {
					Program.launch(path);
				}
			}
			break;
		case HELP:
			HelpDocumentUtil.openHelpDocument();
			break;
		case CHECK_UPDATE:
			jfBrowser.callJS("OpenDialog", "CheckUpdates");
			break;
		case OFFLINE_UPGRADE:
			jfBrowser.callJS("OpenDialog", "OfflineUpgrade");
			break;
		case ABOUT:
			jfBrowser.callJS("OpenDialog", "About");
			break;
		case LANG:
			// The requested code is matched as a prefix of the current one, so a request for "zh"
			// while "zh_CN" is active does nothing. Otherwise every tab is closed under a fresh
			// token, and the language dialog appears once saving finishes.
			String nl = menuItemEntity.getData().toString();
			String currentNl = ConfigINIUtil.getNL();
			if (currentNl.startsWith(nl)) {
				return;
			}
			closeAllTabs(Map.of("type", SWITCH_LANG, "id", accessValue(), "lang", nl));
			break;
		case EXIT:
			closeAllTabs(Map.of("type", EXIT, "id", accessValue()));
			break;
		default:
			break;
		}
	}

	/**
	 * Each call makes a new token and invalidates the previous one, so saves still replying from
	 * an earlier round are dropped by saveCallback.
	 */
	public String accessValue() {
		access = UUIDUtil.getUUID();
		return access;
	}

	/**
	 * With dirty tabs, each one is recorded as pending, earlier failures are cleared, and each
	 * page is asked to save and close; the outcome then arrives one tab at a time in saveCallback.
	 * With nothing dirty the action runs at once: a missing type means exit, switchLang shows the
	 * restart prompt on the active or home browser, and any other type, restart or setting
	 * included, restarts the workbench.
	 */
	public void closeAllTabs(Map<String, String> params) {
		List<TitleItem> dirtyProjectItems = getDirtyProjectItems();
		if (!dirtyProjectItems.isEmpty()) {
			dirtyBarItems = dirtyProjectItems;
			failureItems.clear();
			for (TitleItem titleBarItem : dirtyBarItems) {
				JFBrowser browser = (JFBrowser) titleBarItem.getData();
				browser.callJS("CloseAllTabs", params);
			}
		} else {
			String type = params.containsKey("type") ? params.get("type") : EXIT;
			if (EXIT.equals(type)) {
				workbenchClose();
			} else if (SWITCH_LANG.equals(type)) {
				String lang = params.get("lang");
				Map<String, Object> langParams = Map.of("success", true, "lang", lang);
				JFBrowser activeBrowser = null;
				JFBrowser homePageBrowser = null;
				if ((activeBrowser = getActiveBrowser()) != null && !activeBrowser.isDisposed()) {
					activeBrowser.callJS(SWITCH_LANGUAGE_DIALOG, langParams);
				} else if ((homePageBrowser = getHomePageBrowser()) != null && !homePageBrowser.isDisposed()) {
					homePageBrowser.callJS(SWITCH_LANGUAGE_DIALOG, langParams);
				}
			} else {// RESTART
				workbenchRestart();
			}
		}
	}

	/**
	 * Stops bridge traffic, then on a background thread disposes CefApp unless it is already
	 * terminated and kills its helper processes. Afterwards the window is made transparent on the
	 * UI thread, the thread waits 500 ms, and the workbench is closed on the UI thread. Each step
	 * runs even when the previous one throws, so the workbench still closes after a failed
	 * dispose.
	 */
	public void workbenchClose() {
		CallJavaUtil.KEEP_COMMUNICATION = false;
		new Thread(() -> {
			try {
				log.info("CefApp " + CefApp.getState().name());
				if (CefApp.getState() != CefApp.CefAppState.TERMINATED) {
					CefApp.getInstance().dispose();
				}
				log.info("CefApp " + CefApp.getState().name());
				DisplayManageFactory.getDisplayManage().killJcefHelpersProcess();
			} catch (Exception e) {
				log.error("CefApp ", e);
			} finally {
				try {
					Display.getDefault().asyncExec(() -> shell.setAlpha(0));
					Thread.sleep(500);
				} catch (InterruptedException e) {
					log.error(e);
				} finally {
					Display.getDefault().asyncExec(() -> {
						log.info("CefApp " + CefApp.getState().name());
						workbench.close();
					});
				}
			}
		}).start();
	}

	/**
	 * Same shutdown sequence as workbenchClose, except that helper processes are not killed, the
	 * window stays visible and the workbench restarts at the end.
	 */
	public void workbenchRestart() {
		CallJavaUtil.KEEP_COMMUNICATION = false;
		new Thread(() -> {
			try {
				log.info("CefApp dispose before " + CefApp.getState().name());
				if (CefApp.getState() != CefApp.CefAppState.TERMINATED) {
					CefApp.getInstance().dispose();
				}
				log.info("CefApp dispose after " + CefApp.getState().name());
			} catch (Exception e) {
				log.error("Failed to dispose CefApp", e);
			} finally {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					log.error("CefApp dispose sleep error", e);
				} finally {
					Display.getDefault().asyncExec(() -> {
						log.info("CefApp dispose finally" + CefApp.getState().name());
						workbench.restart();
					});
				}
			}
		}).start();
	}

	/**
	 * Called once per dirty tab after its page has tried to save. The tab leaves the pending list
	 * and is added to failureItems when success is false; a missing success key counts as success.
	 * Only the reply that empties the pending list finishes the round.
	 */
	public void saveCallback(TitleItem titleItem, JSONObject params) {
		String accessId = params.containsKey("type") ? params.getString("id") : "";
		if (!access.equals(accessId)) {
			return;
		}
		if (dirtyBarItems.contains(titleItem)) {
			dirtyBarItems.remove(titleItem);
		}
		boolean success = params.containsKey("success") ? params.getBooleanValue("success") : true;
		if (!success) {
			failureItems.add(titleItem);
		}
		if (dirtyBarItems.isEmpty()) {
			String type = params.containsKey("type") ? params.getString("type") : EXIT;
			switch (type) {
			case EXIT:
			case RESTART:
				// Exit or restart goes ahead only if every save succeeded. Otherwise the workbench
				// stays open and the save-error dialog lists the failed project names, with
				// success false.
				if (failureItems.isEmpty()) {
					if (RESTART.equals(type)) {
						workbenchRestart();
					} else {
						workbenchClose();
					}
				} else {
					JFBrowser activeBrowser = getActiveBrowser();
					if (activeBrowser != null && !activeBrowser.isDisposed()) {
						List<String> names = failureItems.stream().map(e -> e.getProjectRecords().getName())
								.collect(Collectors.toList());
						activeBrowser.callJS(SAVE_ALL_DIALOG,
								Map.of("success", names.isEmpty(), "names", names, "type", type));
					}
				}
				break;
			// A setting change restarts even when some saves failed.
			case SETTING://重新打开
				workbenchRestart();
				break;
			// The language prompt reports success only when no save failed and passes on the
			// failed names and the requested language.
			case SWITCH_LANG:
				JFBrowser activeBrowser = getActiveBrowser();
				if (activeBrowser != null && !activeBrowser.isDisposed()) {
					List<String> names = failureItems.stream().map(e -> e.getProjectRecords().getName())
							.collect(Collectors.toList());
					String lang = params.getString("lang");
					activeBrowser.callJS(SWITCH_LANGUAGE_DIALOG,
							Map.of("success", names.isEmpty(), "names", names, "lang", lang));
				}
			default:
				break;
			}
		}
	}

	private JFBrowser getActiveBrowser() {
		TitleItem selection = windowTitleBar.getSelection();
		if (selection != null) {
			return (JFBrowser) selection.getData();
		}
		return getHomePageBrowser();
	}

	private JFBrowser getHomePageBrowser() {
		return (JFBrowser) mainPanel.getHomePage();
	}

	/**
	 * Gathers the main-window tabs plus the item of each detached SimplePanel and drops null or
	 * disposed items, so callers only see live items.
	 */
	private List<TitleItem> getProjectItems() {
		List<TitleItem> titleBarItems = new ArrayList<>(windowTitleBar.getProjectItems());
		List<SimplePanel> simplePanels = windowTitleBar.getSimplePanels();
		for (SimplePanel simplePanel : simplePanels) {
			TitleItem titleItem = simplePanel.getAdapter(TitleItem.class);
			titleBarItems.add(titleItem);
		}
		titleBarItems.removeIf(i -> i == null || i.isDisposed());
		return titleBarItems;
	}

	/**
	 * 找出所有脏数据项目
	 *
	 * @return 所有已经修改过的项目
	 */
	private List<TitleItem> getDirtyProjectItems() {
		List<TitleItem> result = new ArrayList<>();
		List<TitleItem> titleBarItems = getProjectItems();
		for (TitleItem titleBarItem : titleBarItems) {
			if (titleBarItem.isDirty()) {
				result.add(titleBarItem);
			}
		}
		return result;
	}

	/**
	 * 工程改名后同步更新最近记录中的名称和路径
	 *
	 * @param sessionId 工程所在的session的Id
	 */
	public void edit(String sessionId, String projectPath, String oldProjectName, ProjectInfo projectInfo) {
		// Only a changed name affects the recents: each record for this session gets the new name
		// and the path projectPath/newName.ea, and the list is persisted. The records keep their
		// position and timestamps.
		String newProjectName = projectInfo.getName();
		if (!newProjectName.equals(oldProjectName)) {
			String newProjectPath = projectPath + File.separator + newProjectName + ".ea";
			for (ProjectRecords projectRecords : recents) {
				if (projectRecords.getSid().equals(sessionId)) {
					projectRecords.setName(newProjectName);
					projectRecords.setPath(newProjectPath);
				}
			}
			postWorkbenchClose();
		}
	}

	/**
	 * 检查打开的项目或者工程或者模块
	 *
	 * @param path 项目所在的路径位置是一个绝对路径
	 * @return true 表示已经找到打开的项目，并且抓换到激活状态输出焦点，否则为false
	 */
	public boolean checkOpen(String path) {
		// Compares the path exactly with each open item's record path. The item is activated at
		// once on a UI thread, otherwise through asyncExec on the shell's display, so true can be
		// returned before activation has happened.
		Optional<TitleItem> optional = getProjectItems().stream()
				.filter(item -> item.getProjectRecords().getPath().equals(path)).findFirst();
		if (optional.isPresent()) {
			TitleItem titleBarItem = optional.get();
			if (Display.findDisplay(Thread.currentThread()) != null) {
				setActive(titleBarItem);
			} else {
				shell.getDisplay().asyncExec(() -> setActive(titleBarItem));
			}
			return true;
		}
		return false;
	}

	/**
	 * 打开之前验证
	 *
	 * @param path 路径信息
	 */
	public void preLoginVerify(String path) {
		// Rejects an open by throwing CoreException. A full tab bar or an already open path also
		// schedules the warning or activation on the UI thread before throwing. Otherwise the
		// file's brand must equal BrandInfo.getBrand(): the module's brand for .edr, the project
		// file's brand for .ea. Any other extension or a mismatch throws NotOpen, and unexpected
		// errors such as an unreadable file also become NotOpen, while the CoreExceptions raised
		// here pass through unchanged.
		try {
			if (windowTitleBar.isProjectFull()) {
				shell.getDisplay().asyncExec(() -> {
					alertProjectFull(getActiveBrowser());
				});
				throw new CoreException(0, MessageFormat.format(RCPResources.ProjectFull, projectMaximum));
			}
			Optional<TitleItem> optional = getProjectItems().stream()
					.filter(item -> item.getProjectRecords().getPath().equals(path)).findFirst();
			if (optional.isPresent()) {
				shell.getDisplay().asyncExec(() -> {
					setActive(optional.get());
				});
				throw new CoreException(0, RCPResources.SingleInstance);
			}

			String brand = BrandInfo.getBrand();
			if (path.endsWith(".edr")) {
				if (brand.equals(CustomModuleUtil.find(path).getBrand())) {
					return;
				}
			} else if (path.endsWith(".ea")) {
				ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, path);
				if (brand.equals(projectInfo.getBrand())) {
					return;
				}
			}
			throw new CoreException(Language.getInstance().NotOpen);
		} catch (CoreException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreException(Language.getInstance().NotOpen);
		}
	}

	/**
	 * A detached panel is restored if minimized and activated; a main-window tab gets focus only
	 * when the title bar reports that selecting it succeeded. Either way the record's timestamp is
	 * refreshed in the recents.
	 */
	private void setActive(TitleItem titleBarItem) {
		Shell shell = titleBarItem.getShell();
		if (shell instanceof SimplePanel) {
			if (shell.getMinimized()) {
				shell.setMinimized(false);
			}
			shell.setActive();
		} else if (windowTitleBar.selection(titleBarItem)) {
			PanelComposite panelComposite = (PanelComposite) titleBarItem.getData();
			panelComposite.setFocus();
		}
		addRecent(titleBarItem.getProjectRecords());
	}

	/**
	 * 打开自定义模块
	 *
	 * @param path 打开自定义模块
	 */
	public OperateStatus openModule(String path) {
		// Unlike open, this starts the login for an .edr path: an already open module counts as
		// success without logging in, and a full tab bar returns a failure status instead of
		// showing a dialog.
		boolean checkOpen = checkOpen(path);
		if (checkOpen) {
			return OperateStatus.defaultSuccess();
		}
		if (windowTitleBar.isProjectFull()) {
			return OperateStatus.failure(MessageFormat.format(RCPResources.ProjectFull, projectMaximum));
		}
		return ProjectHTTPUtil.login(path);
	}

	/**
	 * 打开项目工程或自定义模块
	 *
	 * @param sessionId 打开项目所有的session的Id
	 * @param path      路径
	 */
	public void open(String sessionId, String path) {
		// Dispatches by extension; paths ending in neither .ea nor .edr are ignored.
		if (path.endsWith(".ea")) {
			openProject(sessionId, path);
		} else if (path.endsWith(".edr")) {
			openModule(sessionId, path);
		}
	}

	/**
	 * 打开工程
	 *
	 * @param sessionId 打开项目所有的session的Id
	 * @param path      路径
	 */
	private void openProject(String sessionId, String path) {
		// The page URL comes from the content system property when set; {0} is later replaced with
		// the local server port. A known recent record is reused with the new session id.
		// Otherwise the .ea file is read; when its stored path differs from the parent of the
		// project folder it is corrected and saved back, e.g. /w/Demo/Demo.ea gives /w. Errors are
		// only logged and no tab is created.
		try {
			String url = System.getProperty("content",
					"http://127.0.0.1:{0}/sscreen/html/sui-design/content/index.html");
			Optional<ProjectRecords> optional = recents.stream().filter(x -> x.getPath().equals(path)).findFirst();
			// Project pages have no extra bridge methods, so this callback handles nothing and
			// returns false.
			CallJavaCallBack javaCallBack = new CallJavaCallBack() {

				@Override
				public boolean callback(JFBrowser jfBrowser, String method, JSONArray arguments,
						Java2JSCallback java2jsCallback) {
					return false;
				}
			};
			if (optional.isPresent()) {
				ProjectRecords projectRecords = optional.get();
				projectRecords.setSid(sessionId);
				shell.getDisplay().asyncExec(() -> {
					openBrowser(url, projectRecords, listener, javaCallBack);
				});
			} else {
				ProjectInfo projectInfo = FileUtil.getData(ProjectInfo.class, path);
				String id = projectInfo.getId();
				String name = projectInfo.getName();
				File zkFile = new File(path);
				File projectPath = zkFile.getParentFile();// 项目目录
				String parent = projectPath.getParent();
				if (!projectInfo.getPath().equals(parent)) {
					projectInfo.setPath(parent);
					FileUtil.saveFile(path, JSONObject.toJSONString(projectInfo));
				}
				ProjectRecords projectRecords = new ProjectRecords(sessionId, id, name, "Project", path,
						new Date());
				shell.getDisplay().asyncExec(() -> {
					openBrowser(url, projectRecords, listener, javaCallBack);
				});
			}
		} catch (Exception e) {
			log.error("Open project error", e);
		}
	}

	/**
	 * 打开自定义模块
	 *
	 * @param sessionId 打开项目所有的session的Id
	 * @param path      路径
	 */
	private void openModule(String sessionId, String path) {
		try {
			// Holds one running CustomModule per module tab. StartServe takes a script, an output
			// count and an array of {name, defaultValue} settings flattened into one JSON object,
			// and streams log lines and per-output results back to the page. RunProgram feeds an
			// input index and its parameters to the running module. StopServe shuts it down. Each
			// handled method returns true; other methods return false.
			CallJavaCallBack javaCallBack = new CallJavaCallBack() {

				/**
				 * 自定义模块运行对象
				 */
				CustomModule debugCustomModule;

				@Override
				public boolean callback(JFBrowser jfBrowser, String method, JSONArray arguments,
						Java2JSCallback java2jsCallback) {
					switch (method) {
					case "StopServe":
						if (debugCustomModule != null) {
							debugCustomModule.shutdown();
						}
						debugCustomModule = null;
						// The callback is null when StopServe comes from the dispose listener
						// below, so no reply is sent then.
						if (java2jsCallback != null) {
							java2jsCallback.callValue(OperateStatus.defaultSuccess());
						}
						return true;

					case "RunProgram":
						if (debugCustomModule != null) {
							try {
								int index = arguments.getIntValue(0);
								List<Parameter> params = arguments.getJSONArray(1).toJavaList(Parameter.class);
								debugCustomModule.execInput(index, params);
								java2jsCallback.callValue(OperateStatus.defaultSuccess());
							} catch (CoreException e) {
								java2jsCallback.callValue(OperateStatus.failure(e.getMessage()));
							} catch (Exception e) {
								java2jsCallback.callValue(OperateStatus.defaultFailure());
							}
						} else {
							java2jsCallback.callValue(OperateStatus.failure(RCPResources.ServiceStopped));
						}
						return true;

					case "StartServe":
						String script = arguments.getString(0);
						JSONObject settingsObject = new JSONObject();
						int outCount = arguments.getIntValue(1);
						JSONArray settingsArray = arguments.getJSONArray(2);
						for (int i = 0; i < settingsArray.size(); i++) {
							JSONObject o = (JSONObject) settingsArray.get(i);
							settingsObject.put(o.getString("name"), o.getString("defaultValue"));
						}
						EngineController logger = EngineController.createDefault(logInfo -> {
							jfBrowser.callJS("LogInfo", logInfo);
						}, (index, value) -> {
							jfBrowser.callJS("ProgramRunResult", Map.of("index", index, "value", value));
						}, null);
						debugCustomModule = new CustomModule(logger);
						try {
							debugCustomModule.start(script, settingsObject.toJSONString(), outCount);
							java2jsCallback.callValue(OperateStatus.defaultSuccess());
						} catch (CoreException e) {
							java2jsCallback.callValue(OperateStatus.failure(e.getMessage()));
						} catch (Exception e) {
							java2jsCallback.callValue(OperateStatus.defaultFailure());
						}
						return true;

					default:
						break;
					}
					return false;
				}
			};
			shell.getDisplay().asyncExec(() -> {
				String url = System.getProperty("content",
						"http://127.0.0.1:{0}/sscreen/html/sui-design/customModule/index.html");
				Optional<ProjectRecords> optional = recents.stream().filter(x -> x.getPath().equals(path)).findFirst();
				ProjectRecords projectRecords = null;
				if (optional.isPresent()) {
					projectRecords = optional.get();
					projectRecords.setSid(sessionId);
				} else {
					File moduleFile = new File(path);
					String name = FilenameUtils.getBaseName(moduleFile.getName());
					// A module that is not among the recents uses its path as the record id and
					// its file name without extension as the display name.
					projectRecords = new ProjectRecords(sessionId, path, name, "CustomModule", path, new Date());
				}
				JFBrowser jfBrowser = openBrowser(url, projectRecords, null, javaCallBack);
				// Disposing the browser also stops the module it started, so no debug engine
				// outlives its tab.
				jfBrowser.addDisposeListener(new DisposeListener() {

					@Override
					public void widgetDisposed(DisposeEvent e) {
						javaCallBack.callback(jfBrowser, "StopServe", null, null);
					}
				});
			});
		} catch (Exception e) {
			log.error("Open module error", e);
		}
	}

	/**
	 * Removes every recent record with this exact path and persists the list.
	 */
	public void cleanProjectHistory(String path) {
		recents.removeIf(recent -> recent.getPath().equals(path));
		postWorkbenchClose();
	}

	/**
	 * 自定义模块发生改变的时候需要通知
	 *
	 * @param path   文件路径
	 * @param md5    新的MD5
	 * @param oldMd5 老的MD5
	 */
	public void customModuleChange(String path, String md5, String oldMd5) {
		// Runs on the UI thread after the shell is confirmed alive. A module counts as belonging
		// to each open project tab whose project directory, the folder holding the .ea file, is a
		// prefix of the module path followed by a separator. A focused tab is notified at once;
		// otherwise the old MD5 is stored under CHANGE_MODULE on the browser until it gains focus.
		// Only the first old MD5 per module is kept, so after edits A→B→C while unfocused the tab
		// later receives A.
		if (shell.isDisposed()) {
			return;
		}
		shell.getDisplay().asyncExec(() -> {
			String moduleFullPath = FilenameUtils.separatorsToSystem(path);
			List<TitleItem> projectItems = getProjectItems();
			for (TitleItem titleItem : projectItems) {
				ProjectRecords projectRecords = titleItem.getProjectRecords();
				String type = projectRecords.getType();
				if ("Project".equals(type)) {
					String projectDirectoryPath = FilenameUtils
							.separatorsToSystem(FilenameUtils.getFullPathNoEndSeparator(projectRecords.getPath()));
					if (moduleFullPath.startsWith(projectDirectoryPath + File.separator)) {
						JFBrowser jfBrowser = (JFBrowser) titleItem.getData();
						if (jfBrowser.isFocusControl()) {// 表示焦点控制
							JSONObject currentChangeModule = new JSONObject();
							currentChangeModule.put(moduleFullPath, oldMd5);
							customModuleChange(currentChangeModule, jfBrowser);
						} else {// 表示没有焦点控制
							JSONObject changeModule = (JSONObject) jfBrowser.getData(CHANGE_MODULE);
							if (changeModule == null) {
								jfBrowser.setData(CHANGE_MODULE, changeModule = new JSONObject());
							}
							if (!changeModule.containsKey(moduleFullPath)) {
								changeModule.put(moduleFullPath, oldMd5);
							}
						}
					}
				}
			}
		});
	}

	/**
	 * 自定义模块发生改变反向通知
	 * 
	 * @param jfBrowser 状态容器
	 */
	private void customModuleChange(JSONObject changeModule, JFBrowser jfBrowser) {
		// Builds one entry per changed module file that still exists, pairing its current data
		// (password decrypted) with the old MD5, and sends them to the page in a single call. A
		// module that fails to read is logged and skipped. The map is always cleared afterwards,
		// even on error, so pending changes are sent at most once.
		try {
			if (changeModule == null || changeModule.isEmpty()) {
				return;
			}
			List<CustomModuleWithHistory> customModuleWithHistorys = new ArrayList<>();
			CustomModuleService customModuleService = context.get(CustomModuleService.class);
			for (Map.Entry<String, Object> entry : changeModule.entrySet()) {
				String modulePath = entry.getKey();
				try {
					File moduleFile = new File(modulePath);
					if (moduleFile.exists()) {
						String moduleFullPath = moduleFile.getPath();
						com.jf.serialscreen.service.info.CustomModule customModule = CustomModuleUtil
								.find(moduleFullPath);
						CustomModuleVo customModuleVo = CustomModuleUtil.convert(moduleFullPath, customModule);
						if (customModuleVo != null) {
							CustomModuleUtil.decryptPassword(customModuleVo);
							CustomModuleWithHistory customModuleWithHistory = new CustomModuleWithHistory();
							BeanMapper.copy(customModuleVo, customModuleWithHistory);
							customModuleWithHistory.setOldMd5(entry.getValue().toString());
							customModuleWithHistorys.add(customModuleWithHistory);
						}
					}
				} catch (Exception e) {
					log.error("Reading module data error", e);
				}
			}
			if (!customModuleWithHistorys.isEmpty()) {
				jfBrowser.callJS("CustomModuleChange", customModuleWithHistorys);
			}
		} catch (Exception e) {
			log.error("Module change reverse notification error", e);
		} finally {
			if (changeModule != null) {
				changeModule.clear();
			}
		}
	}

	/**
	 * 浏览器获得焦点时通知尚未处理的模块变更
	 */
	Listener listener = new Listener() {

		@Override
		public void handleEvent(Event event) {
			if (SWT.FocusIn != event.type) {
				return;
			}
			JFBrowser jfBrowser = (JFBrowser) event.widget;
			ProjectRecords projectRecords = (ProjectRecords) event.data;
			String type = projectRecords.getType();
			if (!(jfBrowser.getShell() instanceof SimplePanel)) {// 判断是否有选择到对应的标签
				TitleItem selection = windowTitleBar.getSelection();
				String sid = selection.getProjectRecords().getSid();
				if (!sid.equals(projectRecords.getSid())) {
					return;
				}
			}
			if ("Project".equals(type)) {
				JSONObject changeModule = (JSONObject) jfBrowser.getData(CHANGE_MODULE);
				customModuleChange(changeModule, jfBrowser);
			}
		}
	};

	/**
	 * 创建浏览器
	 *
	 * @param url            路径
	 * @param projectRecords 记录
	 * @param listener       监听
	 * @param callBack       回调
	 */
	private JFBrowser openBrowser(String url, ProjectRecords projectRecords, Listener listener,
			CallJavaCallBack callBack) {
		// createTitleItem may return null, and then no browser is made and null is returned. The
		// sid and other query parameters are added with a {0} port placeholder that MessageFormat
		// then fills with the local server port. The browser and item are linked through each
		// other's data, and the new record becomes the newest recent.
		TitleItem titleItem = windowTitleBar.createTitleItem(projectRecords);
		if (titleItem != null) {
			url = UrlUtil.create(url).append("port", "{0}").append("sid", projectRecords.getSid()).language().version()
					.buildTime().time().ai().toUrl();
			url = MessageFormat.format(url, String.valueOf(JFApplicationListener.getPort()));
			JFBrowser jfBrowser = JFBrowserFactory.create(windowTitleBar, mainPanel, url, projectRecords, listener,
					callBack);
			jfBrowser.setData(titleItem);
			titleItem.setData(jfBrowser);
			mainPanel.select(jfBrowser);
			addRecent(projectRecords);
			return jfBrowser;
		}
		return null;
	}

	/**
	 * 获取最近打开的记录
	 *
	 * @return OperateStatus
	 */
	public OperateStatus getHistoryRecords() {
		return OperateStatus.success(Map.of("recents", recents));
	}

	/**
	 * 保存最近打开的记录
	 */
	public void postWorkbenchClose() {
		// Writes the whole recents list as JSON to the same local-storage key the constructor
		// reads.
		LocalStorageConfig.setLocalStorage("serialscreen_recentProjects", JSONObject.toJSONString(recents));
	}

	/**
	 * 切换当前项目
	 *
	 * @param item tab项
	 */
	public void focusTab(TitleItem item) {
		windowTitleBar.selection(item);
	}

	/**
	 * Clears the session's copy data at once, then on the UI thread drops its style brush and
	 * closes the matching item: a detached panel closes its window, a main-window tab is unblocked
	 * and removed from the title bar.
	 */
	public void closeProject(String sid) {
		DataCacheUtil.removeCopyData(sid);
		shell.getDisplay().asyncExec(() -> {
			cleanStyleBrush(sid);
			Optional<TitleItem> optional = getProjectItems().stream().filter(p -> sid.equals(p.getSid())).findFirst();
			if (optional.isPresent()) {
				TitleItem titleItem = optional.get();
				Shell titleShell = titleItem.getShell();
				if (titleShell instanceof SimplePanel) {
					titleShell.close();
				} else {
					windowTitleBar.setProgramBlocked(false);
					windowTitleBar.close(titleItem);
				}
			}
		});
	}

	/**
	 * 关闭工程：退出其会话，服务随后经 closeProject 关闭标签
	 */
	public void close(TitleItem titleItem) {
		// Only ends the session; the tab itself is removed later through closeProject.
		String sid = titleItem.getSid();
		DataCacheUtil.removeCopyData(sid);
		cleanStyleBrush(sid);
		ProjectHTTPUtil.logout(sid);
	}

	/**
	 * 导出数据
	 */
	public OperateStatus export(String sid, String config) {
		// A cancelled directory chooser returns success without exporting.
		String directory = CallJavaUtil.getDirectory();
		if (StringUtils.isNotBlank(directory)) {
			return ProjectHTTPUtil.exportProjectPackage(sid, config, directory);
		}
		return OperateStatus.defaultSuccess();
	}

	/**
	 * 清理样式笔刷
	 */
	private void cleanStyleBrush(String sid) {
		// Only a brush owned by the closing session is cleared; clearing goes through
		// setStyleBrush so every open page also gets the empty value.
		StyleBrush styleBrush = DataCacheUtil.getStyleBrush();
		if (styleBrush != null && sid.equals(styleBrush.getSid())) {
			DataCacheUtil.removeStyleBrush();
			setStyleBrush("", "");
		}
	}

	/**
	 * 设置样式笔刷数据并通知所有项目
	 */
	public void setStyleBrush(String sid, String jsonValue) {
		// 清除样式笔刷的数据
		if (StringUtils.isBlank(sid)) {
			DataCacheUtil.removeStyleBrush();
		} else {
			DataCacheUtil.putStyleBrush(sid, jsonValue);
		}
		List<TitleItem> projectItems = getProjectItems();
		for (TitleItem titleBarItem : projectItems) {
			JFBrowser jfBrowser = (JFBrowser) titleBarItem.getData();
			jfBrowser.callJS("UpdateStyleBrush", jsonValue);
		}
	}

	/**
	 * 添加一个记录
	 *
	 * @param projectRecords 记录
	 */
	private void addRecent(ProjectRecords projectRecords) {
		// A record not already in the list first replaces any entry with the same path. The oldest
		// entries at the end are then removed until fewer than projectMaximum remain, e.g. with a
		// maximum of 5 and 6 entries, indexes 5 and 4 go and the new record makes 5. Every call
		// stamps the record, sorts newest first and persists the list.
		if (!recents.contains(projectRecords)) {
			String path = projectRecords.getPath();
			Optional<ProjectRecords> optional = recents.stream().filter(recent -> recent.getPath().equals(path))
					.findFirst();
			if (optional.isPresent()) {
				recents.remove(optional.get());
			}
			for (int i = recents.size() - 1; i >= projectMaximum - 1; i--) {
				recents.remove(i);
			}
			projectRecords.setLastUpdateTime(new Date());
			recents.add(projectRecords);
		} else {
			projectRecords.setLastUpdateTime(new Date());
		}
		recents.sort((r1, r2) -> r2.getLastUpdateTime().compareTo(r1.getLastUpdateTime()));
		postWorkbenchClose();
	}

	/**
	 * @return 工程个数是否达到最大数量
	 */
	public boolean isProjectFull() {
		return windowTitleBar.isProjectFull();
	}

	/**
	 * 查找调试模式窗口
	 * 
	 * @param parent 父窗口
	 * @return true表示找到窗口，否则false
	 */
	public boolean focusDebugWindow(JFBrowser parent) {
		// The debug window is stored on the parent browser under DEBUG_MODULE. A live one is
		// restored and brought forward; a missing or disposed one clears the stored reference and
		// returns false.
		Shell debugModeShell = (Shell) parent.getData(DEBUG_MODULE);
		if (debugModeShell != null && !debugModeShell.isDisposed()) {
			if (debugModeShell.getMinimized()) {
				debugModeShell.setMinimized(false);
			}
			debugModeShell.open();
			debugModeShell.setActive();
			return true;
		}
		parent.setData(DEBUG_MODULE, null);
		return false;
	}

	/**
	 * 进入到调试模式
	 * 
	 * @param parent         父窗口
	 * @param projectRecords 项目记录
	 * @param arguments      参数，第一个为项目pid
	 */
	public void inToDebugMode(JFBrowser parent, ProjectRecords projectRecords, JSONArray arguments) {
		// At most one debug window per parent browser: an existing one is focused instead. The new
		// window loads the content page with pid, sid and modeType=debug, and its bridge only
		// handles CloseWindow (ProgramBlocked is accepted and ignored). Any failure clears the
		// parent's reference so a later attempt starts fresh.
		try {
			if (focusDebugWindow(parent)) {
				return;
			}
			String name = projectRecords.getName();
			Display display = shell.getDisplay();
			Shell debugModeShell = new Shell(display, SWT.SHELL_TRIM);
			debugModeShell.setImage(shell.getImage());
			debugModeShell.setText(MessageFormat.format(RCPResources.DebugModule, name));
			FillLayout fillLayout = new FillLayout();
			fillLayout.marginWidth = 0;
			fillLayout.marginHeight = 0;
			debugModeShell.setLayout(fillLayout);
			String pid = arguments.getString(0);
			String sid = projectRecords.getSid();
			String url = System.getProperty("content",
					"http://127.0.0.1:{0}/sscreen/html/sui-design/content/index.html");
			url = UrlUtil.create(url).append("port", "{0}").append("pid", pid).append("sid", sid)
					.append("modeType", "debug").language().version().buildTime().time().ai().toUrl();
			url = MessageFormat.format(url, String.valueOf(JFApplicationListener.getPort()));
			JFBrowser jfBrowser = new JFBrowser(debugModeShell, url) {

				@Override
				public void callJava(String method, JSONArray arguments, Java2JSCallback java2jsCallback) {
					String args = arguments.toJSONString();
					try {
						log.info("Call debug mode java " + method);
						switch (method) {
						case "ProgramBlocked":
							break;
						case "CloseWindow":
							debugModeShell.close();
							break;
						default:
							log.error("Unconfigured functions " + method + "-" + args);
							break;
						}
					} catch (Exception e) {
						log.error("JSCallback debug mode error " + method + "-" + args, e);
					}
				}
			};
			// 计算居中的位置
			Rectangle displayBounds = shell.getMonitor().getClientArea();
			Point size = shell.getSize();
			int x = 0;
			int y = 0;
			int width = size.x;
			int height = size.y;
			// Centers a window of the main shell's size on its monitor, capped to the client area,
			// e.g. width 1280 on a 1920 area at x 0 gives x 320. The window is then maximized.
			x = displayBounds.x + (displayBounds.width - Math.min(size.x, displayBounds.width)) / 2;
			y = displayBounds.y + (displayBounds.height - Math.min(size.y, displayBounds.height)) / 2;
			// Closing the debug window clears the parent's reference, if the parent still exists,
			// and disposes the embedded browser.
			debugModeShell.addDisposeListener(new DisposeListener() {

				@Override
				public void widgetDisposed(DisposeEvent e) {
					if (!parent.isDisposed()) {
						parent.setData(DEBUG_MODULE, null);
					}
					jfBrowser.dispose();
				}
			});
			debugModeShell.setBounds(x, y, width, height);
			debugModeShell.setMaximized(true);
			debugModeShell.open();
			parent.setData(DEBUG_MODULE, debugModeShell);// 保存调试框
		} catch (Exception e) {
			parent.setData(DEBUG_MODULE, null);
			log.error("Open debug mode error", e);
		}
	}

	/**
	 * 保存已经创建了的流程配置
	 * 
	 * @param sessionId sessionId
	 * @param flowData  流程数据
	 * @throws Exception Exception
	 */
	public void saveJfFlow(String sessionId, String flowData) throws Exception {
		// Selects the session before reading it, updates the cached flow data and writes the same
		// text to config/flowConfig.fc, creating the directory when needed.
		SessionUtil.setSessionId(sessionId);
		WebSession session = SessionUtil.getSession();
		File configDirectory = new File(FileUtil.toFullPath(session, "config"));
		configDirectory.mkdirs();
		CacheDataVo cacheData = CacheDataUtil.getCacheData(session);
		cacheData.setFlow(JSONObject.parseObject(flowData));
		FileUtil.saveFile(new File(configDirectory, "flowConfig.fc"), flowData);
	}

	/**
	 * 复制自定义模块数据
	 *
	 * @param mainSession   主要的sessionId
	 * @param sourceSession 来源的sessionId
	 * @param workers       工作模块数据
	 *
	 * @return 每个工作模块对应的模块数据
	 */
	public JSONObject copyCustomModule(String mainSession, String sourceSession, JSONObject workers) {
		// Starts with every worker id mapped to null; workers that are skipped or fail keep null.
		// Modules already in the main project's module directory are indexed by MD5. A source
		// module with the same MD5 reuses that file and renames the worker's defaultName.
		// Otherwise it is written as a new file, or under a free generated name when a same-named
		// file holds different content or cannot be read. A missing source module directory leaves
		// all results null.
		JSONObject result = workers.keySet().stream().collect(JSONObject::new, (obj, key) -> obj.put(key, null),
				JSONObject::putAll);
		try {
			SessionUtil.setSessionId(sourceSession);
			String sourceProjectPath = SessionUtil.getSession().getProjectPath();
			File sourceModuleDirectory = new File(sourceProjectPath + File.separator + "module");
			if (sourceModuleDirectory.exists()) {
				SessionUtil.setSessionId(mainSession);
				String projectPath = SessionUtil.getSession().getProjectPath();
				File moduleDirectory = new File(projectPath + File.separator + "module");
				moduleDirectory.mkdirs();
				Collection<File> files = FileUtils.listFiles(moduleDirectory, null, false);
				List<String> names = new ArrayList<>();
				Map<String, List<CustomModuleVo>> sourceCustomModuleVos = new HashMap<>();
				for (File file : files) {
					names.add(file.getName());
					CustomModuleVo customModuleVo = CustomModuleUtil.findVo(file.getPath());
					String md5 = customModuleVo.getMd5();
					if (!sourceCustomModuleVos.containsKey(md5)) {
						sourceCustomModuleVos.put(md5, new ArrayList<>());
					}
					sourceCustomModuleVos.get(md5).add(customModuleVo);
				}
				// getExtension returns "edr" here, the extension passed to createName.
				String extension = FilenameUtils.getExtension(".edr");
				for (Map.Entry<String, Object> entry : workers.entrySet()) {
					String workerId = entry.getKey();
					JSONObject worker = (JSONObject) entry.getValue();
					try {
						String sourceModuleName = worker.getString("defaultName");
						File sourceModuleFile = new File(sourceModuleDirectory, sourceModuleName + ".edr");
						if (!sourceModuleFile.exists()) {
							continue;
						}
						CustomModuleVo sourceCustomModuleVo = CustomModuleUtil.findVo(sourceModuleFile.getPath());
						com.jf.serialscreen.service.info.CustomModule customModule = new com.jf.serialscreen.service.info.CustomModule();
						BeanMapper.copy(sourceCustomModuleVo, customModule);
						String md5 = customModule.getMd5();
						List<CustomModuleVo> customModuleVos = sourceCustomModuleVos.get(md5);
						if (customModuleVos != null && !customModuleVos.isEmpty()) {// 表示模块已经存在，直接使用已经存在的模块
							CustomModuleVo customModuleVo = customModuleVos.get(0);
							String newDefaultName = FilenameUtils.getBaseName(customModuleVo.getName());
							worker.put("defaultName", newDefaultName);
							sourceCustomModuleVo.setName(newDefaultName);
							sourceCustomModuleVo.setPath(customModuleVo.getPath());
						} else {
							File moduleFile = new File(moduleDirectory, sourceModuleName + ".edr");
							boolean renameCreateNewFile = false;
							if (moduleFile.exists()) {
								try {
									CustomModuleVo customModuleVo = CustomModuleUtil.findVo(moduleFile.getPath());
									renameCreateNewFile = !customModuleVo.getMd5()
											.equals(sourceCustomModuleVo.getMd5());
								} catch (CoreException e) {
									renameCreateNewFile = true;
								}
							}
							if (renameCreateNewFile) {
								String newName = FileUtil.createName(names, sourceModuleName, extension);
								moduleFile = new File(moduleDirectory, newName);
								// createNewFile fails when the file already exists, so an
								// identical file with the same name is left as is and the result
								// keeps the source path and name.
								if (moduleFile.createNewFile()) {
									FileUtil.saveFile(moduleFile, JSONObject.toJSONString(customModule));
									sourceCustomModuleVo.setName(FilenameUtils.getBaseName(newName));
									sourceCustomModuleVo.setPath(moduleFile.getPath());
								}
							} else {
								if (moduleFile.createNewFile()) {
									FileUtil.saveFile(moduleFile, JSONObject.toJSONString(customModule));
									sourceCustomModuleVo.setPath(moduleFile.getPath());
								}
							}
						}
						result.put(workerId, sourceCustomModuleVo);
					} catch (Exception e) {
						log.error("Copy module '" + worker.toJSONString() + "' error session '" + sourceSession + "'", e);
					}
				}
			}
		} catch (Exception e) {
			log.error("Copy modules error", e);
		}
		return result;
	}

	public List<CustomModuleWithHistory> checkModuleConvert(JSONArray modules, JSONArray moduleWorks) {
		List<CustomModuleWithHistory> result = new ArrayList<>();
		// Maps each work's defaultName to its md5, with a null md5 as the empty string and the
		// later entry winning for duplicate names. A module whose name is present with a different
		// MD5 is returned with that value as its old MD5. For example, name "A" recorded with "x"
		// and a module "A" with "y" yields one entry with old MD5 "x". Modules with no matching
		// work are skipped.
		Map<String, String> workMap = moduleWorks.stream().map(obj -> (JSONObject) obj)
				.map(obj -> obj.getJSONObject("properties")).filter(Objects::nonNull)
				.collect(Collectors.toMap(item -> item.getString("defaultName"),
						item -> item.getString("md5") == null ? "" : item.getString("md5"), (v1, v2) -> v2));
		for (int i = 0; i < modules.size(); i++) {
			JSONObject moduleWork = modules.getJSONObject(i);
			CustomModuleVo customModuleVo = moduleWork.toJavaObject(CustomModuleVo.class);
			String name = customModuleVo.getName();
			if (workMap.containsKey(name)) {
				String md5 = workMap.get(name);
				String fmd5 = customModuleVo.getMd5();
				if (!md5.equals(fmd5)) {
					CustomModuleWithHistory customModuleWithHistory = new CustomModuleWithHistory();
					BeanMapper.copy(customModuleVo, customModuleWithHistory);
					customModuleWithHistory.setOldMd5(md5);
					result.add(customModuleWithHistory);
				}
			}
		}
		return result;
	}
}
