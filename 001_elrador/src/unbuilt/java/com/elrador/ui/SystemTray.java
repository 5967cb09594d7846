/*
 * Drives the system tray icon and its menu by forwarding each menu operation to an OSTray built by
 * NativeHelper. As an application event listener it enables or disables menu items when the drive
 * mounts or unmounts and when the wizard completes, and it makes those changes on the UI thread.
 * While syncing, a runnable registered with RunnableManager steps through the spinning icons. That
 * runnable removes itself and restores the regular icon once syncing stops. synching, spinIndex
 * and runnableId are shared between callers and that runnable under this object's monitor.
 */
package com.elrador.ui;

import com.elrador.app.Application;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.StartUpdateCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.TrayConfig;
import com.elrador.file.Quota;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.ui.console.CentralConsole;
import com.elrador.update.AutoUpdater;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import org.eclipse.swt.widgets.ToolTip;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SystemTray implements EventListener {

	protected static I18n i18n = I18nFactory.getI18n(SystemTray.class, "com.elrador.i18n.Messages");

	public static enum MenuItemType {
		OpenDrive,
		OpenSite,
		Status,
		Manage,
		Settings,
		Quit,
		InstallUpdate,
		Upgrade,
		Test;

		/**
		 * Scans the values for a matching ordinal, so 5 gives Quit and any index outside 0 to 8
		 * gives null.
		 */
		public static MenuItemType getByIndex(int index) {
			MenuItemType[] values = MenuItemType.values();
			for (MenuItemType value : values) {
				if (value.ordinal() == index) {
					return value;
				}
			}
			return null;
		}
	}

	OSTray tray;

	private String regularIcon;
	private String[] syncIcons;
	private boolean synching;

	private boolean hasEvent;

	private int spinIndex;

	/**
	 * Id of the registered animation runnable. 0 means none is running, which startUpdateThread
	 * relies on so that it never registers a second one.
	 */
	private long runnableId;

	protected String statusTitle = i18n.tr("Status");
	protected String manageTitle = i18n.tr("Linked Folders");
	protected String settingsTitle = i18n.tr("Settings");
	protected ZumoUI ui;
	protected boolean installItemAdded;

	public static final String OFFLINE_TOOLTIP = i18n.tr("{0} - Offline for ", GeneralConfig.getBrandName());
	public static final String DRIVE_TOOLTIP = GeneralConfig.getBrandName();

	protected static final String OPEN_DRIVE_TITLE = i18n.tr("Open {0}", GeneralConfig.getBrandName());

	public SystemTray(ZumoUI ui) {
		this.ui = ui;

		hasEvent = false;
		synching = false;

		regularIcon = TrayConfig.getStatusIcon();
		syncIcons = TrayConfig.getStatusSpinningIcons();

		spinIndex = 0;
		runnableId = 0;

		installItemAdded = false;

		tray = NativeHelper.createOSTray(ui);
		tray.setImage(regularIcon);

		// The brand-name tooltip is set only on Windows.
		if (Platform.isWindows()) {
			tray.setToolTipText(DRIVE_TOOLTIP);
		}

		// Registering here routes mount, unmount and wizard events to onApplicationEvent.
		Application.getInstance().addEventListener(this);
	}

	public void addDefaultItems() {
		addItem(MenuItemType.OpenSite, i18n.tr("{0} Web Access", GeneralConfig.getBrandName()), Character.valueOf('Z'), new SafeRunnable() {
			@Override
			public void safeRun() {
				URLHelper.launchPageWithLogin("/files");
			}
		}, 0);
		// Web access stays disabled until DRIVE_MOUNTED re-enables it, but only when the user is
		// not authenticated and the startup wizard is configured to show.
		if (!Authentication.getInstance().isAuthenticated() && GeneralConfig.getShowWizardOnStartup()) {
			setEnabled(MenuItemType.OpenSite, false);
		}

		addItem(MenuItemType.OpenDrive, OPEN_DRIVE_TITLE, Character.valueOf('O'), new SafeRunnable() {
			@Override
			public void safeRun() {
				Application.getInstance().open();
			}
		}, 0);
		// Every item goes in at index 0, so each new one lands above the previous one and "Open"
		// ends up above Web Access.
		setDefault(MenuItemType.OpenDrive);
	}

	public void addQuitMenu() {
		addItem(MenuItemType.Quit, Platform.isMacOS() ? i18n.tr("Quit") : i18n.tr("Exit"), Character.valueOf('Q'), new SafeRunnable() {
			@Override
			public void safeRun() {
				Application.getInstance().shutdown();
			}
		}, 0);
	}

	public void addAddtionalItems() {
		addItem(MenuItemType.Settings, settingsTitle , Character.valueOf(','), new SafeRunnable() {
			@Override
			public void safeRun() {
				ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Settings);
			}
		}, 0);

		if (AppSettings.isFolderLinkingEnabled()) {
			addItem(MenuItemType.Manage, manageTitle, Character.valueOf('M'), new SafeRunnable() {
				@Override
				public void safeRun() {
					ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Manage);
				}
			}, 0);
		}

		addItem(MenuItemType.Status, statusTitle, Character.valueOf('S'), new SafeRunnable() {
			@Override
			public void safeRun() {
				ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Status);
			}
		}, 0);

		// Because of the index-0 inserts, this method leaves the order separator, Status, Linked
		// Folders (when folder linking is enabled), Settings, from the top.
		addSeparator(0);
	}

	public void addInstallItem() {
		StartUpdateCallback callback = new StartUpdateCallback();
		// The user is notified on every call, but the menu item is added only once until
		// removeAllItems clears the flag.
		NotificationManager.notifyUser(i18n.tr("A new version of {0} is available", GeneralConfig.getBrandName()), i18n.tr("Click here to install the update"), callback);

		if (!installItemAdded) {
			installItemAdded = true;
			// The menu change is posted to the UI thread, since callers of addInstallItem may run
			// on other threads.
			ZumoUI.asyncExec(new SafeRunnable() {
				@Override
				public void safeRun() {
					addItem(MenuItemType.InstallUpdate, i18n.tr("Install Software Update"), Character.valueOf('I'), new SafeRunnable() {
						@Override
						public void safeRun() {
							AutoUpdater.getForPlatform().askInstallUpdate();
						}
					}, 0);
				}
			});
		}
	}

	public void removeAllItems() {
		// Clearing the flag lets a later addInstallItem put the install entry back into the
		// rebuilt menu.
		installItemAdded = false;
		tray.removeAllItems();
	}

	public void addItem(MenuItemType type, String title, Character shortcut, Runnable runnable) {
		// The index is passed as -1, which leaves placement to the OSTray implementation.
		addItem(type, title, shortcut, runnable, -1);
	}

	public void addItem(MenuItemType type, String title, Character shortcut, Runnable runnable, int index) {
		tray.addMenuItem(type, title, shortcut, runnable, index);
	}

	public void addSeparator(int index) {
		tray.addSeparator(index);
	}

	public void setEnabled(MenuItemType type, boolean enabled) {
		tray.setEnabled(type, enabled);
	}

	public void setDefault(MenuItemType type) {
		tray.setDefault(type);
	}

	public void setToolTipText(String tooltip) {
		tray.setToolTipText(tooltip);
	}

	public void setToolTip(ToolTip tooltip) {
		tray.setToolTip(tooltip);
	}

	public void setMenuItemTitle(MenuItemType type, String menuTitle) {
		tray.setMenuItemTitle(type, menuTitle);
	}

	public void dispose() {
		tray.dispose();
	}

	/**
	 * The animation runnable reads only synching, so when synching is false its first run restores
	 * the regular icon and unregisters itself.
	 */
	public synchronized void setNotification(boolean enabled) {
		hasEvent = enabled;
		if (hasEvent) {
			startUpdateThread();
		}
	}

	public void setConsoleItemsEnabled(boolean enabled) {
		// refreshSize checks tray for null in the same way before touching it.
		if (tray == null) {
			return;
		}
		tray.setEnabled(MenuItemType.Status, enabled);
		tray.setEnabled(MenuItemType.Manage, enabled);
		tray.setEnabled(MenuItemType.Settings, enabled);
	}

	public boolean hasEvent() {
		return hasEvent;
	}

	public synchronized void setSyncing(boolean _syncing) {
		synching = _syncing;
		if (synching) {
			startUpdateThread();
		}
	}

	public void refreshSize() {
		final Quota quota = Quota.getQuota();

		if (tray != null) {
			// The Status title is rebuilt from the base title each time, so free space does not
			// pile up over repeated calls.
			tray.setMenuItemTitle(MenuItemType.Status, statusTitle + i18n.tr(" ({0} free of {1})", UIHelper.readableBytes(quota.getStorageLeftLocal(), 2), UIHelper.readableBytes(quota.getStorageLimit(), 2)));
		}
	}

	@Override
	public void onApplicationEvent(final Application.Event event) {
		// Events may arrive on any thread, so the menu is changed inside a task posted to the UI
		// thread.
		ZumoUI.asyncExec(new SafeRunnable() {
			public void safeRun() {
				switch (event) {
				case DRIVE_MOUNTED:
					setEnabled(SystemTray.MenuItemType.OpenDrive, true);
					setEnabled(SystemTray.MenuItemType.OpenSite, true);
					// On mount, console items are enabled only if the wizard has run for the
					// current user's email. Otherwise WIZARD_COMPLETED enables them later,
					// provided a drive is mounted.
					if (UISettings.getWizardRun(UserSettings.getEmail())) {
						setConsoleItemsEnabled(true);
					}
					break;
				case DRIVE_UNMOUNTED:
					setEnabled(SystemTray.MenuItemType.OpenDrive, false);
					setEnabled(SystemTray.MenuItemType.OpenSite, false);
					setConsoleItemsEnabled(false);
					break;
				case WIZARD_COMPLETED:
					if (AppSettings.getMountedDrive() != null) {
						setConsoleItemsEnabled(true);
					}
					break;
				}
			}
		});
	}

	protected synchronized void startUpdateThread() {
		// A runnable is already cycling the icon, so calls from setSyncing or setNotification do
		// not start a second one.
		if (runnableId != 0) {
			return;
		}

		// The runnable is registered with the arguments 250 and true, and its id is kept so that
		// the runnable can unregister itself.
		runnableId = RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
			public void safeRun() {
				// Once the display is disposed, each run returns at once without touching the tray
				// or unregistering.
				if (ui.getDisplay().isDisposed()) {
					return;
				}

				boolean resetIcon = false;
				String icon = null;

				// Locking on the tray object keeps synching, spinIndex and runnableId consistent
				// with setSyncing and startUpdateThread.
				synchronized (SystemTray.this) {
					if (synching) {
						// Wraps the index: with 4 icons the runs show entries 0, 1, 2, 3 and then
						// 0 again.
						if (spinIndex >= syncIcons.length) {
							spinIndex = 0;
						}
						icon = syncIcons[spinIndex++];
					} else {
						resetIcon = true;
					}

					// A null entry in the icon array also ends the animation, in the same way that
					// stopped syncing does.
					if (icon == null) {
						resetIcon = true;
					}

					if (resetIcon) {
						icon = regularIcon;
						RunnableManager.getInstance().unregisterRunnable(runnableId);
						// Resetting to 0 lets the next setSyncing(true) register a fresh runnable.
						runnableId = 0;
					}
				}

				// The image is set outside the lock, using the icon chosen while the lock was
				// held.
				tray.setImage(icon);
			}
		}, 250, true);
	}
}
