/*
 * Screen colour picker: it copies the whole display into an image and shows it in a borderless
 * topmost shell with a cross cursor. A mouse press reads that pixel, closes the shell and hands
 * the RGB to the callback; Esc closes without calling it.
 */
package com.jf.serialscreen.rcp.view.pipette;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 屏幕取色：截取整个屏幕并全屏显示，点击处的颜色交给回调，Esc 取消。须在 UI 线程调用。
 */
public class PipetteUtil {

	public static void pick(Consumer<RGB> callback) {
		// Display.getCurrent is null off the UI thread, so pick must run there.
		Display display = Display.getCurrent();
		Rectangle bounds = display.getBounds();
		Image screen = new Image(display, bounds.width, bounds.height);
		GC gc = new GC(display);
		try {
			gc.copyArea(screen, bounds.x, bounds.y);
		} finally {
			gc.dispose();
		}
		Shell shell = new Shell(display, SWT.NO_TRIM | SWT.ON_TOP);
		shell.setBounds(bounds);
		shell.setCursor(display.getSystemCursor(SWT.CURSOR_CROSS));
		shell.addListener(SWT.Paint, e -> e.gc.drawImage(screen, 0, 0));
		// The screenshot lives exactly as long as the shell, so both click and Esc free it.
		shell.addListener(SWT.Dispose, e -> screen.dispose());
		shell.addListener(SWT.KeyDown, e -> {
			if (e.keyCode == SWT.ESC) {
				shell.dispose();
			}
		});
		shell.addListener(SWT.MouseDown, e -> {
			ImageData data = screen.getImageData();
			// Clamped to the last column and row; the palette maps both direct and indexed pixels
			// to RGB.
			RGB rgb = data.palette.getRGB(data.getPixel(Math.min(e.x, data.width - 1), Math.min(e.y, data.height - 1)));
			shell.dispose();
			callback.accept(rgb);
		});
		shell.open();
		shell.forceFocus();
	}
}
