/*
 * Performs the startup steps that need a signed-in user and does nothing otherwise. File startup
 * operations run first, then the tray menu is rebuilt on the UI thread, and then disk space
 * checking and playlist importer handling are set up.
 */
package com.elrador.app.component;

import com.elrador.app.DiskSpaceManager;
import com.elrador.file.RemoteFile;
import com.elrador.file.SpecialFile;
import com.elrador.media.itunes.PlaylistManager;
import com.elrador.remote.Authentication;
import com.elrador.ui.SystemTray;
import com.elrador.ui.ZumoUI;
import com.elrador.util.SafeRunnable;

public class AuthenticatedStartup implements StartupComponent {

	public void startup() {
		if (! Authentication.getInstance().isAuthenticated())
			return;
		
		SpecialFile.performStartupOps();
		RemoteFile.performStartupOps();
		
		// The tray is cleared and refilled in this order. The block goes through ZumoUI.asyncExec,
		// so the steps after it may run before the tray is rebuilt.
		ZumoUI.asyncExec(new SafeRunnable() {
			@Override
			public void safeRun() {
				SystemTray tray = ZumoUI.getInstance().getTray();
				tray.removeAllItems();
				tray.addQuitMenu();
				tray.addAdditionalAuthenticatedItems();
				tray.addDefaultItems();
				tray.refreshSize();
			}
		});
	
		
		DiskSpaceManager.getInstance().registerFreeSpaceChecker();
		
		PlaylistManager.getInstance().handleImporterRegistration();
	}
}
