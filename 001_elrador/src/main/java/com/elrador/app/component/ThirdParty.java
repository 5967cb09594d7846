package com.elrador.app.component;

import com.elrador.app.RunnableManager;
import com.elrador.callbacks.OpenWizardCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.notification.NotificationManager;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.update.AutoUpdater;
import com.elrador.util.APIHelper;
import com.elrador.util.ResourceHelper;
import com.elrador.util.SafeRunnable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Third Party is the system that allows for us to whitelabel or install via an install kit.
 */
public class ThirdParty implements StartupComponent {
	
	/**
	 * Created on the first getInstance call.
	 */
	private static ThirdParty instance;
	private static Log log = LogFactory.getLog(ThirdParty.class);
	
	// vars for our repeated runnables
	private long runnableId = -1;
	/**
	 * -1 means no runnable is registered; the ids are kept so the runnables can be unregistered
	 * later.
	 */
	private long confInitRunId = -1;

	protected ThirdParty() {
		
	}
	
	public void startup() throws ComponentException {
		// if not built as third party, then don't do any work
		if (! AppSettings.getThirdParty())
			return;

		// When signed in, a welcome file not yet on the server is marked as locally changed under
		// a file lock. The nag runnable is then stopped and nothing more is scheduled.
		if (Authentication.getInstance().isAuthenticated()) {
			RemoteFile welcomeFile = RemoteFile.getWelcomeFile(false);
			if (welcomeFile != null && !welcomeFile.isOnServer()) {
				FileLock lock = new FileLock(welcomeFile);
				try {
					lock.acquire();
					RemoteFile file = welcomeFile.reload();
					file.setIsLocalChanged(true);
					file.save();
				} catch (Exception e){
					// errors here should be consumed.
					log.error("errors here should be consumed.", e);
				} finally {
					lock.release();	
				}
				
			}
			
			// Cancels the nag notification scheduled by an earlier unauthenticated run.
			if (runnableId != -1)
				RunnableManager.getInstance().unregisterRunnable(runnableId);
			return;
		} else {
			// if we're not already authenticated, then try to see if
			// there's a config file we can get from the server

			if (! initFromServer() && confInitRunId == -1) {
				
				// we'll keep trying to get info from the server periodically
				confInitRunId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
					@Override
					public void safeRun() {
						// Retries every 60000 ms (60 s) and unregisters itself once the user signs
						// in or the server answers. The confInitRunId check above keeps it
						// registered only once.
						if (Authentication.getInstance().isAuthenticated() ||
							initFromServer())
							
							RunnableManager.getInstance().unregisterRunnable(confInitRunId);
					}
				}, 60000, false);
			}
		}
		
		// if we're already setup then don't do anything more
		if (runnableId != -1)
			return;
		
		RemoteFile.getWelcomeFile(true);

		// to reach here means that we have no auth settings and the user isn't
		// signed in. Based on our notification settings give the user a nag
		// notice
		//
		runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {

			// The nag shows only when the frequency and the next time are non-negative, title and
			// message are non-empty, and the current time has passed the next time. Missing server
			// values (-1 or "") therefore suppress it.
			@Override
			public void safeRun() {
				// check if we have auth settings. If we do, then do nothing
				//
				if (Authentication.getInstance().isAuthenticated())
					return;

				// figure out if we have all of our settings
				//
				if (UISettings.getFrequencyNotification() >= 0
						&& UISettings.getNextNotification() >= 0
						&& UISettings.getNotificationTitle().length() > 0
						&& UISettings.getNotifcationMessage().length() > 0
						&& System.currentTimeMillis() >= UISettings.getNextNotification()) {
					NotificationManager.notifyUser(UISettings
							.getNotificationTitle(), UISettings
							.getNotifcationMessage(),
							new OpenWizardCallback());

					/*
					 *  before exiting, spawn off a thread to look for changes
					 *  from the server for updates.
					 */
					Thread thread = new Thread() {
						@Override
						public void run() {
							ThirdParty.this.initFromServer();
						}
					};
					thread.setDaemon(true);
					thread.start();
				}
			}
		}, 60000, true);

	}
	
	public static ThirdParty getInstance() {
		if (instance == null) {
			instance = new ThirdParty();
		}
		return instance;
	}

	/**
	 * Here we just make sure that the build settings are copied locally.  This means
	 * that if there is a setting that is a one-off build, then it would be specified here.
	 */
	public void setBuildSettings() {
		// Local copies of build-time values. initFromServer calls this before applying server
		// values, so the server's quota wins when present.
		MiscSettings.setDiskQuota(GeneralConfig.getDriveSpace());
		UISettings.setShowWizardOnStartup(GeneralConfig.getShowWizardOnStartup());
		UISettings.setShowWizardOnOpen(GeneralConfig.getShowWizardOnOpen());
		UISettings.setShowTrayWizard(GeneralConfig.getShowTrayWizard());
	}

	/**
	 * pull settings from the server. If we can't contact the server, then this will
	 * fail.. returning false.
	 * 
	 * @return return true if we contacted the server and got values. Otherwise
	 *         false
	 */
	public boolean initFromServer() {

		// A "zumo" flavor clears the third-party flag, even when the server could not be reached.
		String flavor = GeneralConfig.getFlavor();
		
		Map<String, Object> values = null;
		try {
			values = ServerAPI.getInstance().getConfiguration(flavor);
		} catch (RemoteServerException e) {
			log.warn("Could not get configuration from server");
		}
		AppSettings.setThirdParty(!flavor.equals("zumo"));
		
		// put all of our local values in place
		setBuildSettings();
		
		if (values != null) {
			// get the values to set the local settings.. falling back to defaults if a value is missing 
			UISettings.setFrequencyNotification(APIHelper.getLongValue(values, "ui.upsell_notification_frequency", (long) -1));
			UISettings.setNotificationTitle(APIHelper.getValue(values, "ui.upsell_notification_title", ""));
			UISettings.setNotifcationMessage(APIHelper.getValue(values, "ui.upsell_notification_message", ""));
			// The frequency is in seconds. For example, 3600 sets the next notification to now +
			// 3,600,000 ms.
			if (UISettings.getFrequencyNotification() > 0)
				UISettings.setNextNotification(System.currentTimeMillis() + (1000 * APIHelper.getLongValue(values, "ui.upsell_notification_frequency", (long) -1)));
			
			// there's couple settings that get stored directly, may as well do it now
			MiscSettings.setDiskQuota(APIHelper.getLongValue(values, "quota.drive_space", GeneralConfig.getDriveSpace()));
			
			// check that auto updates are in place
			AutoUpdater.getForPlatform().downloadIfNeeded(values);
			return true;
		} else {
			return false;
		}
	
	}
	
	/**
	 * @return true if a "ref_id" resource is bundled
	 */
	public static boolean isAffiliate() {
		// @return true if a "ref_id" resource is bundled.
		return ResourceHelper.findResource("ref_id") != null;
	}

	/**
	 * Returns the first line of the "ref_id" resource, or "" if it cannot be read.
	 */
	public static String getAffiliateCode() {
		try {
			File f = ResourceHelper.findResource("ref_id");
			BufferedReader reader =  new BufferedReader(new FileReader(f));
			try {
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return "";	
		}
	}

}
