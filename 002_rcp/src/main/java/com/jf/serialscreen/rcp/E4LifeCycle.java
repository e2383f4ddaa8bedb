/*
 * Runs an Eclipse 4 workbench on top of an embedded Spring Boot servlet application. When the
 * workbench context is created it starts the Spring container under this bundle's class loader and
 * publishes the module service and the color, image and menu singletons for injection. During
 * model additions it applies the configured language and the main window's label and style. It
 * then stores a runnable that later binds the project facade to one ProjectManage, adds an F11
 * full-screen filter and adds a display-change refresh. After the workbench closes it stops
 * display listening, lets ProjectManage clean up, shuts Spring down and kills every descendant
 * process.
 */
package com.jf.serialscreen.rcp;

import com.jf.serialscreen.core.lang.LanguageUtil;
import com.jf.serialscreen.facade.IProjectFunction;
import com.jf.serialscreen.facade.ProjectFacade;
import com.jf.serialscreen.rcp.handler.DisplayUIJob;
import com.jf.serialscreen.rcp.handler.FullScreenHandler;
import com.jf.serialscreen.rcp.os.DisplayChangeListener;
import com.jf.serialscreen.rcp.os.DisplayManageFactory;
import com.jf.serialscreen.rcp.resources.ColorService;
import com.jf.serialscreen.rcp.resources.ImageService;
import com.jf.serialscreen.rcp.resources.MenuService;
import com.jf.serialscreen.rcp.resources.RCPResources;
import com.jf.serialscreen.rcp.util.AIModelManager;
import com.jf.serialscreen.rcp.util.AccessControllerUtil;
import com.jf.serialscreen.rcp.util.CallJavaUtil;
import com.jf.serialscreen.rcp.util.ConfigINIUtil;
import com.jf.serialscreen.rcp.util.EclipseContextUtil;
import com.jf.serialscreen.rcp.util.LauncherUseIcoUtil;
import com.jf.serialscreen.rcp.util.ProjectManage;
import com.jf.serialscreen.rcp.view.BrowserPart;
import com.jf.serialscreen.rcp.window.core.MainPanel;
import com.jf.serialscreen.rcp.window.core.MainTitleBar;
import com.jf.serialscreen.service.ServiceApplication;
import com.jf.serialscreen.service.info.BrandInfo;
import com.jf.serialscreen.service.info.ProjectInfo;
import com.jf.serialscreen.service.info.VersionInfo;
import com.jf.serialscreen.service.service.CustomModuleService;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

import org.apache.catalina.webresources.TomcatURLStreamHandlerFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.IJobManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimmedWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.lifecycle.PostWorkbenchClose;
import org.eclipse.e4.ui.workbench.lifecycle.PreSave;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessAdditions;
import org.eclipse.e4.ui.workbench.lifecycle.ProcessRemovals;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.progress.UIJob;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

public class E4LifeCycle {

	private final static Log log = LogFactory.getLog(E4LifeCycle.class);

	/**
	 * Set only once run() returns in postContextCreate; postWorkbenchClose exits and closes this
	 * same container.
	 */
	private ConfigurableApplicationContext context;

