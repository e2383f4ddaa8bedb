/*
 * Gives empty bodies to all ten window-bar callbacks, so a subclass overrides only the events it
 * cares about and the others are ignored.
 */
package com.jf.serialscreen.rcp.window.listener;

import com.jf.serialscreen.rcp.window.core.WindowBarEvent;

/**
 * It is abstract without any abstract method, so it must be subclassed, as the listener factories
 * do.
 */
public abstract class WindowBarAdapter implements WindowBarListener {
	@Override
	public void showHome(WindowBarEvent e) {
	}

	@Override
	public void close(WindowBarEvent e) {
	}

	@Override
	public void minimize(WindowBarEvent e) {
	}

	@Override
	public void maximize(WindowBarEvent e) {
	}

	@Override
	public void restore(WindowBarEvent e) {
	}

	@Override
	public void select(WindowBarEvent e) {
	}

	@Override
	public void open(WindowBarEvent e) {
	}

	@Override
	public void defaultSelect(WindowBarEvent e) {
	}

	@Override
	public void filterMenu(WindowBarEvent e) {
	}

	@Override
	public void menu(WindowBarEvent e) {
	}
}
