/*
 * Declares the ten callbacks a window bar delivers, each taking a WindowBarEvent, and extends
 * SWT's internal event-listener marker type. The static factories wrap a single Consumer in an
 * anonymous WindowBarAdapter that overrides just one callback. A caller can therefore register a
 * lambda for one event while the other nine stay as the adapter's inherited no-ops.
 */
package com.jf.serialscreen.rcp.window.listener;

import com.jf.serialscreen.rcp.window.core.WindowBarEvent;

import java.util.function.Consumer;

import org.eclipse.swt.internal.SWTEventListener;

public interface WindowBarListener extends SWTEventListener {
	void showHome(final WindowBarEvent e);

	void close(final WindowBarEvent e);

	void minimize(final WindowBarEvent e);

	void maximize(final WindowBarEvent e);

	void restore(final WindowBarEvent e);

	void select(final WindowBarEvent e);

	void open(final WindowBarEvent e);

	void defaultSelect(final WindowBarEvent e);

	void filterMenu(final WindowBarEvent e);

	void menu(final WindowBarEvent e);

	/**
	 * Like every factory below, the action is captured and called only when the matching callback
	 * fires. A null action is not checked here, so it would raise NullPointerException at that
	 * later call rather than at creation.
	 */
	static WindowBarListener showHomeAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void showHome(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener closeAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void close(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener minimizeAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void minimize(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener maximizeAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void maximize(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener restoreAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void restore(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	/**
	 * select and defaultSelect have separate factories, so a listener built by one of them does
	 * not react to the other event.
	 */
	static WindowBarListener selectAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void select(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener openAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void open(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener defaultSelectAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void defaultSelect(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener filterMenuAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void filterMenu(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}

	static WindowBarListener menuAdapter(Consumer<WindowBarEvent> action) {
		return new WindowBarAdapter() {
			@Override
			public void menu(WindowBarEvent e) {
				action.accept(e);
			}
		};
	}
}
