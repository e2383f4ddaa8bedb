/*
 * Checks at startup that the workspace metadata folder under the install area can be made and that
 * its .lock file can be opened and locked. checkPermission builds the path and hands the locking
 * to tryLock. Every failure path leads to showDialog, which removes the splash screen, centres an
 * error message on the splash screen's monitor and always ends the process.
 */
package com.jf.serialscreen.rcp.util;

import com.jf.serialscreen.rcp.resources.RCPResources;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

public class AccessControllerUtil {

	private final static String DATA_SPLASH_SHELL = "org.eclipse.ui.workbench.splashShell";
	
	private final static String PROP_SPLASH_HANDLE = "org.eclipse.equinox.launcher.splash.handle";
	
	/**
	 * A lock that is obtained is released at once, so this only probes access; an exception while
	 * opening the file, getting the channel or locking goes to showDialog.
	 */
	private static void tryLock(File metadata,File lockFile) {
		// 创建一个随机访问文件对象，以读写模式打开.metadata/.lock文件
		try (RandomAccessFile raFile = new RandomAccessFile(lockFile, "rw");
				// 获取文件通道
				FileChannel channel = raFile.getChannel()) {
			// 尝试获取文件的独占锁
			FileLock fileLock = channel.tryLock();
			if (fileLock != null) {
				fileLock.release();
			}
		} catch (Exception e) {
			showDialog();
		}
	}
	
	public static void checkPermission() {
		try {
			String install = System.getProperty("osgi.install.area");
			String file = "file:";
	        // Strips a leading file: scheme so that the URL-style property becomes a path; for
	        // example, file:/opt/app/ gives /opt/app/workspace/.metadata where / is the separator.
	        install = install.startsWith(file) ? install.substring(file.length()): install;
	        File metadata = new File(install + "workspace" + File.separator + ".metadata");
	        // 目录是否存在
	        if (metadata.exists()) {
	        	File lockFile = new File(metadata, ".lock");
	            // 文件是否存在
	            if (!lockFile.exists()) {
	                lockFile.createNewFile();
	            }
	            tryLock(metadata, lockFile);
			} else if (!metadata.isDirectory()) {
				 metadata.mkdirs();
			     if (!metadata.isDirectory()) {
			        showDialog();
			     }
			}
		} catch (Exception e) {
			// Any exception here, including one from a missing install area property or from
			// createNewFile, ends in the dialog.
			showDialog();
		}
	}
	
	/**
	 * Sets the shell to be used for showing the splash screen background.
	 * 
	 * @param display The display; must not be <code>null</code>.
	 * @return The shell or <code>null</code> if not running with splash
	 */
	private static Shell getSplashShell(Display display) {
		// Tries the splash shell cached on the display first, then the native handle the launcher
		// passes in a system property, and caches the wrapped shell under the same key for later
		// calls.
		Shell splashShell = (Shell) display.getData(DATA_SPLASH_SHELL);
		if (splashShell != null) {
			return splashShell;
		}

		String splashHandle = System.getProperty(PROP_SPLASH_HANDLE);
		if (splashHandle == null) {
			return null;
		}

		splashShell = Shell.internal_new(display, Long.parseLong(splashHandle));

		display.setData(DATA_SPLASH_SHELL, splashShell);
		return splashShell;
	}
	
	/**
	 * 显示无运行权限的提示框
	 * 退出启动栏
	 */
	private static void showDialog() {
		 try {
			 Display current = Display.getCurrent();
			 Shell splashShell = getSplashShell(current);
			 // 隐藏启动栏，不能设置不可见，否则启动栏会一直存在，直到对话框关闭
			 Monitor monitor = splashShell != null ? splashShell.getMonitor() : current.getPrimaryMonitor();
			 Rectangle bounds = monitor.getClientArea();
			 if (splashShell != null && !splashShell.isDisposed()) {
				 splashShell.dispose();
			 }
			 Shell parent = new Shell(current, 268435456);
			 MessageDialog messageDialog = new MessageDialog(parent, RCPResources.Waring, null, RCPResources.StartPermission,
					 MessageDialog.ERROR, 0, IDialogConstants.OK_LABEL) {
				 
				 Shell dialogShell;
				 
				@Override
				protected void configureShell(Shell shell) {
					super.configureShell(shell);
					dialogShell = shell;
				}
				
				 /**
				  * 对话框在显示器中居中
				  */
				@Override
				protected void constrainShellSize() {
					super.constrainShellSize();
					Point size = dialogShell.getSize();
					// Centres the dialog within the client area; for example, a 400-pixel-wide
					// dialog on a 1920-pixel area that starts at x 0 is placed at x 760.
					dialogShell.setLocation((bounds.width - size.x) / 2 + bounds.x, (bounds.height - size.y) / 2 + bounds.y);
				}

			 };
		     messageDialog.open();
			 parent.dispose();
			 current.dispose();
		 } finally {
			// Runs even if building or opening the dialog throws, so a call to showDialog always
			// ends the process.
			System.exit(0);
		 }
	}
}