	@PostContextCreate
	void postContextCreate(final IEclipseContext workbenchContext) {
		// Outside development mode, the permission check and the duplicate-instance guard both run
		// before Spring is started.
		if (!Platform.inDevelopmentMode()) {
			AccessControllerUtil.checkPermission();
			DisplayManageFactory.getDisplayManage().preventDuplicateInstance();
		}
		// Read by the Nashorn script engine to suppress its deprecation warning, so it must be set
		// before any engine is created.
		System.setProperty("nashorn.args", "--no-deprecation-warning");
		// 启动期间使用本插件的类加载器，结束后恢复
		ClassLoader oldLoader = Thread.currentThread().getContextClassLoader();
		try {
			// Spring resolves classes and resources through the thread context loader, and under
			// OSGi the default loader may not see this bundle's classes.
			Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
			// 阻止 Tomcat 注册全局 URLStreamHandlerFactory
			TomcatURLStreamHandlerFactory.disable();

			// A relative path, so the log file lands under the process working directory.
			System.setProperty("logging.file.name", "workspace/logs/log.out");

			// 启动 Spring 容器
			SpringApplicationBuilder builder = new SpringApplicationBuilder(ServiceApplication.class);
			// headless(false) keeps AWT usable beside SWT, and SERVLET starts the embedded web
			// server; run() returns only after the context is refreshed.
			this.context = builder.headless(false).web(WebApplicationType.SERVLET).run();
		} finally {
			// Restored even when Spring fails; that exception still propagates, so the
			// registrations below are skipped.
			Thread.currentThread().setContextClassLoader(oldLoader);
		}

		// ProjectManage reads the module service from this context
		workbenchContext.set(CustomModuleService.class, context.getBean(CustomModuleService.class));
		// Each singleton is stored under its class key so parts and handlers can receive it by
		// injection.
		workbenchContext.set(ColorService.class, ColorService.getInstance());
		workbenchContext.set(ImageService.class, ImageService.getInstance());
		workbenchContext.set(MenuService.class, MenuService.getInstance());
	}

	/**
	 * Nothing is persisted before the model is saved.
	 */
	@PreSave
	void preSave(final IEclipseContext workbenchContext) {

	}

