package com.elrador.app;

/**
 * Receives the events that Application dispatches.
 */
public interface EventListener {
	void onApplicationEvent(Application.Event e);
}
