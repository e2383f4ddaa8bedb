/*
 * Paints and keeps the normal, hover and pressed bitmaps for a custom title bar's minimize,
 * maximize, restore and close buttons. createImage reads the SWT style bits and calls one painter
 * per button it asks for. Each painter fills a square image barSize pixels wide with a background
 * color from ColorService, then draws its glyph in the icon color, once per state. The results go
 * into four static three-slot arrays, where index 0 is normal, 1 is hover and 2 is pressed. The
 * getters hand out these same arrays, so every caller shares one set of Image objects.
 */
package com.jf.serialscreen.rcp.window.core;

import com.jf.serialscreen.rcp.resources.ColorService;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class ImageConstant {

	/**
	 * Slots stay null until createImage runs with SWT.MIN in its style.
	 */
	private final static Image[] minImages = new Image[3];

	/**
	 * Filled only when the style has SWT.MAX, in the same call that fills restoreImages.
	 */
	private final static Image[] maxImages = new Image[3];

	private final static Image[] restoreImages = new Image[3];

	/**
	 * Filled only when the style has SWT.CLOSE.
	 */
	private final static Image[] closeImages = new Image[3];

	/**
	 * Returns the field itself, not a copy, so a write into it changes what every caller sees.
	 */
	public static Image[] getMinimages() {
		return minImages;
	}

	public static Image[] getMaximages() {
		return maxImages;
	}

	public static Image[] getRestoreimages() {
		return restoreImages;
	}

	public static Image[] getCloseimages() {
		return closeImages;
	}

	/**
	 * normalColor is not read, because every color comes from a ColorService key. Width and height
	 * both take barSize, so each button image is a square, and barImageSize sets the glyph size
	 * inside that square.
	 */
	public static void createImage(Display display, int style, Color normalColor, int barImageSize, int barSize) {
		int width = barSize;
		int height = barSize;
		// min
		if ((style & SWT.MIN) != 0) {
			createMinImages(display, width, height, barImageSize);
		}
		// max
		if ((style & SWT.MAX) != 0) {
			createMaxImages(display, width, height, barImageSize);
			// 还原
			createRestoreImages(display, width, height, barImageSize);
		}
		// close
		if ((style & SWT.CLOSE) != 0) {
			createCloseImages(display, width, height, barImageSize);
		}
	}

	private static void createMinImages(Display display, int imageWidth, int imageHeight, int iconSize) {
		Rectangle rect = new Rectangle(0, 0, imageWidth, imageHeight);
		int lineWidth = 1;
		// The dash is centred across the image and sits just above the middle row. For example,
		// with imageWidth 30 and iconSize 10, x1 = 10, x2 = 19 and y1 = y2 = 14, which gives a
		// 10-pixel horizontal line.
		int x1 = (imageWidth - iconSize) / 2;
		int y1 = imageHeight / 2 - lineWidth;
		int x2 = x1 + iconSize - lineWidth;
		int y2 = y1;
		// 普通图标
		Image minDefaultImage = new Image(display, imageWidth, imageHeight);
		// Each GC is disposed once its image is painted, and only then is the next state's GC
		// opened.
		GC gc = new GC(minDefaultImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_UNSELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_UNSELECTED_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawLine(x1, y1, x2, y2);
		gc.dispose();
		// 经过图标
		Image minHoverImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(minHoverImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(ColorService.getInstance().getColor("TABS_WIN_BUTTON_HOVER_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_HOVER_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawLine(x1, y1, x2, y2);
		gc.dispose();
		// 点击图标
		Image minSelectImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(minSelectImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_SELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_SELECTED_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawLine(x1, y1, x2, y2);

		gc.dispose();
		// The array slots are written only after all three states are painted.
		minImages[0] = minDefaultImage;
		minImages[1] = minHoverImage;
		minImages[2] = minSelectImage;
	}

	private static void createMaxImages(Display display, int imageWidth, int imageHeight, int iconSize) {
		Rectangle rect = new Rectangle(0, 0, imageWidth, imageHeight);
		int lineWidth = 1;
		// SWT's drawRectangle covers width + 1 pixels, so one line width is taken off to make the
		// outline span exactly iconSize pixels. For example, with iconSize 10 and imageWidth 30,
		// width = 9 and x = (30 - 9) / 2 = 10, so the outline runs from 10 to 19.
		int width = iconSize - lineWidth;
		int height = width;
		int x = (imageWidth - width) / 2;
		int y = (imageHeight - height) / 2;
		// 普通图标
		Image maxDefaultImage = new Image(display, imageWidth, imageHeight);
		GC gc = new GC(maxDefaultImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_UNSELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_UNSELECTED_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawRectangle(x, y, width, height);
		gc.dispose();
		// 经过图标
		Image maxHoverImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(maxHoverImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(ColorService.getInstance().getColor("TABS_WIN_BUTTON_HOVER_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_HOVER_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawRectangle(x, y, width, height);
		gc.dispose();
		// 点击图标
		Image maxSelectImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(maxSelectImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_SELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_WIN_BUTTON_SELECTED_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawRectangle(x, y, width, height);

		gc.dispose();
		maxImages[0] = maxDefaultImage;
		maxImages[1] = maxHoverImage;
		maxImages[2] = maxSelectImage;
	}

	private static void createRestoreImages(Display display, int imageWidth, int imageHeight, int iconSize) {
		Rectangle rect = new Rectangle(0, 0, imageWidth, imageHeight);
		int lineWidth = 1;
		// The restore glyph is drawn in three passes. First comes a full outline. Then a fill in
		// the background color erases most of it from margin rows below its top. Last comes a
		// smaller rectangle in the second icon color. With iconSize 10 and imageWidth 30: the
		// outline spans 10..19, the fill covers x 10..17 and y 12..21 and leaves mostly the top
		// and right edges, and the front rectangle is 5×5 at (10,14).
		int margin = 2;
		int width = iconSize - lineWidth;
		int height = width;
		int x1 = (imageWidth - width) / 2;
		int y1 = (imageHeight - height) / 2;
		int x2 = (imageWidth - width) / 2;
		int y2 = (imageHeight - height) / 2 + margin;
		int x3 = x2;
		int y3 = y2 + lineWidth * 2;
		// 普通图标
		Image restoreDefaultImage = new Image(display, imageWidth, imageHeight);
		GC gc = new GC(restoreDefaultImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_UNSELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_UNSELECTED_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawRectangle(x1, y1, width, height);
		// This fillRectangle uses the background color, so it erases part of the outline instead
		// of drawing on it.
		gc.fillRectangle(x2, y2, width - margin + lineWidth, height);
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_UNSELECTED_ICON_COLOR2"));
		gc.drawRectangle(x3, y3, width - margin - lineWidth * 2, height - margin - lineWidth * 2);
		gc.dispose();
		// 经过图标
		Image restoreHoverImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(restoreHoverImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(ColorService.getInstance().getColor("TABS_RST_BUTTON_HOVER_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_HOVER_ICON_COLOR"));
		gc.fillRectangle(rect);
		gc.drawRectangle(x1, y1, width, height);
		gc.fillRectangle(x2, y2, width - margin + lineWidth, height);
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_HOVER_ICON_COLOR2"));
		gc.drawRectangle(x3, y3, width - margin - lineWidth * 2, height - margin - lineWidth * 2);

		gc.dispose();
		// 点击图标
		Image restoreSelectImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(restoreSelectImage);
		gc.setLineWidth(lineWidth);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_SELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_SELECTED_ICON_COLOR"));

		gc.fillRectangle(rect);
		gc.drawRectangle(x1, y1, width, height);
		gc.fillRectangle(x2, y2, width - margin + lineWidth, height);
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_RST_BUTTON_SELECTED_ICON_COLOR2"));
		gc.drawRectangle(x3, y3, width - margin - lineWidth * 2, height - margin - lineWidth * 2);
		gc.dispose();

		restoreImages[0] = restoreDefaultImage;
		restoreImages[1] = restoreHoverImage;
		restoreImages[2] = restoreSelectImage;
	}

	private static void createCloseImages(Display display, int imageWidth, int imageHeight, int iconSize) {
		Rectangle rect = new Rectangle(0, 0, imageWidth, imageHeight);
		int lineWidth = 1;
		int width = iconSize - lineWidth;
		int height = width;
		int x1 = (imageWidth - width) / 2;
		int y1 = (imageHeight - height) / 2;
		// The two diagonals run corner to corner, from (x1,y1) to (x2,y2) and from (x3,y3) to
		// (x4,y4), and form an X. With iconSize 10 and imageWidth 30 they run 10,10→19,19 and
		// 10,19→19,10.
		int x2 = x1 + width;
		int y2 = y1 + height;
		int x3 = x1;
		int y3 = y1 + height;
		int x4 = x1 + width;
		int y4 = y1;
		// 普通图标
		Image closeDefaultImage = new Image(display, imageWidth, imageHeight);
		GC gc = new GC(closeDefaultImage);
		gc.setLineWidth(lineWidth);
		// Round caps and antialiasing are set again on each new GC, because each GC starts with
		// default settings. Only the close glyph uses them.
		gc.setLineCap(SWT.CAP_ROUND);
		gc.setAntialias(SWT.ON);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_CLOSE_BUTTON_UNSELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_CLOSE_BUTTON_UNSELECTED_ICON_COLOR"));
		gc.fillRectangle(rect);

		gc.drawLine(x1, y1, x2, y2);
		gc.drawLine(x3, y3, x4, y4);

		gc.dispose();
		// 经过图标
		Image closeHoverImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(closeHoverImage);
		gc.setLineWidth(lineWidth);
		gc.setLineCap(SWT.CAP_ROUND);
		gc.setAntialias(SWT.ON);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_CLOSE_BUTTON_HOVER_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_CLOSE_BUTTON_HOVER_ICON_COLOR"));
		gc.fillRectangle(rect);

		gc.drawLine(x1, y1, x2, y2);
		gc.drawLine(x3, y3, x4, y4);

		gc.dispose();
		// 点击图标
		Image closeSelectImage = new Image(display, imageWidth, imageHeight);
		gc = new GC(closeSelectImage);
		gc.setLineWidth(lineWidth);
		gc.setLineCap(SWT.CAP_ROUND);
		gc.setAntialias(SWT.ON);
		gc.setBackground(
				ColorService.getInstance().getColor("TABS_CLOSE_BUTTON_SELECTED_BG_COLOR"));
		gc.setForeground(
				ColorService.getInstance().getColor("TABS_CLOSE_BUTTON_SELECTED_ICON_COLOR"));

		gc.fillRectangle(rect);
		gc.drawLine(x1, y1, x2, y2);
		gc.drawLine(x3, y3, x4, y4);

		gc.dispose();

		// As in the other painters, the slot order is normal, hover, pressed.
		closeImages[0] = closeDefaultImage;
		closeImages[1] = closeHoverImage;
		closeImages[2] = closeSelectImage;
	}
}
