/*
 * Builds and drives the tray icon's context menu for the desktop client, passing every menu,
 * tooltip and image operation through to an OSTray made by NativeHelper. Callers add items in
 * groups (default items, authenticated items, update item, quit), and each item is named by a
 * MenuItemType constant, with recent-file slots picked by ordinal offset. Application events reach
 * onApplicationEvent, which moves onto the UI thread through ZumoUI.asyncExec to enable items or
 * retitle the Status entry. The flags synching, hasEvent, runnableId and currentStatusText are
 * guarded by the instance monitor, and a periodic task registered with RunnableManager animates
 * the icon while syncing.
 */
package com.elrador.ui;

import com.elrador.app.Application;
import com.elrador.app.DriveMounter;
import com.elrador.app.EventListener;
import com.elrador.app.RunnableManager;
import com.elrador.callbacks.StartUpdateCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.configuration.whitelabel.TrayConfig;
import com.elrador.file.Quota;
import com.elrador.file.RecentFile;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.remote.ConnectionHandler;
import com.elrador.ui.console.CentralConsole;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.util.FormatHelper;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.ToolTip;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class SystemTray implements EventListener {
  protected static I18n i18n = I18nFactory.getI18n(SystemTray.class,
      "com.elrador.i18n.Messages");

  public enum MenuItemType {
    OpenDrive, OpenSite, ReferFriend, Status, RecentMenu, Manage, Settings, HelpMenu, HelpTour, HelpFeedback, HelpSupport, Quit, InstallUpdate, Upgrade, Test, RecentEmpty, RecentFile0, RecentFile1, RecentFile2, RecentFile3, RecentFile4, RecentFile5, RecentFile6, RecentFile7, RecentFile8;

    /**
     * Scans values() linearly for the given ordinal and returns null when none matches. For
     * example, RecentFile0 has ordinal 16, so index 16 + 2 = 18 yields RecentFile2, while 25 or
     * above yields null.
     */
    public static MenuItemType getByIndex(int ind) {
      for (MenuItemType item : MenuItemType.values()) {
        if (item.ordinal() == ind)
          return item;
      }

      return null;
    }
  }

  /**
   * Every menu, tooltip and image call in this class is forwarded to this object.
   */
  OSTray tray;

  /**
   * Icon shown when not spinning; setTrayIcons picks the offline or online variant.
   */
  private String regularIcon;
  /**
   * Animation frames cycled by the update task in array order.
   */
  private String[] syncIcons;
  private boolean synching;
  private boolean hasEvent;
  /**
   * Next frame index; the update task wraps it to 0 once it reaches the frame count.
   */
  private int spinIndex;
  /**
   * Id of the registered animation task, where 0 means none is registered; startUpdateThread uses
   * it to keep at most one task alive.
   */
  private long runnableId;
  /**
   * When null, the Status item shows storage usage instead of a text; setStatus never stores null,
   * so only a caller of setStatusText(null) returns to the usage view.
   */
  private String currentStatusText;

  protected ZumoUI ui;

  protected String statusTitle = i18n.tr("Status");
  protected String statusIndexing = i18n.tr("Indexing...");
  protected String statusTranscoding = i18n.tr("Streaming...");
  protected String statusIdle = i18n.tr("Idle");
  protected String recentMenuTitle = i18n.tr("Recently Changed");
  protected String recentEmptyTitle = i18n.tr("Nothing changed recently");
  protected String manageTitle = i18n.tr("Add Folders");
  protected String signinTitle = i18n.tr("Sign in");
  protected String settingsTitle = i18n.tr("Preferences");
  protected String helpMenuTitle = i18n.tr("Help");
  protected String helpTourTitle = i18n.tr("Tour");
  protected String helpFeedbackTitle = i18n.tr("Feedback");
  protected String helpSupportTitle = i18n.tr("Support");
  protected String referTitle = i18n.tr("Refer a Friend");

  /**
   * Stops addInstallItem from adding a second update entry; removeAllItems clears it so the entry
   * can be added again after a rebuild.
   */
  protected boolean installItemAdded;

  private SafeRunnable refreshMenuRunnable;
  /**
   * Non-null while a recent-menu refresh is scheduled, so further requests are dropped until it
   * runs.
   */
  private Future<?> refreshMenuFuture;

  public static final String OFFLINE_TOOLTIP = i18n.tr(
      "{0} - Offline for ", GeneralConfig.getBrandName());
  public static final String DRIVE_TOOLTIP = GeneralConfig.getBrandName();
  protected static final String OPEN_DRIVE_TITLE = i18n.tr("Open {0}",
      GeneralConfig.getBrandName());

  /**
   * Set and cleared by application events; setStatus shows transcoding ahead of indexing.
   */
  boolean transcoding = false;
  boolean indexing = false;

  public SystemTray(ZumoUI ui) {
    this.ui = ui;
    this.hasEvent = false;
    this.synching = false;
    this.spinIndex = 0;
    this.runnableId = 0;
    this.installItemAdded = false;
    this.currentStatusText = null;

    // The tray must exist before setTrayIcons runs, since that method sets its image.
    tray = NativeHelper.createOSTray(ui);

    setTrayIcons();

    if (Platform.isWindows()) {
      tray.setToolTipText(DRIVE_TOOLTIP);
    }

    // Registered last, so events can only arrive after the tray and icons are ready.
    Application.getInstance().addEventListener(this);
  }

  public void addDefaultItems() {
    addItem(SystemTray.MenuItemType.ReferFriend, referTitle, null, new SafeRunnable() {
      public void safeRun() {
        URLHelper.launchPageWithLogin("/referral/new");
      }
    }, 0);

    addItem(SystemTray.MenuItemType.OpenSite, i18n.tr(
        "{0} Web Access",
        GeneralConfig.getBrandName()), null, new SafeRunnable() {
      public void safeRun() {
        URLHelper.launchPageWithLogin("/files");
      }
    }, 0);

    // Without a session while the startup wizard is shown, the web items start disabled; a
    // DRIVE_MOUNTED event turns them on again.
    if (!Authentication.getInstance().isAuthenticated()
        && GeneralConfig.getShowWizardOnStartup()) {
      setEnabled(MenuItemType.OpenSite, false);
      setEnabled(MenuItemType.ReferFriend, false);
    }

    if (!AppSettings.isVirgaApp()) {
      addItem(SystemTray.MenuItemType.OpenDrive, OPEN_DRIVE_TITLE, null,
          new SafeRunnable() {
            public void safeRun() {
              Application.getInstance().open();
            }
          }, 0);

      setDefault(SystemTray.MenuItemType.OpenDrive);
    } else {
      final Authentication auth = Authentication.getInstance();
      // The label is fixed when the item is added, but the action below checks authentication
      // again at click time; an AUTHENTICATED event later retitles the item to the preferences
      // title.
      String item = auth.isAuthenticated() ? settingsTitle : signinTitle;
      
      addItem(MenuItemType.Settings, item, null, new SafeRunnable() {
        public void safeRun() {
          if (auth.isAuthenticated()) {
            ZumoUI.getInstance().getConsole().openTo(CentralConsole.Page.Manage);
          } else {
            SetupWizard.getWizard().show();
          }
        }
      }, 0);

      setDefault(SystemTray.MenuItemType.Settings);
    }
  }

  public void addQuitMenu() {
    // The label is "Quit" on macOS and "Exit" on other platforms.
    addItem(SystemTray.MenuItemType.Quit, Platform.isMacOS() ? i18n.tr("Quit")
        : i18n.tr("Exit"), null, new SafeRunnable() {
      public void safeRun() {
        Application.getInstance().shutdown();
      }
    }, 0);
  }

  public void addAdditionalAuthenticatedItems() {
    if (AppSettings.isVirgaApp()) {
      // In this variant Status has no action and stays disabled, serving only as a label;
      // setStatus(true) forces its title to be written even though the text has not changed.
      addItem(MenuItemType.Status, statusTitle, null, null, 0);
      setEnabled(MenuItemType.Status, false);
      setStatus(true);

      addSeparator(0);
    } else {
      // add help menu
      addSubMenu(MenuItemType.HelpMenu, helpMenuTitle, null, 0);
      // The three help entries are children of the HelpMenu submenu added just above, so that
      // submenu must be created first.
      addItem(MenuItemType.HelpMenu, MenuItemType.HelpSupport,
          helpSupportTitle, null, new SafeRunnable() {
            public void safeRun() {
              URLHelper.launchPageWithLogin("/public/multipass");
            }
          }, 0);
      addItem(MenuItemType.HelpMenu, MenuItemType.HelpFeedback,
          helpFeedbackTitle, null, new SafeRunnable() {
            public void safeRun() {
              URLHelper.launchPageWithLogin("/feedback");
            }
          }, 0);
      addItem(MenuItemType.HelpMenu, MenuItemType.HelpTour, helpTourTitle, null,
          new SafeRunnable() {
            public void safeRun() {
              URLHelper.launchPageWithLogin("/tour");
            }
          }, 0);

      // add separator between help menu and the rest
      addSeparator(0);

      // add settings menu
      addItem(SystemTray.MenuItemType.Settings, settingsTitle, null,
          new SafeRunnable() {
            public void safeRun() {
              ZumoUI.getInstance().getConsole()
                  .openTo(CentralConsole.Page.Settings);
            }
          }, 0);

      addItem(SystemTray.MenuItemType.Status, statusTitle, null,
          new SafeRunnable() {
            public void safeRun() {
              ZumoUI.getInstance().getConsole()
                  .openTo(CentralConsole.Page.Status);
            }
          }, 0);

      // add recent changed menu
      addSeparator(0);
      addSubMenu(SystemTray.MenuItemType.RecentMenu, recentMenuTitle, null, 0);
      addSeparator(0);
      // Fills the submenu created above right away instead of waiting for a scheduled refresh.
      refreshRecentMenu();
    }
  }

  public void addInstallItem() {
    final StartUpdateCallback callback = new StartUpdateCallback();

    // The user is notified on every call, but the menu entry is added at most once; both the
    // notification and the entry run the same callback.
    NotificationManager.notifyUser(i18n.tr("Software Update Available",
        GeneralConfig.getBrandName()),
        i18n.tr("Click here to install the update"), callback);

    if (!installItemAdded) {
      installItemAdded = true;
      // The flag is set before the asynchronous add, so a second call made before the UI thread
      // runs still finds it set.
      ZumoUI.asyncExec(new SafeRunnable() {
        public void safeRun() {
          addItem(SystemTray.MenuItemType.InstallUpdate,
              i18n.tr("Software Update Ready"), null, new SafeRunnable() {
                public void safeRun() {
                  callback.run();
                }
              }, 0);
        }
      });
    }
  }

  /**
   * Schedule a recent menu refresh.
   */

  public synchronized void requestRecentMenuRefresh() {
    // Requests are coalesced: while a refresh is pending, or in the Virga app, the call does
    // nothing.
    if (refreshMenuFuture != null || AppSettings.isVirgaApp())
      return;

    synchronized (this) {
      if (refreshMenuRunnable == null) {
        // Built once and reused; it clears the future before refreshing, so a request that arrives
        // during the refresh schedules a new one.
        refreshMenuRunnable = new SafeRunnable() {
          public void safeRun() {
            synchronized (SystemTray.this) {
              refreshMenuFuture = null;
            }
            refreshRecentMenu();
          }
        };
      }
    }

    // Runs once, 3000 ms after the first request of a burst.
    refreshMenuFuture = RunnableManager.getInstance().scheduleOneTimeTask(
        refreshMenuRunnable, 3000, true);
  }

  /**
   * Update the recent changed menu.
   */

  private void refreshRecentMenu() {
    if (AppSettings.isVirgaApp())
      return;

    // The submenu is emptied before refilling, so slots from an earlier, longer list do not
    // linger.
    clearSubMenu(SystemTray.MenuItemType.RecentMenu);

    List<RemoteFile> recents = new ArrayList<RemoteFile>();
    // Asks for up to six entries; entries without a remote file are skipped, so fewer may be
    // shown.
    List<RecentFile> recentlyChanged = RecentFile.getRecentlyChanged(6);

    if (recentlyChanged != null) {
      for (RecentFile recentFile : recentlyChanged) {
        RemoteFile file = recentFile.getRemoteFile();
        if (file != null)
          recents.add(file);
      }
    }

    if (recents.isEmpty()) {
      addItem(SystemTray.MenuItemType.RecentMenu,
          SystemTray.MenuItemType.RecentEmpty, recentEmptyTitle, null, null, 0);

      // A disabled placeholder stands in for an empty list, so the submenu is never blank.
      setEnabled(SystemTray.MenuItemType.RecentEmpty, false);
    } else {
      // Each file gets a slot type by ordinal offset: the third file (i = 2) maps to ordinal 18,
      // RecentFile2, at position 2.
      final int baseOffset = MenuItemType.RecentFile0.ordinal();

      for (int i = 0; i < recents.size(); ++i) {
        final RemoteFile file = recents.get(i);

        SafeRunnable runnable = new SafeRunnable() {
          public void safeRun() {
            NativeHelper.revealFile(file);
          }
        };

        // The click action reaches revealFile through a delayed runnable with a delay of 0.
        Runnable delayedRunnable = RunnableManager.getInstance()
            .createDelayedRunnable(runnable, 0);

        addItem(SystemTray.MenuItemType.RecentMenu,
            MenuItemType.getByIndex(baseOffset + i), file.getName(), null,
            delayedRunnable, i);
      }
    }
  }

  public void removeAllItems() {
    installItemAdded = false;
    tray.removeAllItems();
  }

  public void addItem(MenuItemType parent, MenuItemType type,
      String initialTitle, Character accelerator, Runnable runnable,
      int position) {
    tray.addMenuItem(parent, type, initialTitle, accelerator, runnable,
        position);
  }

  public void addItem(MenuItemType type, String initialTitle,
      Character accelerator, Runnable runnable, int position) {
    addItem(null, type, initialTitle, accelerator, runnable, position);
  }

  public void addSubMenu(MenuItemType parentType, MenuItemType type,
      String initialTitle, Character accelerator, int position) {
    tray.addSubMenu(parentType, type, initialTitle, accelerator, position);
  }

  public void addSubMenu(MenuItemType itemType, String initialTitle,
      Character accelerator, int position) {
    addSubMenu(null, itemType, initialTitle, accelerator, position);
  }

  public void clearSubMenu(MenuItemType itemType) {
    tray.clearSubMenu(itemType);
  }

  public void addSeparator(int index) {
    tray.addSeparator(index);
  }

  public void setEnabled(MenuItemType itemType, boolean enabled) {
    tray.setEnabled(itemType, enabled);
  }

  public void setDefault(MenuItemType itemType) {
    tray.setDefault(itemType);
  }

  public void setToolTipText(String tip) {
    tray.setToolTipText(tip);
  }

  public void setToolTip(ToolTip tip) {
    tray.setToolTip(tip);
  }

  public void setMenuItemTitle(MenuItemType itemType, String title) {
    tray.setMenuItemTitle(itemType, title);
  }

  /**
   * Offline state is read again on every call, and the icon is reset to the regular one even if
   * the animation is in progress.
   */
  public void setTrayIcons() {
    regularIcon = ConnectionHandler.isOffline() ? TrayConfig.getOfflineStatusIcon()
        : TrayConfig.getStatusIcon();
    syncIcons = TrayConfig.getStatusSpinningIcons();

    tray.setImage(regularIcon);
  }

  public void dispose() {
    tray.dispose();
  }

  /**
   * A true value starts the shared update task; that task spins only while synching, so with
   * syncing off its first tick shows the regular icon and unregisters.
   */
  public synchronized void setNotification(boolean hasEvent) {
    this.hasEvent = hasEvent;

    if (this.hasEvent) {
      startUpdateThread();
    }
  }

  public void setConsoleItemsEnabled(final boolean enabled) {
    if (tray == null)
      return;

    // Status is toggled only outside Virga, since in Virga it stays a disabled label.
    if (!AppSettings.isVirgaApp())
      tray.setEnabled(MenuItemType.Status, enabled);

    tray.setEnabled(MenuItemType.Manage, enabled);
    tray.setEnabled(MenuItemType.Settings, enabled);
  }

  public boolean hasEvent() {
    return hasEvent;
  }

  public synchronized void setSyncing(boolean synching) {
    this.synching = synching;

    // Only a true value starts the task; a false value is picked up by the running task, which
    // stops on its next tick.
    if (this.synching) {
      startUpdateThread();
    }
  }

  /**
   * Events change only the flags; the title is then recomputed without forcing, so an unchanged
   * text causes no UI work.
   */
  private void setStatus(Application.Event event) {
    switch (event) {
    case TRANSCODING_STARTED:
      transcoding = true;
      break;
    case TRANSCODING_COMPLETED:
      transcoding = false;
      break;

    case METADATA_INDEX_STARTED:
      indexing = true;
      break;
    case METADATA_INDEX_COMPLETED:
      indexing = false;
      break;
    }

    setStatus(false);
  }

  private void setStatus(boolean force) {
    // Priority is transcoding, then indexing, then idle, so indexing is hidden while transcoding
    // runs.
    String text = statusIdle;

    if (transcoding) {
      text = statusTranscoding;
    } else if (indexing) {
      text = statusIndexing;
    }

    setStatusText(text, force);
  }

  public void setStatusText(final String text) {
    setStatusText(text, false);
  }

  private void setStatusText(final String text, boolean force) {
    // The compare and store happen under the lock so two callers cannot both skip or both write
    // the same value.
    synchronized (SystemTray.this) {
      if (!force && StringUtils.equals(text, currentStatusText))
        return;

      currentStatusText = text;
    }

    ZumoUI.asyncExec(new SafeRunnable() {
      public void safeRun() {
        // The value is read again when the UI runnable runs, so queued updates each display the
        // latest text instead of their own.
        if (currentStatusText == null) {
          // never show the storage usage if this is Virga
          if (AppSettings.isVirgaApp())
            return;

          refreshSize();
        } else if (tray != null) {
          tray.setMenuItemTitle(MenuItemType.Status, statusTitle + " - "
              + currentStatusText);
        }
      }
    });
  }

  public void refreshSize() {
    if (AppSettings.isVirgaApp())
      return;

    // Usage is shown only when no status text is set; the ratio is used divided by limit as a
    // float, so 2 GB used of an 8 GB limit gives 0.25, formatted with one digit.
    Quota quota = Quota.getQuota();

    if (tray != null && currentStatusText == null) {
      tray.setMenuItemTitle(
          MenuItemType.Status,
          statusTitle
              + " - "
              + i18n.tr("{0} of {1} used", FormatHelper.formatPercentage(
                  quota.getStorageUsed(true) / (float) quota.getStorageLimit(),
                  1), UIHelper.readableBytes(quota.getStorageLimit(), 1)));
    }
  }

  public void onApplicationEvent(final Application.Event event) {
    // escape immediately by bumping to the SWT thread
    ZumoUI.asyncExec(new SafeRunnable() {
      public void safeRun() {
        switch (event) {
        case TRANSCODING_STARTED:
        case TRANSCODING_COMPLETED:
        case METADATA_INDEX_STARTED:
        case METADATA_INDEX_COMPLETED:
          setStatus(event);
          break;

        case AUTHENTICATED:
          if (AppSettings.isVirgaApp())
            setMenuItemTitle(MenuItemType.Settings, settingsTitle);
          break;

        case DRIVE_MOUNTED:
          setEnabled(MenuItemType.OpenDrive, true);
          setEnabled(MenuItemType.OpenSite, true);
          setEnabled(MenuItemType.ReferFriend, true);

          // Console items are enabled on mount only once the wizard has run for the current user's
          // email; otherwise WIZARD_COMPLETED enables them later.
          if (UISettings.getWizardRun(UserSettings.getEmail())) {
            setConsoleItemsEnabled(true);
          }

          break;
        case DRIVE_UNMOUNTED:
          // Items are disabled only when "ZumoDrive" is no longer mounted, so unmounting some
          // other drive leaves them enabled.
          if (!DriveMounter.getInstance().isMounted("ZumoDrive")) {
            setEnabled(MenuItemType.OpenDrive, false);
            setEnabled(MenuItemType.OpenSite, false);
            setEnabled(MenuItemType.ReferFriend, false);
            setConsoleItemsEnabled(false);
          }
          break;
        case WIZARD_COMPLETED:
          // Console items are enabled only when a "ZumoDrive" mount is recorded; without one, a
          // later DRIVE_MOUNTED enables them.
          if (AppSettings.getMountedDrive("ZumoDrive") != null)
            setConsoleItemsEnabled(true);
          break;
        }
      }
    });
  }

  protected synchronized void startUpdateThread() {
    // A task is already running, and it reads synching on every tick, so no second task is needed.
    if (runnableId != 0)
      return;

    // The task is registered to run every 250 ms; each tick shows the next frame, wrapping so that
    // with four frames the indices go 0, 1, 2, 3, 0.
    runnableId = RunnableManager.getInstance().registerRunnable(
        new SafeRunnable() {
          public void safeRun() {
            // Ticks that fire after the display is disposed do nothing.
            if (ui.getDisplay().isDisposed())
              return;

            String icon = null;
            boolean stopEarly = false;
            boolean wasSynching = synching;

            if (wasSynching) {
              if (spinIndex >= syncIcons.length)
                spinIndex = 0;

              icon = syncIcons[spinIndex++];
            } else {
              stopEarly = true;
            }

            // A null frame ends the animation just like syncing turning off.
            if (icon == null)
              stopEarly = true;

            if (stopEarly) {
              icon = regularIcon;

              synchronized (SystemTray.this) {
                // The task is kept alive only when synching was false at the start of this tick
                // and has since turned true, so the next tick resumes spinning; in every other
                // stop case it unregisters and resets the id, letting startUpdateThread register a
                // new task later.
                if (wasSynching || !synching) {
                  RunnableManager.getInstance().unregisterRunnable(runnableId);
                  runnableId = 0;
                }
              }
            }

            tray.setImage(icon);
          }
        }, 250, true);
  }
}
