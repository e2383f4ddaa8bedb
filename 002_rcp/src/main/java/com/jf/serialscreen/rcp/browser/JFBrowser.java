/*
 * Embeds a web page in an SWT composite and links it to Java in both directions. On macOS it uses
 * an SWT Browser and injects a JavaScript shim that sends CallJava and JsResult requests through
 * one BrowserFunction. On other systems a background thread builds a JCEF browser, hosts its AWT
 * component in an SWT_AWT frame, and registers message routers, a request handler serving a local
 * API, and focus, key and load handlers. Page requests on both paths end in callJava, and
 * Java-to-page calls go through callJavascript. callJSWithResult blocks on a latch keyed by a
 * random sid until completeJsResult releases it. A static block configures the shared
 * CefAppBuilder before any instance builds the CefApp from it.
 */
package com.jf.serialscreen.rcp.browser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.bridge.ICallJava;
import com.jf.serialscreen.rcp.browser.bridge.JFCefMessageRouterHandler;
import com.jf.serialscreen.rcp.browser.bridge.JSBridge;
import com.jf.serialscreen.rcp.browser.bridge.Java2JSCallback;
import com.jf.serialscreen.rcp.browser.cef.ContextMenuHandler;
import com.jf.serialscreen.rcp.browser.cef.DevToolsDialog;
import com.jf.serialscreen.rcp.browser.handler.CustomLifeSpanHandler;
import com.jf.serialscreen.rcp.browser.handler.JSActiveEventChannel;
import com.jf.serialscreen.rcp.browser.request.JFRequestHandler;
import com.jf.serialscreen.rcp.browser.router.JSApiRouter;
import com.jf.serialscreen.rcp.handler.FullScreenHandler;
import com.jf.serialscreen.rcp.os.DisplayInfo;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.rcp.util.DataCacheUtil;
import com.jf.serialscreen.rcp.util.EclipseContextUtil;
import com.jf.serialscreen.rcp.view.BrowserPart;
import com.jf.serialscreen.rcp.vo.StyleBrush;
import com.jf.serialscreen.rcp.window.core.PanelComposite;
import com.jf.serialscreen.service.util.Base64Util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import me.friwi.jcefmaven.CefAppBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.CefSettings;
import org.cef.OS;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefFocusHandler;
import org.cef.handler.CefFocusHandlerAdapter;
import org.cef.handler.CefKeyboardHandler;
import org.cef.handler.CefKeyboardHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.misc.EventFlags;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.swt.SWT;
import org.eclipse.swt.awt.SWT_AWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class JFBrowser extends PanelComposite implements ICallJava {
	private static final Log log = LogFactory.getLog(JFBrowser.class);

	/**
	 * Shared by all instances; its settings are fixed once in the static block, and
	 * initializeCefComponents calls build() on it.
	 */
	private static final CefAppBuilder builder = new CefAppBuilder();
	private CefBrowser browser;
	private CefClient client;
	private Frame frame;
	private Component component;
	private final JSBridge jsBridge = new JSBridge();
	/**
	 * Random per instance; it is written into the page as window.__APP_TOKEN__ after every load
	 * end and passed to JFRequestHandler.
	 */
	private final String securityToken = UUID.randomUUID().toString();
	/**
	 * The methods of the dispatch (JFBrowserFactory and the pages' CallJavaCallBack) the local API routes.
	 */
	private static final String[] API_METHODS = {"StudyIrCommand", "CheckModuleConvert", "HasAiKey", "SaveAiConfig",
			"ChooseModuleFile", "FocusTab", "UnescapeJavaScriptFunction", "UnescapeJava", "CheckBoolExpression",
			"CheckOperateExpression", "InstallRepository", "ExecuteInstall", "ExecuteUpgrade", "SetLang", "GetCopyCache",
			"SetCopyCache", "GetLocalStorage", "SetLocalStorage", "CheckIDEUpdate", "GetColor", "GetFilePath", "SelectImage",
			"OpenModuleInfo", "SaveJfFlow", "CopyCustomModule", "ProgramBlocked", "ImportFile", "ExportFile", "GetDirectory",
			"SetStyleBrush", "FocusDebugWindow", "InToDebugMode", "GetRecentProjects", "SetDirty", "ExportProjectPackage",
			"OpenBrowser", "OpenReleaseNotes", "Reload", "Close", "SaveEnd", "ExitIDE", "RestartIDE", "StartSearchIP",
			"StartServe", "RunProgram", "StopServe"};
	/**
	 * Set only on the macOS path; on other systems callJavascript and reload branch on the OS
	 * before they would touch it.
	 */
	private Browser swtBrowser;
	private BrowserFunction swtBridgeFunction;
	// callJSWithResult 等待页面通过 JsResult 返回的结果，key 为调用 id
	private final Map<String, JFCountDownLatch> countDownLatchs = new HashMap<>();

	static {
		CefSettings settings = builder.getCefSettings();
		// Chooses windowed rendering, so the browser comes as a native AWT component that the
		// frame built in initializeCefComponents can host.
		settings.windowless_rendering_enabled = false;
		if (Platform.inDevelopmentMode() || "debug".equals(System.getProperty("run"))) {
			// Remote debugging is opened only in development mode or when the system property run
			// equals "debug".
			settings.remote_debugging_port = 9222;
		}

		builder.addJcefArgs("--high-dpi-support=1");
		builder.addJcefArgs("persist_user_preferences=false");
		builder.addJcefArgs("--log-level=3");
		if (OS.isLinux()) {
			// Chromium's sandbox cannot start as root
			builder.addJcefArgs("--no-sandbox");
		}
		try {
			// In development mode the install directory comes from the jcef system property;
			// without it the builder keeps its default.
			if (Platform.inDevelopmentMode()) {
				String jcefPath = System.getProperty("jcef");
				if (jcefPath != null) {
					builder.setInstallDir(new File(jcefPath));
				}
			} else {
				boolean debugFlag = "debug".equals(System.getProperty("run"));
				if (!debugFlag) {
					// Outside debug runs, JCEF logging is cut down to warnings and above.
					settings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_WARNING;
				}

				URL url = Platform.getInstallLocation().getURL();
				if (url != null) {
					// Turns the install location URL into a directory and derives the bundle and
					// cache paths from it, e.g. a root of /opt/app gives /opt/app/jcef-bundle and
					// /opt/app/jcef-bundle/cache off macOS.
					File installRoot = URIUtil.toFile(URIUtil.toURI(url));
					File jcefBundleDir = resolveJcefInstallDir(installRoot);
					File cacheDir = resolveJcefCacheDir(jcefBundleDir);
					// Either call can throw IllegalStateException; the catch below logs it and
					// leaves the builder with whatever was set before.
					ensureDirectoryExists(jcefBundleDir, "JCEF install");
					ensureDirectoryExists(cacheDir, "JCEF cache");
					settings.root_cache_path = cacheDir.getAbsolutePath();
					builder.setInstallDir(jcefBundleDir);
					log.info("JCEF install dir: " + jcefBundleDir.getAbsolutePath());
					log.info("JCEF cache dir: " + cacheDir.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			// Log the exception but don't fail initialization
			// The installation directory will be checked during runtime
			// when the CefApp is actually built
			log.warn("Error setting JCEF installation directory, will check during runtime", e);
		}
	}

	public JFBrowser(Composite parent, String url) {
		// The non-mac composite must be SWT.EMBEDDED so SWT_AWT.new_Frame can attach an AWT frame
		// to it later.
		super(parent, OS.isMacintosh() ? SWT.NONE : (SWT.EMBEDDED | SWT.NO_BACKGROUND));
		if (OS.isMacintosh()) {
			initSwtBrowser(parent, url);
			return;
		}
		// Returns before the browser exists; until the init thread finishes, browser, frame and
		// component stay null, so callJavascript and doLayoutAwt do nothing.
		initCefAsync(parent, url);
	}

	private void initSwtBrowser(Composite parent, String url) {
		setLayout(new FillLayout());
		swtBrowser = new Browser(this, SWT.NONE);
		// The shim passes the router name, the request string and a callback id; a missing or null
		// argument becomes an empty string.
		swtBridgeFunction = new BrowserFunction(swtBrowser, "__eaideCallJava") {
			@Override
			public Object function(Object[] arguments) {
				String routerName = arguments == null || arguments.length <= 0 || arguments[0] == null
						? StringUtils.EMPTY : String.valueOf(arguments[0]);
				String request = arguments == null || arguments.length <= 1 || arguments[1] == null
						? StringUtils.EMPTY : String.valueOf(arguments[1]);
				// An id of -1 means no page callback will be resolved for this call.
				int callbackId = parseCallbackId(arguments);
				handleSwtBridge(routerName, request, callbackId);
				return null;
			}
		};
		// Runs after every completed load, because a new document loses the window globals the
		// shim defines, so the shim is reinstalled each time.
		swtBrowser.addProgressListener(new ProgressAdapter() {
			@Override
			public void completed(ProgressEvent event) {
				installSwtBridge();
				updateStyleBrush();
				adjustLayoutForDisplay(parent.getShell());
			}
		});
		swtBrowser.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// The SWT path has no CefBrowser or focus source, so onFocus gets nulls here.
				onFocus(null, null);
			}
		});
		swtBrowser.setUrl(url);
	}

	/**
	 * SWT hands JavaScript numbers over as Number objects, so e.g. 3.0 becomes 3; a string is
	 * parsed, and "abc", a null or a missing third argument give -1.
	 */
	private int parseCallbackId(Object[] arguments) {
		if (arguments == null || arguments.length < 3 || arguments[2] == null) {
			return -1;
		}
		Object value = arguments[2];
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		try {
			return Integer.parseInt(String.valueOf(value));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Requests here are plain JSON, not Base64 as on the CEF JsResult router. Errors from JsResult
	 * or CallJava still reach the page's onSuccess, carried inside an OperateStatus.failure; only
	 * an unknown router name takes the onFailure path.
	 */
	private void handleSwtBridge(String routerName, String request, int callbackId) {
		if ("JsResult".equals(routerName)) {
			try {
				completeJsResult(request);
				resolveSwtCallbackSuccess(callbackId, JSON.toJSONString(OperateStatus.defaultSuccess()));
			} catch (Exception e) {
				resolveSwtCallbackSuccess(callbackId, JSON.toJSONString(OperateStatus.failure(e.getMessage())));
			}
			return;
		}
		if (!"CallJava".equals(routerName)) {
			resolveSwtCallbackFailure(callbackId, "Unknown router: " + routerName);
			return;
		}

		try {
			JSONObject arguments = JSON.parseObject(request);
			String method = arguments.getString("method");
			JSONArray params = arguments.getJSONArray("params");
			// The callback answers the page by resolving the same callback id with whatever value
			// callJava produces.
			callJava(method, params, Java2JSCallback.create(value -> resolveSwtCallbackSuccess(callbackId, value), null));
		} catch (Exception e) {
			resolveSwtCallbackSuccess(callbackId, JSON.toJSONString(OperateStatus.failure(e.getMessage())));
		}
	}

	/**
	 * The shim gives the page the same window.CallJava and window.JsResult calls, taking request,
	 * onSuccess and onFailure, that the CEF message routers define. Ids come from a counter that
	 * survives reinstalls through the || defaults. __eaideResolveBridge deletes an id before
	 * calling back, so each id is answered at most once, and a Cancel makes a later answer a
	 * no-op.
	 */
	private void installSwtBridge() {
		callJavascript("""
				(function(){
				  window.__eaideBridgeCallbacks = window.__eaideBridgeCallbacks || {};
				  window.__eaideBridgeSeq = window.__eaideBridgeSeq || 1;
				  window.__eaideResolveBridge = function(id, success, payload, code, message){
				    var callback = window.__eaideBridgeCallbacks[id];
				    if (!callback) {
				      return;
				    }
				    delete window.__eaideBridgeCallbacks[id];
				    if (success) {
				      if (callback.onSuccess) {
				        callback.onSuccess(payload == null ? '' : String(payload));
				      }
				    } else if (callback.onFailure) {
				      callback.onFailure(code || -1, message || 'Bridge error');
				    }
				  };
				  window.CallJava = function(options){
				    var id = window.__eaideBridgeSeq++;
				    window.__eaideBridgeCallbacks[id] = options || {};
				    window.__eaideCallJava('CallJava', options && options.request ? String(options.request) : '', id);
				    return id;
				  };
				  window.CallJavaCancel = function(id){
				    delete window.__eaideBridgeCallbacks[id];
				  };
				  window.JsResult = function(options){
				    var id = window.__eaideBridgeSeq++;
				    window.__eaideBridgeCallbacks[id] = options || {};
				    window.__eaideCallJava('JsResult', options && options.request ? String(options.request) : '', id);
				    return id;
				  };
				  window.JsResultCancel = function(id){
				    delete window.__eaideBridgeCallbacks[id];
				  };
				})();
				""");
	}

	private void resolveSwtCallbackSuccess(int callbackId, String payload) {
		if (callbackId < 0) {
			return;
		}
		// The payload is JSON-encoded into a JavaScript string literal so quotes and newlines are
		// escaped, e.g. {"a":1} is sent as "{\"a\":1}".
		callJavascript("window.__eaideResolveBridge(" + callbackId + ",true," + JSON.toJSONString(payload) + ",0,'');");
	}

	private void resolveSwtCallbackFailure(int callbackId, String message) {
		if (callbackId < 0) {
			return;
		}
		// Failures reach the page's onFailure with code -1 and the JSON-escaped message.
		callJavascript("window.__eaideResolveBridge(" + callbackId + ",false,'',-1," + JSON.toJSONString(message) + ");");
	}

	private void initCefAsync(Composite parent, String url) {
		Display display = parent.getShell().getDisplay();
		Shell shell = parent.getShell();
		// Any Throwable is only logged, so a failed start leaves the composite empty with browser
		// still null.
		new Thread(() -> {
			try {
				initializeCefComponents(display, shell, url);
			} catch (Throwable e) {
				log.error("Initialize cef components error", e);
			}
		}, "jcef-init-thread").start();
	}

	/**
	 * Off macOS the bundle sits under the install root; on macOS it goes to
	 * ~/Desktop/<product>/jcef-bundle.
	 */
	private static File resolveJcefInstallDir(File installRoot) {
		if (!OS.isMacintosh()) {
			return new File(installRoot, "jcef-bundle");
		}
		String productName = resolveProductName(installRoot);
		return new File(new File(System.getProperty("user.home"), "Desktop"),
				productName + File.separator + "jcef-bundle");
	}

	private static File resolveJcefCacheDir(File jcefBundleDir) {
		if (!OS.isMacintosh()) {
			return new File(jcefBundleDir, "cache");
		}
		// On macOS the cache is a sibling of the bundle, e.g. ~/Desktop/<product>/cache/jcef.
		File productDir = jcefBundleDir.getParentFile();
		return new File(new File(productDir, "cache"), "jcef");
	}

	/**
	 * Climbs past Eclipse, MacOS and Contents directories, so
	 * /Applications/Foo.app/Contents/Eclipse yields Foo.app and then Foo. If every ancestor
	 * matches, cursor ends null and the root's own name is kept; a blank result falls back to a
	 * fixed default.
	 */
	private static String resolveProductName(File installRoot) {
		String productName = installRoot.getName();
		File cursor = installRoot;
		while (cursor != null && isMacBundleMetadataDir(cursor.getName())) {
			cursor = cursor.getParentFile();
		}
		if (cursor != null) {
			productName = cursor.getName();
		}
		if (productName.endsWith(".app")) {
			productName = productName.substring(0, productName.length() - 4);
		}
		if (StringUtils.isBlank(productName)) {
			productName = "EAIDE";
		}
		return productName;
	}

	private static boolean isMacBundleMetadataDir(String dirName) {
		return "Eclipse".equalsIgnoreCase(dirName) || "MacOS".equalsIgnoreCase(dirName)
				|| "Contents".equalsIgnoreCase(dirName);
	}

	private static void ensureDirectoryExists(File dir, String label) {
		if (dir.exists()) {
			return;
		}
		// A failed mkdirs is accepted when the directory exists anyway, e.g. when it was created
		// concurrently between the two checks.
		if (!dir.mkdirs() && !dir.exists()) {
			throw new IllegalStateException("Unable to create " + label + " directory: " + dir.getAbsolutePath());
		}
	}

	/**
	 * Runs on the init thread, and the order matters: the client comes first, the frame is built
	 * on the SWT thread with syncExec, the browser component is added on the AWT thread, and only
	 * then are routers and handlers added, since ContextMenuHandler needs the frame.
	 */
	private void initializeCefComponents(Display display, Shell shell, String url) throws Exception {
		CefApp cefApp = builder.build();
		this.client = cefApp.createClient();

		boolean debugFlag = "debug".equals(System.getProperty("run"));
		this.client.addDisplayHandler(new CefDisplayHandlerAdapter() {

			@Override
			public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message,
					String source, int line) {
				// Returning true keeps CEF from printing page console messages; in debug runs
				// false lets them through.
				if (debugFlag) return false;

				return true;
			}
		});
		display.syncExec(()-> {
			// 组合
			frame = SWT_AWT.new_Frame(this);
			frame.setVisible(true);
		});

		createBrowserOnAwtThread(url);

		configureMessageRouters(display);
		configureEventHandlers(display, shell);

		doLayoutAwtFrame();
		schedulePostInitializationLayout(display, shell);
	}

	private void createBrowserOnAwtThread(String url) throws Exception {
		AtomicReference<Throwable> errorRef = new AtomicReference<>();

		// invokeAndWait blocks this thread until the browser exists; failures inside the AWT task
		// are kept in errorRef and rethrown here, wrapped.
		EventQueue.invokeAndWait(() -> {
			try {
				browser = client.createBrowser(url, false, false);
				component = browser.getUIComponent();

				// The component is attached only when the SWT frame was created; doLayoutAwt later
				// skips its work while either is null.
				if (frame != null && component != null) {
					frame.add(component);
					frame.validate();
					frame.doLayout();
				}
			} catch (Throwable t) {
				errorRef.set(t);
			}
		});

		if (errorRef.get() != null) {
			throw new RuntimeException("Error creating browser on AWT thread", errorRef.get());
		}
	}

	private void configureMessageRouters(Display display) {
		configureCallJavaRouter(display);
		configureJsResultRouter();
	}

	/**
	 * JsResult 路由：页面返回 callJSWithResult 的结果，请求为 Base64 的 {sid, result}
	 */
	private void configureJsResultRouter() {
		CefMessageRouter.CefMessageRouterConfig jsResultConfig = new CefMessageRouter.CefMessageRouterConfig("JsResult", "JsResultCancel");
		CefMessageRouter jsResultRouter = CefMessageRouter.create(jsResultConfig);
		jsResultRouter.addHandler(new com.jf.serialscreen.rcp.browser.handler.JFCefMessageRouterHandler() {
			@Override
			public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long queryId, String request, boolean persistent, Java2JSCallback callback) {
				try {
					// A blank request is passed on undecoded, and completeJsResult ignores it.
					completeJsResult(StringUtils.isBlank(request) ? request : Base64Util.decode(request));
					callback.callValue(OperateStatus.defaultSuccess());
				} catch (Exception e) {
					callback.callValue(OperateStatus.failure(e.getMessage()));
				}
				// Returning true marks every JsResult query as handled by this router.
				return true;
			}
		}, true);
		client.addMessageRouter(jsResultRouter);
	}

	/**
	 * remove() completes each sid at most once; sids that are unknown or already timed out are
	 * ignored. The result is stored before countDown so the woken waiter reads it. Parse errors
	 * propagate to the caller, which reports them as a failure.
	 */
	private void completeJsResult(String request) {
		if (StringUtils.isBlank(request)) {
			return;
		}
		JSONObject result = JSON.parseObject(request);
		String sid = result.getString("sid");
		synchronized (countDownLatchs) {
			JFCountDownLatch countDownLatch = countDownLatchs.remove(sid);
			if (countDownLatch != null) {
				countDownLatch.setResult(result.getString("result"));
				countDownLatch.countDown();
			}
		}
	}

	private void configureCallJavaRouter(Display display) {
		// The event channel is created only here, on the CEF path, and callJavascript also sends
		// its scripts through it.
		jsActiveEventChannel = new JSActiveEventChannel(display, this);
		client.addLifeSpanHandler(new CustomLifeSpanHandler(jsActiveEventChannel));

		CefMessageRouter.CefMessageRouterConfig callJavaConfig = new CefMessageRouter.CefMessageRouterConfig("CallJava", "CallJavaCancel");
		CefMessageRouter callJavaRouter = CefMessageRouter.create(callJavaConfig);

		callJavaRouter.addHandler(new JFCefMessageRouterHandler(display,this,jsActiveEventChannel),true);
		client.addMessageRouter(callJavaRouter);
	}

	private void configureEventHandlers(Display display, Shell shell) {
		client.addFocusHandler(new CefFocusHandlerAdapter() {
			@Override
			public boolean onSetFocus(CefBrowser browser, FocusSource source) {
				onFocus(browser, source);
				return super.onSetFocus(browser, source);
			}
		});

		client.addContextMenuHandler(new ContextMenuHandler(frame));
		client.addKeyboardHandler(createKeyboardHandler(shell));
		client.addLoadHandler(createLoadHandler(display, shell));

		// The request handler gets the same token that is injected into the page, plus the API
		// router built below.
		client.addRequestHandler(new JFRequestHandler(securityToken, jsBridge, createApiRouter(display)));
	}

	/**
	 * The page's local API (/api/message and /api/message/async) hands each method to callJava.
	 */
	private JSApiRouter createApiRouter(Display display) {
		JSApiRouter router = JSApiRouter.router();
		// Each method is registered twice; the sync form only delegates to the router's routeAsync
		// for that method.
		for (String method : API_METHODS) {
			// callJava runs on the SWT UI thread rather than the thread that got the request; its
			// Base64 payload is decoded and parsed into an OperateStatus for the router callback.
			router.registerAsync(method, (cefBrowser, arguments, callback) -> display.asyncExec(() -> callJava(method, arguments,
					Java2JSCallback.create(payload -> callback.success(JSON.parseObject(Base64Util.decode(payload), OperateStatus.class)), null))));
			router.registerSync(method, (cefBrowser, arguments) -> router.routeAsync(cefBrowser, method, arguments));
		}
		return router;
	}

	private CefKeyboardHandlerAdapter createKeyboardHandler(Shell shell) {
		return new CefKeyboardHandlerAdapter() {
			@Override
			public boolean onKeyEvent(CefBrowser browser, CefKeyEvent keyEvent) {
				// F5 and Ctrl+R key-downs are consumed by returning true, so the page cannot be
				// reloaded from the keyboard.
				if (keyEvent.type == CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN) {
					if (keyEvent.windows_key_code == KeyEvent.VK_F5)

						return true;

					if ((keyEvent.modifiers & EventFlags.EVENTFLAG_CONTROL_DOWN) != 0 && keyEvent.windows_key_code == KeyEvent.VK_R)
						return true;

				}
				// The dev tools dialog is created once, lazily, and only in development, debug or
				// run=debug sessions; elsewhere F12 in triggerKeyEvent finds it null.
				if (Platform.inDevelopmentMode() || Platform.inDebugMode() || "debug".equals(System.getProperty("run")))
					devToolsDlg = devToolsDlg == null ? new DevToolsDialog(frame, browser) : devToolsDlg;

				return triggerKeyEvent(shell, browser, keyEvent, frame);
			}
		};
	}

	private CefLoadHandlerAdapter createLoadHandler(Display display, Shell shell) {
		return new CefLoadHandlerAdapter() {
			@Override
			public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
				// Load end arrives off the UI thread, so the work is moved to the display, and it
				// stops if the composite was disposed meanwhile.
				display.asyncExec(() -> {
					if (isDisposed())
						return;

					browser.executeJavaScript("window.__APP_TOKEN__ = '" + securityToken + "';", "url", 0);
					updateStyleBrush();
					adjustLayoutForDisplay(shell);
				});
			}
		};
	}

	private void updateStyleBrush() {
		StyleBrush styleBrush = DataCacheUtil.getStyleBrush();
		if (styleBrush != null)
			callJS("UpdateStyleBrush", styleBrush.getValue());
	}

	private void adjustLayoutForDisplay(Shell shell) {
		if (shell.isDisposed())
			return;

		DisplayInfo displayInfo = EclipseContextUtil.getAdapter(DisplayInfo.class);
		Rectangle bounds = shell.getBounds();
		// On Windows at a scale of 1.75 or more the bounds are doubled before doLayoutAwt divides
		// by the scale, e.g. 1000x800 at 2.0 becomes 2000x1600 and then an AWT width of 1000.
		if (OS.isWindows() && displayInfo.scale >= 1.75d) {
			bounds.width *= 2;
			bounds.height *= 2;
		}

		doLayoutAwt(bounds.width, bounds.height, displayInfo.scale);
	}

	/**
	 * Blocks the init thread for 100 ms, then queues one more layout on the display; an interrupt
	 * cancels it and restores the interrupt flag.
	 */
	private void schedulePostInitializationLayout(Display display, Shell shell) {
		try {
			Thread.sleep(100);
			display.asyncExec(() -> adjustLayoutForDisplay(shell));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			log.warn("Post-initialization layout scheduling interrupted", e);
		}
	}

	@Override
	public void dispose() {
		if (!isBlockOnce())
			return;
		// Runs on both paths; the macOS branch then frees only the BrowserFunction before the SWT
		// dispose.
		jsBridge.shutdown();

		if (OS.isMacintosh()) {
			if (swtBridgeFunction != null) {
				swtBridgeFunction.dispose();
				swtBridgeFunction = null;
			}
			super.dispose();
			return;
		}

		// Once CEF has terminated, closing the browser, client and frame is skipped and only the
		// SWT side is disposed.
		if (isCefTerminated()) {
			super.dispose();
			return;
		}

		if (devToolsDlg != null) {
			devToolsDlg.dispose();
		}

		devToolsDlg = null;

		// Browser, client and frame are released in that order, each one quietly, so one failure
		// does not stop the rest and super.dispose always runs.
		disposeQuietly(browser, b -> b.close(true));
		disposeQuietly(client, CefClient::dispose);
		disposeQuietly(frame, Window::dispose);
		super.dispose();
	}

	private <T> void disposeQuietly(T resource, ResourceDisposer<T> disposer) {
		if (resource != null) {
			try {
				disposer.dispose(resource);
			} catch (Throwable ignore) {
			}
		}
	}

	/**
	 * If the state cannot be read, CEF is treated as still running so the full teardown is
	 * attempted.
	 */
	private boolean isCefTerminated() {
		try {
			// 检查是否已经停止
			if (CefApp.getState() == org.cef.CefApp.CefAppState.TERMINATED) {
				return true;
			}
			return false;
		} catch (Throwable t) {
			// 如果在检查状态时发生异常，假设CEF仍然活动
			return false;
		}
	}

	/**
	 * Called from the CEF focus handler and, with null arguments, from the SWT focus listener.
	 */
	public void onFocus(CefBrowser browser, CefFocusHandler.FocusSource source) {
	}

	/**
	 * 触发键盘事件
	 */
	private boolean triggerKeyEvent(Shell shell, CefBrowser browser, CefKeyboardHandler.CefKeyEvent keyEvent, Frame frame) {
		// 快捷键显示开发者工具
		if (keyEvent.windows_key_code == KeyEvent.VK_F12 && devToolsDlg != null)
			devToolsDlg.setVisible(true);
		// Every key event calls FullScreenHandler, with a flag that is true only for a raw
		// key-down with this native key code.
		boolean isFullScreenKey = keyEvent.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
				&& keyEvent.native_key_code == 5701633;
		FullScreenHandler.execute(shell, isFullScreenKey);

		// Returning false lets CEF go on handling the key normally.
		return false;
	}

	private void callJavascript(String javascript) {
		// Nothing is sent once the widget is disposed or while CallJavaUtil.KEEP_COMMUNICATION is
		// false.
		if (isDisposed() || !CallJavaUtil.KEEP_COMMUNICATION)
			return;

		if (OS.isMacintosh()) {
			if (swtBrowser == null || swtBrowser.isDisposed())
				return;
			// The check is repeated inside the queued runnable, because the browser may be
			// disposed before it runs.
			getDisplay().asyncExec(() -> {
				try {
					if (swtBrowser == null || swtBrowser.isDisposed())
						return;
					// the event channel is only created for the CEF browser
					if (jsActiveEventChannel == null)
						swtBrowser.execute(javascript);
					else
						jsActiveEventChannel.execute(() -> swtBrowser.execute(javascript));
				} catch (Throwable t) {
					log.warn("JavaScript execution error", t);
				}
			});
			return;
		}

		if (browser == null) {
			return;
		}
		try {
			jsActiveEventChannel.execute(() -> browser.executeJavaScript(javascript, "url", 0));
		} catch (Throwable t) {
			log.warn("JavaScript execution error", t);
		}
	}

	/**
	 * <p>
	 * 调用JS
	 * </p>
	 * 
	 * @param method 方法名
	 * @param params JS参数
	 */
	public void callJS(String method, Object... params) {
		// With no params, callJS("X") sends Java2Js("X"); with params, callJS("X", 1, "a")
		// Base64-encodes the JSON [1,"a"], so no quote in the data can break the string literal.
		String javascript = params.length == 0 ? "Java2Js(\"" + method + "\")"
				: "Java2Js(\"" + method + "\",\"" + Base64Util.encode(JSON.toJSONString(params)) + "\")";
		callJavascript(javascript);
	}

	/**
	 * 调用JS并等待页面通过 JsResult 返回结果
	 *
	 * @return 结果，5 秒内未返回时为 null
	 */
	public String callJSWithResult(String method, Object... params) {
		String sid = UUID.randomUUID().toString();
		String javascript = params.length == 0 ? "Java2JsWithResult(\"" + sid + "\",\"" + method + "\")"
				: "Java2JsWithResult(\"" + sid + "\",\"" + method + "\",\"" + Base64Util.encode(JSON.toJSONString(params)) + "\")";
		JFCountDownLatch countDownLatch = new JFCountDownLatch(1);
		// The latch is registered before the script is sent, so even an immediate reply finds it.
		synchronized (countDownLatchs) {
			countDownLatchs.put(sid, countDownLatch);
		}
		callJavascript(javascript);
		try {
			// Blocks the caller for up to five seconds; on a timeout or interrupt the sid is
			// removed, so a late reply is dropped, and null is returned.
			if (countDownLatch.await(5, TimeUnit.SECONDS)) {
				return countDownLatch.getResult();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (countDownLatchs) {
			countDownLatchs.remove(sid);
		}
		return null;
	}

	/**
	 * A single-count latch that also carries the string the page returned.
	 */
	static class JFCountDownLatch extends CountDownLatch {
		private String result;

		public JFCountDownLatch(int count) {
			super(count);
		}

		public String getResult() {
			return result;
		}

		public void setResult(String result) {
			this.result = result;
		}
	}

	public void reload() {
		// macOS refreshes the SWT browser; elsewhere a null browser (still starting) is skipped
		// and reload errors are only logged.
		if (OS.isMacintosh()) {
			if (swtBrowser == null || swtBrowser.isDisposed())
				return;
			swtBrowser.refresh();
			return;
		}
		if (browser != null) {
			try {
				browser.reload();
			} catch (Throwable t) {
				log.warn("Browser reload failed", t);
			}
		}
	}

	@Override
	public void layout() {
		// The AWT frame is validated before the SWT layout runs.
		doLayoutAwtFrame();
		super.layout();
	}

	private void doLayoutAwtFrame() {
		if (frame != null) {
			frame.validate();
			frame.doLayout();
		}
	}

	private void doLayoutAwt(int workWidth, int workHeight, float scaleFactor) {
		if (frame == null || component == null)
			return;

		// Converts SWT pixels to AWT units and subtracts the part bar from the height, e.g. a
		// width of 1920 at scale 1.5 gives 1280, and the height becomes (height - barHeight) /
		// 1.5; casting truncates.
		int awtWidth = (int) (workWidth / scaleFactor);
		int awtHeight = (int) ((workHeight - BrowserPart.barHeight) / scaleFactor);
		log.info(String.format("S:%.2f W:%dx%d A:%dx%d", scaleFactor, workWidth, workHeight, awtWidth, awtHeight));
		frame.setSize(awtWidth, awtHeight);
		frame.validate();
		frame.doLayout();
		component.setSize(awtWidth, awtHeight);
	}

	/**
	 * Both bridges end here: the CEF and SWT CallJava routes and every local API method pass the
	 * method name, the JSON params and a callback that answers the page.
	 */
	@Override
	public void callJava(String method, JSONArray arguments, Java2JSCallback java2jsCallback) {
	}

	/**
	 * Lets disposeQuietly take method references such as CefClient::dispose or Window::dispose.
	 */
	@FunctionalInterface
	private interface ResourceDisposer<T> {
		void dispose(T resource);
	}

	/**
	 * Null on macOS, where callJavascript runs scripts on the SWT browser directly.
	 */
	private JSActiveEventChannel jsActiveEventChannel; // js 主动触发事件
	private DevToolsDialog devToolsDlg; // 开发人员工具
}
