package com.elrador.app.component;

/**
 * A part of the program that Application shuts down, in order, on quit.
 */
public interface ShutdownComponent {
	void shutdown() throws ComponentException;
}
