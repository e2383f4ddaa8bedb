/*
 * Supplies one shared 10-point, normal-style font, fetched from SWTResourceManager when the class
 * is first initialized.
 */
package com.jf.serialscreen.rcp.window.vo;

import com.jf.serialscreen.rcp.util.SWTResourceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

public class WindowConstant { 

	public static final Font font = SWTResourceManager.getFont("Microsoft YaHei UI", 10, SWT.NORMAL); 

}
