package com.elrador.app.component;

import com.elrador.update.AutoUpdater;

/**
 * Installs a downloaded update silently (when the update type allows it) before anything else
 * starts; the program then stops so the installer can replace it.
 */
public class SilentUpdate implements StartupComponent {

	public void startup() throws ComponentException {
		if (AutoUpdater.getForPlatform().performSilentUpdate()) {
			throw new ShutdownRequest("Installing silent update");
		}
	}
}
