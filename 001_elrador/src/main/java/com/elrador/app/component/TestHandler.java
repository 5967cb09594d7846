package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.db.DBServer;
import com.elrador.db.SQL;
import com.elrador.remote.Authentication;

public class TestHandler implements StartupComponent {

	private Application.TestOptions options;

	public TestHandler(Application.TestOptions options) {
		this.options = options;
	}

	public void startup() {
		// Only acts in debug mode with both username and password supplied; otherwise it returns
		// silently.
		if (! AppSettings.isDebugMode())
			return;
		
		if (options.getUsername() == null || options.getPassword() == null)
			return;

		// put the app in a mode that works well with tests
		MiscSettings.setNoUI(true);
		MiscSettings.setAlwaysChunk(false);
		
		// if asked, reset the clients environment to the "first run" state
		if (options.shouldReset()) {
			UserSettings.clearAuthSettings();
			CacheSettings.clearCache();
			DBServer.getInstance().clearDB();
			SQL.reset();
		}
		
		Authentication auth = Authentication.getInstance();
		if (! auth.isAuthenticated())
			auth.signin(options.getUsername(), options.getPassword());

		// mark the first-run steps as done for this user
		String email = UserSettings.getEmail();
		UISettings.setWizardRun(email);
		UISettings.setMediaMoverRun(email);
		UserSettings.setVerified(true);
		UserSettings.save();
	}
}
