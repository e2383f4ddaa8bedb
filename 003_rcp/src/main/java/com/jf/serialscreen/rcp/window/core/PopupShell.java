/*
 * A borderless dropdown shell that opens with a growing-height animation and closes at once.
 * Callers set the target size with setPopupShellSize, then call runningEffect with SWT.OPEN or
 * SWT.CLOSE. The shell records whether it is open or closed and fires SWT.OPEN or SWT.CLOSE to its
 * own listeners. It runs the callback once the open animation reaches full height, or right after
 * closing. Layout and layout data set on it are ignored.
 */
package com.jf.serialscreen.rcp.window.core;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;

/**
 * 下拉菜单的外层面板
 */
class PopupShell extends Shell {

	/** 是否正在执行动态展开 */
	private boolean runningEffect;
	/** 动态展开的尺寸 */
	private Point popupShellSize;
	/** 动态展开的步骤，每次步进 */
	private int incremental;
	/** 当前状态 展开:SWT.OPEN;关闭:SWT.CLOSE */
	private int popupShellStart;

	PopupShell(Shell shell) {
		super(shell, SWT.NO_TRIM);
		incremental = 30;
		runningEffect = false;
		popupShellStart = SWT.CLOSE;
		popupShellSize = new Point(0, 0);
	}

	@Override
	public void setLayout(Layout layout) {
		// eat
	}

	@Override
	public void setLayoutData(Object layoutData) {
		// eat
	}

	public void setIncremental(int incremental) {
		// Clamps the step to 10..50: 5 becomes 10, 80 becomes 50, 30 stays 30.
		this.incremental = Math.min(Math.max(incremental, 10), 50);
	}

	@Override
	protected void checkSubclass() {
		// allow subclass
	}

	/**
	 * 设置当前状态 <br>
	 * 展开:SWT.OPEN;关闭:SWT.CLOSE
	 */
	private void setPopupShellStart(int popupShellStart) {
		this.popupShellStart = popupShellStart;
	}

	public void setPopupShellSize(Point popupShellSize) {
		this.popupShellSize = popupShellSize;
	}

	public boolean isOpen() {
		if (popupShellStart == SWT.OPEN) {
			return true;
		}
		return false;
	}

	public boolean isClose() {
		if (popupShellStart == SWT.CLOSE) {
			return true;
		}
		return false;
	}

	/**
	 * 展开或关闭
	 *
	 * @param popupShellStart SWT.OPEN 展开，SWT.CLOSE 关闭
	 */
	public synchronized void runningEffect(int popupShellStart, Runnable callBackRunnable) {
		if (popupShellStart == SWT.OPEN) {
			runOpenEffect(callBackRunnable);
		} else if (popupShellStart == SWT.CLOSE) {
			runCloseEffect(callBackRunnable);
		}
	}

	/**
	 * 展开
	 */
	private void runOpenEffect(Runnable callBackRunnable) {
		// An open that is still animating is not restarted; an open that already finished starts
		// again from height zero.
		if (runningEffect && popupShellStart == SWT.OPEN) {
			return;
		}
		runningEffect = true;
		setPopupShellStart(SWT.OPEN);
		setSize(popupShellSize.x, 0);
		setVisible(true);
		notifyListeners(SWT.OPEN, null);
		final int height = popupShellSize.y;
		// Each step runs later on the UI thread. For a target height of 100 with step 30, the
		// height goes 0, 30, 60, 90, 100, and the next pass finds 100, clears the running flag and
		// runs the callback.
		Display.getCurrent().asyncExec(new Runnable() {

			@Override
			public void run() {
				// closed or disposed while opening: the animation ends
				if (isDisposed() || !isOpen()) {
					return;
				}
				int thisHeight = getSize().y;
				if (thisHeight == height) {
					runningEffect = false;
					if (callBackRunnable != null) {
						callBackRunnable.run();
					}
					return;
				}
				int nextHeight = thisHeight + incremental;
				nextHeight = (nextHeight > height ? height : nextHeight);
				setSize(popupShellSize.x, nextHeight);
				// The same runnable reschedules itself one millisecond later until the target
				// height is reached or the shell closes.
				Display.getCurrent().timerExec(1, this);
			}
		});
	}

	/**
	 * 关闭
	 */
	private void runCloseEffect(Runnable callBackRunnable) {
		// Closing an already closed shell does nothing, and the callback does not run.
		if (popupShellStart == SWT.CLOSE) {
			return;
		}
		setPopupShellStart(SWT.CLOSE);
		runningEffect = false;
		setVisible(false);
		notifyListeners(SWT.CLOSE, null);
		if (callBackRunnable != null) {
			callBackRunnable.run();
		}
	}
}
