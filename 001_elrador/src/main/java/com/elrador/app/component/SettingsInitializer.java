package com.elrador.app.component;

import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UserSettings;

import java.io.File;
import java.security.Security;

/**
 * Once we've ensured that we have only one instance of this process, initialize
 * the AppSettings singleton and update the configuration PID file.
 * 
 */
public class SettingsInitializer implements StartupComponent {

	public void startup() throws ComponentException {
		MiscSettings.setInNullMode(false);
		MiscSettings.setNoUI(false);
		MiscSettings.save();
		
		File configDirectory = AppSettings.getConfigDirectory();
		// The directory must exist before writePid and writeUserFile write into it.
		if (! configDirectory.exists())
			configDirectory.mkdirs();
		
		AppSettings.writePid();
		UserSettings.writeUserFile();

		// Limits the JVM's cache of successful DNS lookups to 120 seconds, so changed host
		// addresses are picked up.
		Security.setProperty("networkaddress.cache.ttl", "120");
	}

}
