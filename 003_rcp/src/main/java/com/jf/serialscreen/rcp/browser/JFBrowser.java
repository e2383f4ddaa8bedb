package com.jf.serialscreen.rcp.browser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jf.serialscreen.core.status.OperateStatus;
import com.jf.serialscreen.rcp.browser.handler.ContextMenuHandler;
import com.jf.serialscreen.rcp.browser.handler.DevToolsDialog;
import com.jf.serialscreen.rcp.browser.handler.JFCefMessageRouterHandler;
import com.jf.serialscreen.rcp.handler.FullScreenHandler;
import com.jf.serialscreen.rcp.os.DisplayInfo;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.rcp.util.DataCacheUtil;
import com.jf.serialscreen.rcp.util.EclipseContextUtil;
import com.jf.serialscreen.rcp.view.BrowserPart;
import com.jf.serialscreen.rcp.vo.StyleBrush;
import com.jf.serialscreen.rcp.window.core.PanelComposite;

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
import org.cef.handler.CefRequestHandlerAdapter;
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

public class JFBrowser extends PanelComposite {

    private static final Log log = LogFactory.getLog(JFBrowser.class);
    private static final CefAppBuilder builder =new CefAppBuilder();
    private CefBrowser browser;
    private CefClient client;
    private Frame frame;
    private Component component;
    private Browser swtBrowser;
    private BrowserFunction swtBridgeFunction;

    private final Map<String,JFCountDownLatch> countDownLatchs = new HashMap<String, JFCountDownLatch>();

    static{
        CefSettings settings = builder.getCefSettings();
        settings.windowless_rendering_enabled = false;
        settings.remote_debugging_port = 9222;
        // 支持高分倍屏幕(例如150%、200%缩放)
        builder.addJcefArgs("--high-dpi-support=1");
        // 禁用跨域检查
        builder.addJcefArgs("--disable-web-security");
        builder.addJcefArgs("persist_user_preferences=false");
        // 设置CEF日志级别
        builder.addJcefArgs("--log-level=3");
        try{
            if(Platform.inDevelopmentMode()){
                String jcef = System.getProperty("jcef");
                if(jcef != null){
                    builder.setInstallDir(new File(jcef));
                }
            }else{
                // 在部署环境检测是否有 debug 参数来开启详细日志
                boolean debugFlag = "debug".equals(System.getProperty("run"));
                if(!debugFlag){
                    settings.log_severity = CefSettings.LogSeverity.LOGSEVERITY_WARNING;
                }
                URL url = Platform.getInstallLocation().getURL();
                if(url!=null) {
                    File installRoot = URIUtil.toFile(URIUtil.toURI(url));
                    File jcefBundleDir = resolveJcefInstallDir(installRoot);
                    File cacheDir = resolveJcefCacheDir(jcefBundleDir);

                    ensureDirectoryExists(jcefBundleDir, "JCEF install");
                    ensureDirectoryExists(cacheDir, "JCEF cache");

                    settings.root_cache_path = cacheDir.getAbsolutePath();
                    builder.setInstallDir(jcefBundleDir);

                    log.info("JCEF install dir: " + jcefBundleDir.getAbsolutePath());
                    log.info("JCEF cache dir: " + cacheDir.getAbsolutePath());
                }
            }
        }catch (Exception e){
            // 安装目录设置失败不阻止启动，仅记录警告
            log.warn("Error setting JCEF installation directory, will check during runtime",e);
        }
    }

    public JFBrowser(Composite parent, String url) {
        super(parent, OS.isMacintosh() ? SWT.NONE : (SWT.EMBEDDED | SWT.NO_BACKGROUND));
        if (OS.isMacintosh()) {
            initSwtBrowser(parent, url);
        } else {
            initCefAsync(parent, url);
        }
    }

