/*
 * Builds context-menu descriptions for selected files and runs the action the user picks. Each
 * menu item is a map of name, action code, icon and optional separator type or nested submenu
 * list. The action code in a map is a CMAction ordinal, and the int overloads of executeAction and
 * executeActionForFiles turn it back into the enum, so the order of the enum constants links
 * generation to execution. Remote-file menus mix top-level items with a "More" or brand-named
 * submenu, while local-folder menus offer link, add, unlink and remove options. Actions go through
 * FolderWatcher, SyncManager or UI tasks queued with ZumoUI.asyncExec, and most end in a user
 * notification.
 */
package com.elrador.server;

import com.mellavel.share.PublicShare;
import com.mellavel.share.Share;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.file.UserFilePrefs;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.local.server.LocalServer;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.sync.SyncManager;
import com.elrador.ui.SendNotificationDialog;
import com.elrador.ui.ShareDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.ui.wizard.setup.SetupWizard;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class ServletHelper {
	/**
	 * Translator for the Messages bundle; the static labels below and every CMAction description
	 * are translated once, when the class is first loaded.
	 */
	protected static I18n i18n = I18nFactory.getI18n(ServletHelper.class,
			"com.elrador.i18n.Messages");
	/**
	 * Keys of every menu item map; KEY_TYPE is set to "-" only for separators, and KEY_SUBMENU
	 * holds a nested list of item maps.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	public static final String KEY_ACTION = "action";
	public static final String KEY_ICON = "icon";
	public static final String KEY_SUBMENU = "menuItems";

	/**
	 * Submenu label for multi-file selections, used in place of the "More" label.
	 */
	private static final String SUB_MENU_OPTION_ALONE = GeneralConfig
			.getBrandName();
	private static final String WATCHED_TITLE = i18n
			.tr("Linked Folders");

	/**
	 * Logs under the InfoServlet category name, not this class's name.
	 */
	private static Log log = LogFactory.getLog("com.elrador.server.InfoServlet");

	/**
	 * Codes are ordinals, so NONE is 0, OPEN_IN_VDRIVE is 1 and REVEAL is 2; reordering the
	 * constants changes what each incoming code means.
	 */
	public enum CMRemoteAction {
		NONE, OPEN_IN_VDRIVE, REVEAL;

		public int getValue() {
			return ordinal();
		}

		/**
		 * Linear scan over the constants; a code outside 0..2 returns null.
		 */
		public static CMRemoteAction getAction(int action) {
			for (CMRemoteAction a : values()) {
				if (a.getValue() == action) {
					return a;
				}
			}
			return null;
		}
	}

	/**
	 * The ordinal of each constant is the action code sent in item maps, so the order is part of
	 * the contract with whoever sends codes back, e.g. NONE 0, SHARE 4, INFLATE 11, SYNC_SUBMENU
	 * 15.
	 */
	private enum CMAction {
		NONE,
		VIEW_ONLINE(i18n.tr("View online")),
		STREAM_VIDEO(i18n.tr("{0} - Stream video",
				GeneralConfig.getBrandName())),
		VIEW_PHOTOS(i18n.tr("View photos")),
		SHARE(i18n.tr("{0} - Share...",
				GeneralConfig.getBrandName())),
		SEND_NOTES,
		VIEW_HISTORY,
		ADD_WATCHED_FOLDER,
		ADD_LOCAL_SERVER_FOLDER(i18n.tr("Add to {0}",
				GeneralConfig.getBrandName())),
		REMOVE_WATCHED_FOLDER(i18n.tr("Unlink this folder")),
		REMOVE_LOCAL_SERVER_FOLDER(i18n.tr("Remove from {0}",
				GeneralConfig.getBrandName())),
		INFLATE(i18n.tr("Download local copy")),
		SYNC(i18n.tr("Always keep local")),
		DESYNC(i18n.tr("Automatic")),
		MORE_SUBMENU(i18n.tr("{0} - More",
				GeneralConfig.getBrandName())),
		SYNC_SUBMENU(i18n.tr("Sync policy"));

		/**
		 * Stays empty for constants built with the no-argument constructor, such as NONE,
		 * SEND_NOTES and VIEW_HISTORY, so items created from them have an empty name.
		 */
		private String description = "";

		private CMAction() {
		}

		private CMAction(String desc) {
			description = desc;
		}

		public String getDescription() {
			return description;
		}

		public int getValue() {
			return ordinal();
		}

		/**
		 * Maps a code back to its constant, e.g. 4 gives SHARE; unknown codes return null.
		 */
		public static CMAction getAction(int action) {
			for (CMAction a : values()) {
				if (a.getValue() == action) {
					return a;
				}
			}
			return null;
		}
	}

	/**
	 * Icon codes are ordinals: LOGO 0, CHECKED 1, UNCHECKED 2. Only LOGO is used in this class.
	 */
	private enum CMICON {
		LOGO, CHECKED, UNCHECKED
	}

	/**
	 * Every menu starts with a separator item named "-" with action code 0 (NONE).
	 */
	private static List initMenu() {
		List menuItems = new ArrayList<Map<String, Object>>();

		menuItems.add(createItem("-", CMAction.NONE, null, true));

		return menuItems;
	}

	public static List generateMenuItems(ArrayList<RemoteFile> files,
			boolean contextMenu) {
		// For the top level context menu generation needs to exlude certain
		// child nodes in the watch tree
		if (files == null || files.size() == 0) {
			// An empty selection gives null rather than an empty list, unlike
			// generateMenuItemsForFiles.
			return null;
		}

		// For context menus only the first file is checked; if it is not a watched child, no menu
		// is built at all.
		if (contextMenu && !(files.get(0).isWatchedChild()))
			return null;

		List menuItems = initMenu();

		List moreSubMenus = new ArrayList<Map<String, Object>>();
		// With a single file, Share and Stream video go at top level, and everything else collects
		// into a "More" submenu that is added only if it is not empty.
		if (files.size() == 1) {
			RemoteFile rf = files.get(0);

			// Returns just the leading separator.
			if (rf.getParentFile() == null || rf.isWatchedStructure()) {
				// for the virtual top level directory, not much we can do
				return menuItems;
			}

			// Share needs a remote id and no server id; the same test later gates the sync and
			// download options.
			if (!rf.hasServerId() && rf.hasRemoteId()) {
				menuItems
						.add(createItem(CMAction.SHARE, CMICON.LOGO.ordinal()));
			}

			if (rf.isVideo() && rf.hasServerId()) {
				menuItems.add(createItem(CMAction.STREAM_VIDEO, CMICON.LOGO
						.ordinal()));
			}

			if (rf.isActualWatchedFolder()) {
				moreSubMenus.add(createItem(CMAction.REMOVE_WATCHED_FOLDER,
						CMICON.LOGO.ordinal()));
			}
			if (LocalServer.getServerId().equals(rf.getServerId())
					&& rf.isLocalServerTopDir()) {
				moreSubMenus.add(createItem(CMAction.REMOVE_LOCAL_SERVER_FOLDER,
						CMICON.LOGO.ordinal()));
			}

			// The sync submenu label shows the current policy, e.g. "Sync policy (Always keep
			// local)" when the file is set to manual sync, otherwise "Sync policy (Automatic)".
			if (!rf.hasServerId() && rf.hasRemoteId()) {

				List subSync = new ArrayList<Map<String, Object>>();

				subSync.add(createItem(CMAction.DESYNC, null));
				subSync.add(createItem(CMAction.SYNC, null));

				moreSubMenus.add(createSubMenu(CMAction.SYNC_SUBMENU
						.getDescription()
						+ " ("
						+ (SyncManager.SyncPriority.isSetToManualSync(rf) ? CMAction.SYNC
								.getDescription() : CMAction.DESYNC
								.getDescription()) + ")", CMAction.SYNC_SUBMENU,
						subSync, CMICON.LOGO.ordinal()));

				// Directories offer a download unless they are watched children. Files ignore that
				// and offer it only when deflated and not already set to manual inflate.
				boolean downloadOption = (!rf.isWatchedChild());

				if (!rf.getIsDir()) {
					downloadOption = rf.isDeflated()
							&& !(SyncManager.SyncPriority.isSetToManualInflate(rf));
				}

				if (downloadOption) {
					moreSubMenus.add(createItem(CMAction.INFLATE,
							CMICON.LOGO.ordinal()));
				}

				PublicShare pubShare = Share.getPublicShare(rf
						.getExplicitShares());
				if (pubShare != null && pubShare.hasPhotoUrl()) {
					moreSubMenus.add(createItem(CMAction.VIEW_PHOTOS,
							CMICON.LOGO.ordinal()));
				}

			}

			// View online is offered for remote-only items and for videos that have a server id.
			if ((!rf.hasServerId() && rf.hasRemoteId())
					|| (rf.hasServerId() && rf.isVideo())) {
				moreSubMenus.add(createItem(CMAction.VIEW_ONLINE, CMICON.LOGO
						.ordinal()));
			}

			if (moreSubMenus.size() > 0)
				menuItems.add(createSubMenu(CMAction.MORE_SUBMENU
						.getDescription(), CMAction.MORE_SUBMENU,
						moreSubMenus, CMICON.LOGO.ordinal()));
		} else {
			// Condense Sync Sub Menu
			int numFolders = files.size();
			boolean inflateAndCheckCloseMenu = false;
			int numWatchedFolders = 0;
			boolean syncAll = true;
			boolean desyncAll = true;

			// Aggregates over the whole selection. syncAll survives only if every file is set to
			// manual sync, and desyncAll only if none is. For a mixed pair both become false, so
			// the label gets no suffix.
			for (RemoteFile rf : files) {
				if (rf.getIsDir()) {
					inflateAndCheckCloseMenu = true;
				} else if (rf.isDeflated()
						&& !(SyncManager.SyncPriority.isSetToManualInflate(rf))) {
					inflateAndCheckCloseMenu = true;
				}

				if (rf.isActualWatchedFolder()) {
					numWatchedFolders++;
				}

				if (SyncManager.SyncPriority.isSetToManualSync(rf)) {
					desyncAll = false;
				} else {
					syncAll = false;
				}
			}

			List subMenuItems = new ArrayList<Map<String, Object>>();

			subMenuItems.add(createItem(CMAction.DESYNC, null));
			subMenuItems.add(createItem(CMAction.SYNC, null));

			String syncSubMenuDescription = CMAction.SYNC_SUBMENU
			.getDescription();
			if (syncAll) {
				syncSubMenuDescription += " (" + CMAction.SYNC.getDescription()
						+ ")";
			} else if (desyncAll) {
				syncSubMenuDescription += " ("
						+ CMAction.DESYNC.getDescription() + ")";
			}

			moreSubMenus.add(createSubMenu(syncSubMenuDescription,
					CMAction.SYNC_SUBMENU, subMenuItems, CMICON.LOGO.ordinal()));

			// Download is offered if any file is a directory or an inflatable file and no file is
			// a watched folder. Otherwise unlink is offered only if every file is a watched
			// folder, e.g. 3 of 3 gives "Unlink 3 folders".
			if (inflateAndCheckCloseMenu && numWatchedFolders == 0) {
				moreSubMenus.add(createItem(CMAction.INFLATE, CMICON.LOGO
						.ordinal()));
			} else if (numWatchedFolders == numFolders) {
				moreSubMenus.add(createItem(i18n.tr("Unlink {0} folders",
						numFolders), CMAction.REMOVE_WATCHED_FOLDER,
						CMICON.LOGO.ordinal()));
			}
			// The multi-file submenu is always added, since it holds at least the sync submenu.
			menuItems.add(createSubMenu(SUB_MENU_OPTION_ALONE,
					CMAction.MORE_SUBMENU, moreSubMenus, CMICON.LOGO.ordinal()));
		}
		return menuItems;
	}

	/**
	 * Each option flag starts true and is cleared by any file that fails its test, so an option
	 * appears only when every selected file qualifies.
	 */
	public static List generateMenuItemsForFiles(ArrayList<File> files) {
		if (files == null || files.size() == 0) {
			return Collections.EMPTY_LIST;
		}

		List list = initMenu();

		int count = files.size();

		boolean addWatchedFolder = true;
		boolean removeWatchedFolder = true;
		boolean addLocalFolder = true;
		boolean removeLocalFolder = true;

		for (File file : files) {
			RemoteFile watchedFile;
			// The assignment inside the condition runs only for directories, because &&
			// short-circuits; removal needs the directory to be an actual watched folder.
			if (!(file.isDirectory()
					&& (watchedFile = RemoteFile.getFileUnderWatch(file, false)) != null
					&& watchedFile.isActualWatchedFolder())) {
				removeWatchedFolder = false;
			}
			RemoteFile localFile;
			if (!(file.isDirectory()
					&& (localFile = RemoteFile.getFileUnderLocalServerWatch(file)) != null
					&& localFile.isLocalServerTopDir())) {
				removeLocalFolder = false;
			}
			// Linking is ruled out for a root drive, a folder FolderWatcher refuses, or an empty
			// computer name.
			if (isRootDrive(file)
					|| !(file.isDirectory() && FolderWatcher
							.canAddFolderNoThrow(file))
					|| StringUtils.isEmpty(AppSettings.getComputerName())) {
				addWatchedFolder = false;
				// Stop scanning once no option can still be offered.
				if (addLocalFolder == false && removeWatchedFolder == false
						&& removeLocalFolder == false) {
					break;
				}
			}
			// Adding a local-server folder uses the two-argument check with false and also needs a
			// running local server.
			if (!LocalServer.getInstance().isRunning()
					|| !(file.isDirectory() && FolderWatcher
							.canAddFolderNoThrow(file, false))
					|| StringUtils.isEmpty(AppSettings.getComputerName())) {
				addLocalFolder = false;
				if (addWatchedFolder == false && removeWatchedFolder == false
						&& removeLocalFolder == false) {
					break;
				}
			}
		}

		// Linking is offered only while the local server is not running, and adding a local-server
		// folder only while it is running.
		if (!LocalServer.getInstance().isRunning() && addWatchedFolder) {
			String item;
			if (count == 1) {
				item = i18n.tr("Link folder to {0}",
						GeneralConfig.getBrandName());
			} else {
				item = i18n.tr("Link {0} folders to {1}", count, GeneralConfig
						.getBrandName());
			}
			list.add(createItem(item, CMAction.ADD_WATCHED_FOLDER, CMICON.LOGO
					.ordinal()));
		}

		if (addLocalFolder) {
			list.add(createItem(CMAction.ADD_LOCAL_SERVER_FOLDER, CMICON.LOGO
					.ordinal()));

		}

		if (removeWatchedFolder) {
			String item;
			if (count == 1) {
				item = i18n.tr("Unlink this folder", GeneralConfig.getBrandName());
			} else {
				item = i18n.tr("Unlink {0} folders", count, GeneralConfig.getBrandName());
			}
			list.add(createItem(item, CMAction.REMOVE_WATCHED_FOLDER, CMICON.LOGO
					.ordinal()));
		}

		if (removeLocalFolder) {
			list.add(createItem(CMAction.REMOVE_LOCAL_SERVER_FOLDER, CMICON.LOGO
					.ordinal()));
		}

		return list;
	}

	public static void executeActionForFiles(ArrayList<File> files, int action) {
		executeActionForFiles(files, CMAction.getAction(action));
	}

	public static void executeAction(ArrayList<RemoteFile> files, int action) {
		executeAction(files, CMAction.getAction(action));
	}

	/**
	 * Counts successes and keeps the message of the last processed file. After the loop, more than
	 * one success replaces it with a plural message, e.g. three links give "3 folders are now
	 * linked to" the brand. With exactly one success, the last file's message is shown.
	 */
	public static void executeActionForFiles(ArrayList<File> files,
			CMAction action) {
		int count = 0;
		String text = null;

		for (File file : files) {
			switch (action) {
			case ADD_WATCHED_FOLDER:
				// In debug mode, folders that fail the stricter check are skipped with no count
				// and no message.
				if(AppSettings.isDebugMode() && !FolderWatcher.canAddFolderNoThrow(file, true)) {
					break;
				}
				if (FolderWatcher.getWatcher().addFolder(file, true)) {
					count++;
					text = i18n.tr("{0} is now linked to {1}", file.getName(),
							GeneralConfig.getBrandName());
					NativeHelper.refreshFile(file);
				} else {
					// A failed link still sets text, so the user is notified even when nothing was
					// linked.
					log
							.error("cloud linking folder: " + file.getName()
									+ " failed");
					text = i18n.tr("Linking folder {0} unsuccessful ",
							file.getName());
				}
				break;
			case ADD_LOCAL_SERVER_FOLDER:
				// Local-server adds are checked again here; failures are only logged and leave
				// text unchanged.
				if (FolderWatcher.canAddFolderNoThrow(file, false)) {
					if (FolderWatcher.getWatcher().addFolder(file, false)) {
						count++;
						text = i18n.tr("{0} added to {1}", file.getName(),
								GeneralConfig.getBrandName());
						NativeHelper.refreshFile(file);
					} else {
						log.error("Adding local server folder " + file.getName()
								+ " failed");
					}
				}
				break;
			case REMOVE_WATCHED_FOLDER:
				// Maps the local path back to its watched RemoteFile; null means the folder is not
				// under watch and is logged as a failure.
				RemoteFile watched_file = RemoteFile
						.getFileUnderWatch(file, false);
				if (watched_file == null
						|| !(FolderWatcher.getWatcher()
								.removeFolder(watched_file))) {
					log.error("Unlinking folder " + file.getName() + " failed");
				} else {
					count++;
					text = i18n.tr("{0} has been unlinked from {1}",
							watched_file.getName(), GeneralConfig.getBrandName());
					// After a removal the parent path is refreshed, while after an add the folder
					// itself is refreshed.
					NativeHelper.refreshFile(file.getParent());
				}
				break;
			case REMOVE_LOCAL_SERVER_FOLDER:
				RemoteFile local_file = RemoteFile
						.getFileUnderLocalServerWatch(file);
				if (local_file == null
						|| !(FolderWatcher.getWatcher().removeFolder(local_file))) {
					log.error("Removing local server folder " + file.getName()
							+ " failed");
				} else {
					count++;
					text = i18n.tr("{0} removed from {1}", local_file.getName(),
							GeneralConfig.getBrandName());
					NativeHelper.refreshFile(file.getParent());
				}
				break;
			}
		}

		// Link and unlink notifications use the "Linked Folders" title; local-server add and
		// remove use the brand name as title.
		if (action == CMAction.ADD_WATCHED_FOLDER) {
			if (count > 1)
				text = i18n.tr("{0} folders are now linked to {1}", count,
						GeneralConfig.getBrandName());
			if (text != null)
				NotificationManager.notifyUser(WATCHED_TITLE, text);
		} else if (action == CMAction.REMOVE_WATCHED_FOLDER) {
			if (count > 1)
				text = i18n.tr("{0} folders have been unlinked from {1}",
						count, GeneralConfig.getBrandName());
			if (text != null)
				NotificationManager.notifyUser(WATCHED_TITLE, text);
		} else if (action == CMAction.ADD_LOCAL_SERVER_FOLDER) {
			if (count > 1)
				text = i18n.tr("{0} folders added to {1}", count, GeneralConfig
						.getBrandName());
			if (text != null)
				NotificationManager.notifyUser(GeneralConfig.getBrandName(),
						text);
		} else if (action == CMAction.REMOVE_LOCAL_SERVER_FOLDER) {
			if (count > 1)
				text = i18n.tr("{0} folders removed from {1}", count,
						GeneralConfig.getBrandName());
			if (text != null)
				NotificationManager.notifyUser(GeneralConfig.getBrandName(),
						text);
		}
	}

	public static void executeAction(ArrayList<RemoteFile> files,
			CMAction action) {

		int count = 0;
		String text = null;
		boolean updateStatusIcon[] = { false };

		for (final RemoteFile file : files) {
			log.info("Executing action " + action + ", on file: "
					+ file.getName());
			switch (action) {
			case REMOVE_WATCHED_FOLDER:
				// The parent is read before removeFolder runs and is refreshed only if removal
				// succeeds.
				RemoteFile rootDir = file.getParentFile();

				if (FolderWatcher.getWatcher().removeFolder(file)) {
					count++;
					text = i18n.tr("{0} has been unlinked from {1}", file
							.getName(), GeneralConfig.getBrandName());
					NativeHelper.refreshFile(rootDir);
				}
				break;
			case REMOVE_LOCAL_SERVER_FOLDER:
				rootDir = file.getParentFile();
				if (FolderWatcher.getWatcher().removeFolder(file)) {
					count++;
					text = i18n.tr("{0} removed from {1}", file.getName(),
							GeneralConfig.getBrandName());
					NativeHelper.refreshFile(rootDir);
				}
				break;
			case VIEW_ONLINE:
				// Single-file actions do nothing for multi-file selections. Their work is queued
				// on the UI thread, so this method returns before any browser or dialog opens.
				if (files.size() != 1)
					break;
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						URLHelper.viewFile(file);
					}
				});
				break;
			case STREAM_VIDEO:
				if (files.size() != 1)
					break;
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						URLHelper.streamVideo(file);
					}
				});
				break;
			case VIEW_PHOTOS:
				if (files.size() != 1)
					break;

				final PublicShare pss = Share.getPublicShare(file
						.getExplicitShares());

				if (pss != null && pss.hasPhotoUrl()) {
					ZumoUI.asyncExec(new SafeRunnable() {
						public void safeRun() {
							Program.launch(pss.getPhotoUrl());
						}
					});
				}
				break;
			case VIEW_HISTORY:
				if (files.size() != 1)
					break;
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						// History is shown only for files; for a directory the queued task does
						// nothing.
						if (!file.getIsDir()) {
							Map<String, String> kvps = new HashMap<String, String>();
							kvps.put("history", "true");
							URLHelper.viewFile(file, kvps);
						}
					}
				});
				break;
			case SHARE:
				if (files.size() != 1)
					break;
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						// Skipped if the display is already disposed; checkCanShare shows its own
						// error message when sharing is not allowed.
						if (ZumoUI.getInstance().getDisplay().isDisposed()
								|| !checkCanShare(file))
							return;
						new ShareDialog(ZumoUI.getInstance(), file)
								.open();
						return;
					}
				});
				break;
			case SEND_NOTES:
				if (files.size() != 1)
					break;
				ZumoUI.asyncExec(new SafeRunnable() {
					public void safeRun() {
						if (ZumoUI.getInstance().getDisplay().isDisposed())
							return;
						new SendNotificationDialog(ZumoUI.getInstance(), file)
								.open();
					}
				});
				break;
			// Sync-policy and download actions apply to every selected file and set no text, so no
			// notification follows.
			case INFLATE:
				SyncManager.getInstance().inflateTree(file);
				break;
			case SYNC:
				SyncManager.getInstance().syncTree(file);
				break;
			case DESYNC:
				SyncManager.getInstance().desyncTree(file);
				break;
			}
		}

		// Every notification here uses the "Linked Folders" title, including local-server
		// removals.
		if (count > 1) {
			if (action == CMAction.REMOVE_WATCHED_FOLDER) {
				text = i18n.tr("{0} folders have been unlinked from {1}",
						count, GeneralConfig.getBrandName());
			} else if (action == CMAction.REMOVE_LOCAL_SERVER_FOLDER) {
				text = i18n.tr("{0} folders removed from {1}", count, GeneralConfig
						.getBrandName());
			}
		}

		if (text != null)
			NotificationManager.notifyUser(WATCHED_TITLE, text);
	}

	public static void executeRemoteAction(RemoteFile file, int remoteAction) {
		executeRemoteAction(file, CMRemoteAction.getAction(remoteAction));
	}

	/**
	 * Only REVEAL does anything: it shows an "Opening" notice with the file's type name, then
	 * reveals the file. NONE and OPEN_IN_VDRIVE are ignored.
	 */
	public static void executeRemoteAction(RemoteFile file,
			CMRemoteAction remoteAction) {
		switch (remoteAction) {
		case REVEAL:
			notifyOpen(file);
			FileUtility.reveal(file);
			break;
		}
	}

	/**
	 * Uses the translated description as the name, e.g. INFLATE gives "Download local copy" with
	 * action code 11.
	 */
	public static Map<String, Object> createItem(CMAction action, Integer icon) {
		return createItem(action.getDescription(), action, icon);
	}

	public static Map<String, Object> createItem(String text, CMAction action,
			Integer icon) {
		return createItem(text, action, icon, false);
	}

	/**
	 * The icon key is left out when icon is null, and the type key is set only for separators.
	 */
	public static Map<String, Object> createItem(String text, CMAction action,
			Integer icon, boolean separator) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(KEY_NAME, text);
		item.put(KEY_ACTION, action.getValue());
		if (icon != null) {
			item.put(KEY_ICON, icon);
		}

		if (separator) {
			item.put(KEY_TYPE, "-");
		}
		return item;
	}

	/**
	 * The action code goes into submenu maps only on Linux; elsewhere a submenu carries only its
	 * name, item list and icon.
	 */
	public static Map<String, Object> createSubMenu(String text,
			CMAction action, List<Map<String, Object>> list, Integer icon) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(KEY_NAME, text);

		item.put(KEY_SUBMENU, list);

		if (Platform.isLinux()) {
			item.put(KEY_ACTION, action.getValue());
		}

		if (icon != null)
			item.put(KEY_ICON, icon);

		return item;
	}

	/**
	 * Returns the overlay index as a string; a null file gives the NONE index.
	 */
	public static String getIconOverlayIndex(RemoteFile file) {

		if (file == null)
			return Integer.toString(RemoteFile.IconIndex.NONE.getValue());

		// Side effect: each lookup of the welcome file while the wizard-on-open setting is on
		// queues the setup wizard to be shown.
		if (UISettings.getShowWizardOnOpen()
				&& file.getName().equals(RemoteFile.WELCOME_TXT)) {
			ZumoUI.asyncExec(new SafeRunnable() {
				public void safeRun() {
					SetupWizard.getWizard().show();
				}
			});
		}

		return Integer.toString(file.getIconIndex());
	}

	protected static void notifyOpen(RemoteFile file) {
		String text = file.getTypeName();
		String title = i18n.tr("Opening {0}", text);
		NotificationManager.notifyUser(title, file.getName());
	}

	/**
	 * On Windows a path of at most 3 characters counts as a drive root, e.g. "C:\" but not "C:\a".
	 * Elsewhere "/" counts, as does any directory directly under /Volumes, e.g. "/Volumes/USB".
	 */
	protected static boolean isRootDrive(File dir) {
		if (Platform.isWindows())
			return (dir.getPath().length() <= 3);
		if (dir.getPath().length() <= 1)
			return true;
		File parent = dir.getParentFile();
		return (parent.getAbsolutePath().equals("/Volumes") || parent
				.getAbsolutePath().equals("/Volumes/"));
	}

	/**
	 * On refusal this shows an error dialog itself before returning false, so callers only need to
	 * stop.
	 */
	protected static boolean checkCanShare(RemoteFile file) {
		if (file.getCanShare())
			return true;

		ZumoUI.getInstance().showMessage(
				i18n.tr("The user who shared this {0} with you has chosen not to allow you to share it. Please contact the user for permission.",
						file.getTypeName()),
				i18n.tr("You do not have permission to share {0}", file
						.getTypeName()), SWT.ICON_ERROR);

		return false;
	}

	/**
	 * Walks up from the file itself to the filesystem root. The first path registered as a symlink
	 * resolves to its remote file by id; null if none is found.
	 */
	protected static RemoteFile getSymlinkParent(File file) {
		File dir = file;
		while (dir != null) {
			UserFilePrefs ufp = UserFilePrefs.getUserFilePrefsBySymlink(dir
					.getPath());
			if (ufp != null)
				return RemoteFile.getById(ufp.getFileId());
			dir = dir.getParentFile();
		}
		return null;
	}

	/**
	 * Example: with symlink path "/home/u/link", the file "/home/u/link/docs/a.txt" becomes
	 * "/docs/a.txt", is cleaned, and loses its leading slash to give "docs/a.txt". That path is
	 * looked up under rf's server id and remote path. A sibling such as "/home/u/linked" does not
	 * match because of the separator test.
	 */
	protected static RemoteFile symlinkChildFileToRemoteFile(RemoteFile rf,
			File file) {

		// Maps a path below the symlink of rf to the matching remote file
		UserFilePrefs up = UserFilePrefs.getUserFilePrefs(rf.getId());
		if (up != null) {
			String stem = up.getSymlinkPath();
			String itemPath = file.getPath();
			if (itemPath.equals(stem) || itemPath.startsWith(stem.endsWith(File.separator)
					? stem : stem + File.separator)) {
				itemPath = itemPath.substring(stem.length());
			}
			// An unchanged path means the file is not under the symlink, so null is returned.
			if (!itemPath.equals(file.getPath())) {
				itemPath = FileUtility.getCleanPath(itemPath);
				if (itemPath.indexOf('/') == 0) {
					itemPath = itemPath.substring(1);
				}
				return RemoteFile.getByPath(rf.getServerId(), rf.getRemotePath(), itemPath);
			}
		}
		return null;
	}
}
