/*
 * Decides at startup whether this process should go on, using the start mode given to the
 * constructor and the last recorded PID. Uninstall mode clears local data and then stops with a
 * ShutdownRequest. A desktop start while another instance runs asks that instance over local HTTP
 * to show its wizard, then stops. Otherwise a running instance makes this one reveal the drive and
 * stop, unless the reboot flag is set, in which case it waits for the old process to exit.
 */
package com.elrador.app.component;

import com.elrador.app.Application;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.CacheSettings;
import com.elrador.configuration.Settings;
import com.elrador.db.DBServer;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.os.NativeHelper;
import com.elrador.remote.ServerAPI;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * Handles several special startup modes.
 * 
 */

public class SpecialStartupHandler implements StartupComponent {
	
	protected static Log log = LogFactory.getLog(SpecialStartupHandler.class);
	
	Application.StartMode startMode;

	public SpecialStartupHandler(Application.StartMode mode) {
		this.startMode = mode;
	}

	public void startup() throws ComponentException {
		
		int lastPid = AppSettings.getLastPid();
		// The last PID counts as running if it matches either the app name or "java"; the wait
		// loop below checks the app name only.
		boolean alreadyRunning = NativeHelper.isProcessRunning(lastPid, AppSettings.getAppName()) || NativeHelper.isProcessRunning(lastPid, "java");

		// A FROM_DESKTOP start with no running instance falls out of the switch into the general
		// check below, as do all other modes.
		switch (startMode) {
		case UNINSTALL:
			handleUninstall();
			throw new ShutdownRequest("Uninstall requested");
			
		case FROM_DESKTOP:
			if (alreadyRunning) {
				startWizardViaServlet();
				throw new ShutdownRequest("Another instance is already started");
			}
			
		}
		
		if (alreadyRunning) {
			if (!AppSettings.getIsReboot()) {
				FileUtility.revealDrive();
				throw new ShutdownRequest("Another instance is already started");
			}
			else {
				// Polls every 500 ms until no process with the last PID and the app name remains;
				// an interrupt ends the wait early.
				do {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) { break; }
				} while (NativeHelper.isProcessRunning(lastPid, AppSettings.getAppName()));
			}
		}
		
		// always reset this to false
		AppSettings.setIsReboot(false);
	}

	/**
	 * A failed server report is ignored so that local cleanup still goes ahead: the cache,
	 * database, both config directories and preferences are cleared in that order.
	 */
	private void handleUninstall() {
		try {
			ServerAPI.getInstance().reportUninstall();
		} catch (RemoteServerException e) {
			// ignore failure
		}
		
		// first clear what we need to even make sure the app is disconnected
		CacheSettings.clearCache();
		DBServer.getInstance().clearDB();
		FileUtility.delete(AppSettings.getConfigDirectory());
		FileUtility.delete(AppSettings.getLocalConfigDirectory());
		
		Settings.clearPrefs();
	}

	/**
	 * Get the running ZumoDrive instance to reveal itself and initiate the setup wizard.
	 * This is being done by sending a message to ZumoDrive's wizard service
	 */
	private void startWizardViaServlet() {
		// The port is read from the "port" file in the config directory, and it stays null if that
		// file is missing, empty or unreadable.
		String port = null;
		File file = new File(AppSettings.getConfigDirectory(), "port");
		if (file.exists()) {
			int length = (int) file.length();
			char[] buffer = new char[length];
			int readLength = 0;
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(file);
				while ((readLength = fileReader.read(buffer, 0, length)) > 0) {
					port = new String(buffer,0,readLength);
				}
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} finally {
				if (fileReader != null) {
					try {
						fileReader.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		if (port == null) {
			log.error("Port can't be found, ZumoDrive is already running");
			return;
		}

		// make the servlet list/show the wizard
		HttpResponse response = null;
		try {
			String url = "http://127.0.0.1:" + port + "/" + "actions?action=desktop";
			HttpPost httpPost = new HttpPost(url); 
			response = ServerAPI.getInstance().executeRequest(httpPost);
		} catch (Exception e) {
			log.error("Couldn't start wizard on existing ZumoDrive instance");
		} finally {
			// finishResponse is called even when the request failed, in which case response is
			// still null.
			ServerAPI.getInstance().finishResponse(response);
		}
	}
}