    private void initSwtBrowser(Composite parent, String url) {
        setLayout(new FillLayout());
        this.swtBrowser = new Browser(this, SWT.NONE);

        this.swtBridgeFunction = new BrowserFunction(swtBrowser, "__eaideCallJava") {
            @Override
            public Object function(Object[] arguments) {
                String routerName = arguments != null && arguments.length > 0 && arguments[0] != null
                        ? String.valueOf(arguments[0]) : "";
                String request = arguments != null && arguments.length > 1 && arguments[1] != null
                        ? String.valueOf(arguments[1]) : "";
                int callbackId = parseCallbackId(arguments);
                handleSwtBridge(routerName, request, callbackId);
                return null;
            }
        };

        this.swtBrowser.addProgressListener(new ProgressAdapter() {
            @Override
            public void completed(ProgressEvent event) {
                installSwtBridge();
                updateStyleBrush();
                adjustLayoutForDisplay(parent.getShell());
            }
        });

        this.swtBrowser.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                onFocus(null, null);
            }
        });

        this.swtBrowser.setUrl(url);
    }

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
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }

    private void handleSwtBridge(String routerName, String request, int callbackId) {
        if ("JsResult".equals(routerName)) {
            handleSwtJsResult(request, callbackId);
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
            callJava(method, params, Java2JSCallback.create(request, payload -> resolveSwtCallbackSuccess(callbackId, payload)));
        } catch (Exception ex) {
            resolveSwtCallbackSuccess(callbackId, JSON.toJSONString(OperateStatus.failure(ex.getMessage())));
        }
    }

    private void handleSwtJsResult(String request, int callbackId) {
        try {
            if (StringUtils.isNotBlank(request)) {
                JSONObject result = JSON.parseObject(request);
                String sid = result.getString("sid");
                synchronized (countDownLatchs) {
                    JFCountDownLatch countDownLatch = countDownLatchs.get(sid);
                    if (countDownLatch != null) {
                        countDownLatch.setResult(result.getString("result"));
                        countDownLatch.countDown();
                        countDownLatchs.remove(sid);
                    }
                }
            }
            resolveSwtCallbackSuccess(callbackId, JSON.toJSONString(OperateStatus.defaultSuccess()));
        } catch (Exception ex) {
            resolveSwtCallbackSuccess(callbackId, JSON.toJSONString(OperateStatus.failure(ex.getMessage())));
        }
    }

    private void installSwtBridge() {
        String script = "(function(){" +
                "window.__eaideBridgeCallbacks=window.__eaideBridgeCallbacks||{};" +
                "window.__eaideBridgeSeq=window.__eaideBridgeSeq||1;" +
                "window.__eaideResolveBridge=function(id,success,payload,code,message){" +
                "var callback=window.__eaideBridgeCallbacks[id];" +
                "if(!callback){return;}" +
                "delete window.__eaideBridgeCallbacks[id];" +
                "if(success){if(callback.onSuccess){callback.onSuccess(payload==null?'':String(payload));}}" +
                "else if(callback.onFailure){callback.onFailure(code||-1,message||'Bridge error');}" +
                "};" +
                "window.CallJava=function(options){" +
                "var id=window.__eaideBridgeSeq++;" +
                "window.__eaideBridgeCallbacks[id]=options||{};" +
                "window.__eaideCallJava('CallJava',(options&&options.request)?String(options.request):'',id);" +
                "return id;" +
                "};" +
                "window.CallJavaCancel=function(id){delete window.__eaideBridgeCallbacks[id];};" +
                "window.JsResult=function(options){" +
                "var id=window.__eaideBridgeSeq++;" +
                "window.__eaideBridgeCallbacks[id]=options||{};" +
                "window.__eaideCallJava('JsResult',(options&&options.request)?String(options.request):'',id);" +
                "return id;" +
                "};" +
                "window.JsResultCancel=function(id){delete window.__eaideBridgeCallbacks[id];};" +
                "})();";
        callJavascript(script);
    }

    private void resolveSwtCallbackSuccess(int callbackId, String payload) {
        if (callbackId < 0) {
            return;
        }
        callJavascript("window.__eaideResolveBridge(" + callbackId + ",true," + JSON.toJSONString(payload) + ",0,'');");
    }

    private void resolveSwtCallbackFailure(int callbackId, String message) {
        if (callbackId < 0) {
            return;
        }
        callJavascript("window.__eaideResolveBridge(" + callbackId + ",false,'',-1," + JSON.toJSONString(message) + ");");
    }

    private void initCefAsync(Composite parent, String url) {
        Display display = parent.getShell().getDisplay();
        Shell shell = parent.getShell();

        new Thread(() -> {
            try {
                initializeCefComponents(display, shell, url);
            } catch (Throwable throwable) {
                log.error("Initialize cef components error", throwable);
            }
        }, "jcef-init-thread").start();
    }

    private static File resolveJcefInstallDir(File installRoot) {
        if (!OS.isMacintosh()) {
            return new File(installRoot, "jcef-bundle");
        }
        // macOS 上放到 ~/Desktop/<ProductName> 下
        String productName = resolveProductName(installRoot);
        return new File(new File(System.getProperty("user.home"), "Desktop"),
                productName + File.separator + "jcef-bundle");
    }

    private static File resolveJcefCacheDir(File jcefBundleDir) {
        if (!OS.isMacintosh()) {
            return new File(jcefBundleDir, "cache");
        }
        // macOS：cache 与 jcef-bundle 平级，均在 ~/Desktop/<ProductName> 下
        File productDir = jcefBundleDir.getParentFile();
        return new File(new File(productDir, "cache"), "jcef");
    }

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
        return "Eclipse".equalsIgnoreCase(dirName) || "MacOS".equalsIgnoreCase(dirName) || "Contents".equalsIgnoreCase(dirName);
    }

    private static void ensureDirectoryExists(File dir, String label) {
        if (dir.exists()) {
            return;
        }
        if (!dir.mkdirs() && !dir.exists()) {
            throw new IllegalStateException("Unable to create " + label + " directory: " + dir.getAbsolutePath());
        }
    }

    private void initializeCefComponents(Display display, Shell shell, String url) throws Exception {
        // JCef初始化
        CefApp cefApp = builder.build();
        client = cefApp.createClient();

        // 在部署环境检测是否有 debug 参数来开启详细日志
        boolean debugFlag = "debug".equals(System.getProperty("run"));
        // 非调试模式下屏蔽JS console消息
        client.addDisplayHandler(
                new CefDisplayHandlerAdapter(){
                    @Override
                    public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message, String source, int line){
                        if(debugFlag){
                            return false;
                        }
                        return true;
                    }
                });

        // 创建AWT Frame（在SWT线程中）
        display.syncExec(() -> {
            frame = SWT_AWT.new_Frame(JFBrowser.this);
            frame.setVisible(true);
        });

        // 在AWT线程中创建浏览器
        createBrowserOnAwtThread(url);

        // 配置JavaScript消息路由处理器
        configureMessageRouters(display);

        // 配置事件处理器
        configureEventHandlers(display, shell);

        // 初始布局
        doLayoutAwtFrame();

        // 安排后续布局调整
        schedulePostInitializationLayout(display, shell);
    }

    /**
     * 在AWT线程中创建浏览器，并处理可能的异常。
     * @param url 要加载的URL地址
     * @throws Exception 如果在创建浏览器时发生错误
     */
    private void createBrowserOnAwtThread(String url) throws Exception {
        AtomicReference<Throwable> errorRef = new AtomicReference<>();
        EventQueue.invokeAndWait(() -> {
            try {
                browser = client.createBrowser(url, false, false);
                component = browser.getUIComponent();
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

    /**
     * 配置CallJava和JsResult消息路由处理器。
     * @param display 用于异步执行的显示实例
     */
    private void configureMessageRouters(Display display) {
        // 配置CallJava路由处理器
        configureCallJavaRouter(display);

        // 配置JsResult路由处理器
        configureJsResultRouter();
    }

    /**
     * 配置CallJava消息路由器以接收来自JavaScript的消息。
     * @param display 用于异步执行的显示实例
     */
    private void configureCallJavaRouter(Display display) {
        CefMessageRouter.CefMessageRouterConfig callJavaConfig = new CefMessageRouter.CefMessageRouterConfig("CallJava", "CallJavaCancel");
        CefMessageRouter callJavaRouter = CefMessageRouter.create(callJavaConfig);
        callJavaRouter.addHandler(new JFCefMessageRouterHandler() {
            @Override
            public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long queryId, String request, boolean persistent, Java2JSCallback callback) {
                display.asyncExec(() -> {
                    try {
                        JSONObject arguments = JSON.parseObject(request);
                        String method = arguments.getString("method");
                        JSONArray params = arguments.getJSONArray("params");
                        JFBrowser.this.callJava(method, params, callback);
                    } catch (Exception ex) {
                        callback.callValue(JSON.toJSONString(OperateStatus.failure(ex.getMessage())));
                    }
                });
                return true;
            }
        }, true);
        client.addMessageRouter(callJavaRouter);
    }

    /**
     * 配置JsResult消息路由器，接收JavaScript返回的执行结果。
     */
    private void configureJsResultRouter() {
        CefMessageRouter.CefMessageRouterConfig jsResultConfig = new CefMessageRouter.CefMessageRouterConfig("JsResult", "JsResultCancel");
        CefMessageRouter jsResultRouter = CefMessageRouter.create(jsResultConfig);
        jsResultRouter.addHandler(new JFCefMessageRouterHandler() {
            @Override
            public boolean onQuery(CefBrowser cefBrowser, CefFrame cefFrame, long queryId, String request, boolean persistent, Java2JSCallback callback) {
                if(StringUtils.isBlank(request)) {
                    return true;
                }

                JSONObject result = JSON.parseObject(request);
                String sid = result.getString("sid");
                synchronized (JFBrowser.this.countDownLatchs) {
                    JFCountDownLatch countDownLatch = JFBrowser.this.countDownLatchs.get(sid);
                    if(countDownLatch != null){
                        countDownLatch.setResult(result.getString("result"));
                        countDownLatch.countDown();
                        JFBrowser.this.countDownLatchs.remove(sid);
                    }
                }
                return true;
            }
        }, true);
        client.addMessageRouter(jsResultRouter);
    }

    /**
     * 配置各种浏览器事件处理器，用于焦点，上下文菜单，键盘和加载事件。
     * @param display 用于异步执行的显示实例
     * @param shell 用于布局调整的Shell实例
     */
    private void configureEventHandlers(Display display, Shell shell) {
        // 焦点处理器
        client.addFocusHandler(new CefFocusHandlerAdapter() {
            @Override
            public boolean onSetFocus(CefBrowser browser, FocusSource source) {
                onFocus(browser, source);
                return super.onSetFocus(browser, source);
            }
        });
        // 右键菜单处理器
        client.addContextMenuHandler(new ContextMenuHandler(frame));
        // 键盘处理器
        client.addKeyboardHandler(createKeyboardHandler(shell));
        // 加载处理器
        client.addLoadHandler(createLoadHandler(display, shell));
        // 请求处理器
        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public boolean onOpenURLFromTab(CefBrowser browser, CefFrame frame, String targetUrl, boolean userGesture) {
                return true;
            }
        });
    }

    private CefKeyboardHandlerAdapter createKeyboardHandler(Shell shell) {
        return new CefKeyboardHandlerAdapter() {
            private DevToolsDialog devToolsDlg;

            @Override
            public boolean onKeyEvent(CefBrowser browser, CefKeyEvent keyEvent) {
                // 屏蔽F5及Ctrl+R刷新
                if((keyEvent.type == CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN)) {
                    if(keyEvent.windows_key_code ==116)
                        return true;
                    if(((keyEvent.modifiers & 4) != 0) && (keyEvent.windows_key_code ==82))
                        return true;
                }

                // 开发或调试模式下创建 DevTools 对话框
                if (Platform.inDevelopmentMode() || Platform.inDebugMode() || "debug".equals(System.getProperty("run"))) {
                    devToolsDlg = devToolsDlg == null ? new DevToolsDialog(frame, browser) : devToolsDlg;
                }

                return JFBrowser.this.triggerKeyEvent(shell, browser, keyEvent, frame, devToolsDlg);
            }
        };
    }

    private CefLoadHandlerAdapter createLoadHandler(Display display, Shell shell) {
        return new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                display.asyncExec(() -> {
                    if(isDisposed()) return;
                    updateStyleBrush();
                    adjustLayoutForDisplay(shell);
                });
            }
        };
    }

    private void updateStyleBrush() {
        StyleBrush styleBrush = DataCacheUtil.getStyleBrush();
        if (styleBrush != null) {
            callJS("UpdateStyleBrush", styleBrush.getValue());
        }
    }

    private void adjustLayoutForDisplay(Shell shell) {
        if(shell.isDisposed()) return;
        DisplayInfo displayInfo = EclipseContextUtil.getAdapter(DisplayInfo.class);
        Rectangle bounds = shell.getBounds();
        if (OS.isWindows() && displayInfo.scale >= 1.75) {
            bounds.width *= 2;
            bounds.height *= 2;
        }
        doLayoutAwt(bounds.width, bounds.height, displayInfo.scale);
    }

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
        if(!isBlockOnce()) return;

        if (OS.isMacintosh()) {
            if (swtBridgeFunction != null) {
                swtBridgeFunction.dispose();
                swtBridgeFunction = null;
            }
            super.dispose();
            return;
        }

        if(isCefTerminated()) return;

        disposeResources();
        super.dispose();
    }

    private boolean isCefTerminated() {
        try {
            return CefApp.getState() == CefApp.CefAppState.TERMINATED;
        } catch (Throwable t) {
            return false;
        }
    }

    private void disposeResources() {
        disposeQuietly(browser, b -> b.close(true));
        disposeQuietly(client, CefClient::dispose);
        disposeQuietly(frame, Window::dispose);
    }

    private <T> void disposeQuietly(T resource, ResourceDisposer<T> disposer) {
        if (resource != null) {
            try {
                disposer.dispose(resource);
            } catch (Throwable ignore) {
            }
        }
    }

    @FunctionalInterface
    private interface ResourceDisposer<T> {
        void dispose(T resource);
    }

    public void onFocus(CefBrowser browser, CefFocusHandler.FocusSource source) {}

    private boolean triggerKeyEvent(Shell shell, CefBrowser browser, CefKeyboardHandler.CefKeyEvent keyEvent, Frame frame, DevToolsDialog devToolsDlg) {
        if (keyEvent.windows_key_code == KeyEvent.VK_F12) {
            // 开发或调试模式下显示DevTools
            if(devToolsDlg != null){
                devToolsDlg.setVisible(true);
            }
        }
        // 检查全屏事件
        boolean isFullScreenKey = ((keyEvent.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN) && (keyEvent.native_key_code == 5701633));
        FullScreenHandler.execute(shell, isFullScreenKey);
        return false;
    }

    static class JFCountDownLatch extends CountDownLatch{
        private String result;
        public JFCountDownLatch(int count) {super(count);}
        public String getResult() {return result;}
        public void setResult(String result) {this.result = result;}
    }

    public void callJavascript(String javascript){
        if(isDisposed() || !CallJavaUtil.KEEP_COMMUNICATION){
            return;
        }
        if (OS.isMacintosh()) {
            if (swtBrowser == null || swtBrowser.isDisposed()) {
                return;
            }
            getDisplay().asyncExec(() -> {
                try {
                    if (swtBrowser != null && !swtBrowser.isDisposed()) {
                        swtBrowser.execute(javascript);
                    }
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
            browser.executeJavaScript(javascript, "url", 0);
        } catch (Throwable t) {
            log.warn("JavaScript execution error", t);
        }
    }

    public void callJS(String method, Object... params){
        String javascript = params.length == 0 ? ("Java2Js(\""+method+"\")")
                : ("Java2Js(\""+method+"\","+JSON.toJSONString(params)+")");
        callJavascript(javascript);
    }

    public String callJSWithResult(String method, Object... params){
        String sid = UUID.randomUUID().toString();
        String javascript = params.length == 0 ? ("Java2JsWithResult(\""+sid+"\",\""+method+"\")")
                : ("Java2JsWithResult(\""+sid+"\",\""+method+"\","+JSON.toJSONString(params)+")");
        JFCountDownLatch countDownLatch = new JFCountDownLatch(1);
        synchronized (countDownLatchs) {
            countDownLatchs.put(sid, countDownLatch);
        }
        callJavascript(javascript);
        try {
            if(countDownLatch.await(5, TimeUnit.SECONDS)){
                return countDownLatch.getResult();
            }else{
                // 超时未返回结果时移除等待项
                synchronized (countDownLatchs) {
                    countDownLatchs.remove(sid);
                }
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            synchronized (countDownLatchs) {
                countDownLatchs.remove(sid);
            }
            return null;
        }
    }

    @Override
    public void layout() {
        doLayoutAwtFrame();
        super.layout();
    }

    /**
     * 校正布局
     */
    private void doLayoutAwtFrame() {
        if (frame != null) {
            frame.validate();
            frame.doLayout();
        }
    }

    /**
     * 校正awt布局
     * @param workWidth  SWT组件工作宽度
     * @param workHeight SWT组件工作高度
     * @param scaleFactor 缩放比例
     */
    private void doLayoutAwt(int workWidth, int workHeight, float scaleFactor) {
        if (frame != null && component != null){
            int awtWidth = (int)(workWidth / scaleFactor);
            int awtHeight = (int)((workHeight-BrowserPart.barHeight) / scaleFactor);
            log.info(String.format("S:%.2f W:%dx%d A:%dx%d", scaleFactor, workWidth, workHeight, awtWidth, awtHeight));
            frame.setSize(awtWidth,awtHeight);
            frame.validate();
            frame.doLayout();
            component.setSize(awtWidth, awtHeight);
        }
    }

    public void callJava(String method, JSONArray arguments, Java2JSCallback java2jsCallback){
    }

    public void reload() {
        if (OS.isMacintosh()) {
            if (swtBrowser != null && !swtBrowser.isDisposed()) {
                swtBrowser.refresh();
            }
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
}
