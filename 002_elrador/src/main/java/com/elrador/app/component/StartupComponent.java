package com.elrador.app.component;

/**
 * A part of the program that Application starts, in order, at start-up.
 */
public interface StartupComponent {
	void startup() throws ComponentException;
}
