package com.elrador.app.component;

import com.elrador.os.NativeHelper;
import com.elrador.os.OSSpecificHelper;

/**
 * The platform's own start and stop work (sleep handler, signal handlers, temp dir cleanup).
 */
public class NativeHandler implements StartupComponent, ShutdownComponent {

	public void startup() throws ComponentException {
		NativeHelper.handleNativeStartup();
	}

	public void shutdown() throws ComponentException {
		OSSpecificHelper.handleNativeShutdown();
	}
}
