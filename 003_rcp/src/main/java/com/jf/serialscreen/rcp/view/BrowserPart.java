/*
 * e4 part that, once injection is done, puts the primary display info for its shell into the
 * Eclipse context, and whose home page is a browser panel loading the local home page on the
 * application's port.
 */
package com.jf.serialscreen.rcp.view;

import com.jf.serialscreen.rcp.browser.JFBrowserFactory;
import com.jf.serialscreen.rcp.os.DisplayManageFactory;
import com.jf.serialscreen.rcp.util.EclipseContextUtil;
import com.jf.serialscreen.rcp.util.UrlUtil;
import com.jf.serialscreen.rcp.window.core.E4WindowPanel;
import com.jf.serialscreen.rcp.window.core.MainPanel;
import com.jf.serialscreen.rcp.window.core.MainTitleBar;
import com.jf.serialscreen.rcp.window.core.PanelComposite;
import com.jf.serialscreen.rcp.window.core.WindowTitleBar;
import com.jf.serialscreen.service.listener.JFApplicationListener;

import java.text.MessageFormat;

import javax.annotation.PostConstruct;

import org.eclipse.swt.widgets.Composite;

/**
 * e4 部件 rcp.part.browser：自绘标题栏、工程标签和主页
 */
public class BrowserPart extends E4WindowPanel {

	/**
	 * 标题栏高度，浏览器高度为窗口高度减去它
	 */
	public static int barHeight = WindowTitleBar.height;

	/**
	 * 部件创建之后提供主屏信息（E4LifeCycle 交给的 runEarlyStartup 由 e4 的渲染引擎运行）
	 */
	@PostConstruct
	public void startup(Composite parent) {
		EclipseContextUtil.set(DisplayManageFactory.getDisplayManage().getPrimary(parent.getShell()));
	}

	@Override
	public PanelComposite createHomePage(MainPanel panel) {
		String url = "http://127.0.0.1:{0}/sscreen/html/sui-design/home/index.html";
		// The port parameter is the placeholder {0}, so the single MessageFormat call below fills
		// both the host port and this parameter.
		url = UrlUtil.create(url).append("port", "{0}").language().version().buildTime().time().ai().toUrl();
		// String.valueOf keeps MessageFormat from grouping digits, so 8080 stays 8080 rather than
		// 8,080.
		url = MessageFormat.format(url, String.valueOf(JFApplicationListener.getPort()));
		return JFBrowserFactory.create(getAdapter(MainTitleBar.class), panel, url);
	}
}