	@ProcessAdditions
	void processAdditions(final MApplication application, final EModelService modelService) {
		IEclipseContext context = application.getContext();
		try {
			// A locked instance location means another process holds the workspace, so this copy
			// exits with status 0. If the lock query throws IOException, the trace is printed and
			// startup continues.
			Location instanceLoc = (Location) context.get("instanceLocation");
			if (instanceLoc.isLocked()) {
				System.exit(0);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		if (Platform.inDevelopmentMode()) {
			log.info(BrandInfo.getBrand());
		}

		AIModelManager.initStartupConfig();

		// The configured language goes both to the OSGi locale property and to LanguageUtil, so
		// both see the same value.
		String nl = ConfigINIUtil.getNL();
		System.setProperty("osgi.nl", nl);
		LanguageUtil.setLanguage(nl);
		// The main window id must exist in the application model; otherwise window is null and
		// setLabel throws.
		MTrimmedWindow window = (MTrimmedWindow) modelService.find("org.eclipse.e4.window.main", application);
		// The label reads as the application name followed by the version in parentheses, for
		// example Name(1.0).
		window.setLabel(RCPResources.AppName + "(" + VersionInfo.getVersion() + ")");
		// The renderer reads styleOverride as SWT style bits when it creates the shell, so the
		// value must be set before rendering; NO_TRIM drops the native frame.
		window.getPersistedState().put("styleOverride", String.valueOf(SWT.NO_TRIM));
		EclipseContextUtil.set("Window", window);

		// The icon is only loaded here; it is applied to the shell inside the runnable, once the
		// shell exists.
		LauncherUseIcoUtil.loadUseIco();

		// Whoever runs this runnable must do so after the window is rendered, because
		// window.getWidget() is cast to Shell.
		context.set("runEarlyStartup", new Runnable() {
			@Override
			public void run() {
				Shell shell = ((Shell) window.getWidget());

				LauncherUseIcoUtil.setUseIco(shell);

				Display display = shell.getDisplay();
				MPart mpart = (MPart) modelService.find("rcp.part.browser", window);
				BrowserPart workbenchPart = (BrowserPart) mpart.getObject();
				MainPanel mainPanel = workbenchPart.getAdapter(MainPanel.class);
				MainTitleBar windowTitleBar = workbenchPart.getAdapter(MainTitleBar.class);
				IWorkbench workbench = context.get(IWorkbench.class);

				// This one instance is shared by the facade, the context registry and every
				// display refresh job.
				ProjectManage projectManage = new ProjectManage(shell, workbench, context, workbenchPart);
				// Each facade call is forwarded to projectManage, except findLocal, which goes
				// straight to CallJavaUtil.
				ProjectFacade.setFunction(new IProjectFunction() {

					@Override
					public void edit(String sessionId, String projectPath, String oldProjectName, Object projectInfo) {
						// projectInfo must be a ProjectInfo; any other type throws
						// ClassCastException.
						projectManage.edit(sessionId, projectPath, oldProjectName, (ProjectInfo) projectInfo);
					}

					@Override
					public void preLoginVerify(String projectPath) {
						projectManage.preLoginVerify(projectPath);
					}

					@Override
					public void openProject(String sessionId, String projectPath) {
						projectManage.open(sessionId, projectPath);
					}

					@Override
					public void closeProject(String sessionId) {
						projectManage.closeProject(sessionId);
					}

					@Override
					public void cleanProjectHistory(String projectPath) {
						projectManage.cleanProjectHistory(projectPath);
					}

					@Override
					public Object findLocal() {
						return CallJavaUtil.findLocalNatCrossInfos();
					}

					@Override
					public boolean isProjectFull() {
						return projectManage.isProjectFull();
					}

					@Override
					public void customModuleChange(String projectPath, String md5, String oldMd5) {
						projectManage.customModuleChange(projectPath, md5, oldMd5);
					}
				});

				// Registered so that postWorkbenchClose can fetch the same instance through
				// getAdapter.
				EclipseContextUtil.set(projectManage);

				// 注册全屏快捷键（F11）
				display.addFilter(SWT.KeyDown, event -> FullScreenHandler.execute(shell, event.keyCode == SWT.F11));

				// 分辨率或 DPI 变化时，若无正在运行的任务则调度显示刷新任务
				DisplayChangeListener displayChangeListener = new DisplayChangeListener() {

					@Override
					public void onResolutionChanged(int width, int height) {
						// Width and height are not read. Only a job in the RUNNING state blocks a
						// new one, so while a refresh is executing further events are dropped. A
						// refresh that is still waiting to run does not block, so a second one may
						// be queued.
						IJobManager jobMan = UIJob.getJobManager();
						Optional<Job> job = Arrays.asList(jobMan.find(DisplayUIJob.family)).stream()
								.filter(j -> Job.RUNNING == j.getState()).findFirst();
						if (job.isPresent()) {
							return;
						}
						DisplayUIJob displayUIJob = new DisplayUIJob(display, shell, projectManage);
						// A system job is hidden from the progress UI.
						displayUIJob.setSystem(true);
						displayUIJob.schedule();
					}

					@Override
					public void onDpiChanged(int x, int y) {
						// A DPI change takes the same refresh path; the zero arguments have no
						// effect because they are ignored.
						onResolutionChanged(0, 0);
					}

				};
				// The listener is added before listening starts, so the first change is not
				// missed.
				DisplayManageFactory.getDisplayManage().addListener(displayChangeListener);
				DisplayManageFactory.getDisplayManage().startDisplayChangeListener();
			}
		});
	}

	@ProcessRemovals
	void processRemovals(final IEclipseContext workbenchContext) {

	}

	@PostWorkbenchClose
	void postWorkbenchClose(IEclipseContext workbenchContext) {
		log.info("Shutting down RCP...");
		try {
			// Display listening stops first so that no refresh job is scheduled while the project
			// and Spring are being torn down.
			DisplayManageFactory.getDisplayManage().stopDisplayChangeListener();
			EclipseContextUtil.getAdapter(ProjectManage.class).postWorkbenchClose();
			// 关闭 Spring 容器
			int exitCode = SpringApplication.exit(context, () -> 0); // 0 表示正常退出
			// 记录最终的退出码
			log.info("Spring closed (code: " + exitCode + ")");

			context.close();
			// 获取当前 JVM 进程，并销毁所有子进程（递归）
			ProcessHandle current = ProcessHandle.current();
			// descendants() covers the children of children too, and each one is killed without
			// waiting for it to exit.
			current.descendants().forEach(ProcessHandle::destroyForcibly);

			log.info("Child processes killed.");

		} catch (Exception e) {
			// A failure in any step skips the rest; if ProjectManage cleanup throws, Spring is not
			// exited and child processes stay alive.
			log.error("Shutdown error", e);
		}
	}
}
