/*
 * Answers local HTTP requests by dispatching on the "action" parameter and writing plain text or
 * JSON to the response. For context-menu actions it resolves the "path" values to RemoteFile
 * objects or readable local files. It then either returns menu items built by ServletHelper or
 * queues the chosen action on a single background thread. Other actions open the main window,
 * report icon overlays, run remote actions, post notification callbacks to the UI and force a
 * sync. In debug mode further actions inspect or reset sync state. shutdown stops the background
 * thread and drops queued actions.
 */
package com.elrador.server;

import com.elrador.app.Application;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.folderwatcher.FolderWatcher;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
import com.elrador.ui.ZumoUI;
import com.elrador.util.FileUtility;
import com.elrador.util.JSONWriter;
import com.elrador.util.RemoteTreeWalker;
import com.elrador.util.SafeRunnable;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfoServlet extends HttpServlet {
	private static final long serialVersionUID = 4357819163472773636L;

	/** The log for this class. */
	private Log log = LogFactory.getLog(InfoServlet.class);

	/**
	 * One worker thread, so queued actions run one at a time in submission order and the request
	 * returns without waiting for them.
	 */
	private ExecutorService _actionThreadExecutor = Executors
			.newSingleThreadExecutor();

	/**
	 * Called by server to support the POST method
	 * 
	 * @param req
	 *            HttpServletRequest - The request
	 * @param res
	 *            HttpServletResponse - The response
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		// POST is treated exactly like GET, so parameters may come from the query string or a form
		// body.
		doGet(req, res);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {

		final String action = req.getParameter("action");
		final String[] paths = req.getParameterValues("path");
		// Only the first path decides how the whole selection is classified; every other path must
		// then match it.
		final String path = (paths != null && paths.length > 0) ? paths[0] : null;
		final String data = req.getParameter("data");

		// The writer is obtained before the action check, so a request without an action gets an
		// empty response.
		Writer pw = res.getWriter();
		JSONWriter writer = new JSONWriter();

		if (action == null)
			return;

		// simply pop up the Zumo main window
		if (action.equals("desktop")) {
			Application.getInstance().open();
		} else if (action.equals("menuItems") || 
				action.equals("executeAction")) {

			if (paths == null)
				return;

			RemoteFile localRF = null;
			ArrayList<RemoteFile> rems = new ArrayList<RemoteFile>();
			ArrayList<File> fles = new ArrayList<File>();
			boolean renameMode = false;
			boolean allRemoteFiles = false;

			// A path known by its physical location is a synced file. Otherwise a file inside a
			// watched folder turns on renameMode, which makes the loop below resolve every path
			// through the watched-folder lookup as well.
			if (path != null) {
				localRF = RemoteFile.getByPhysicalPath(path);
				if (localRF == null) {
					localRF = RemoteFile.getFileUnderWatch(new File(path), false);
					renameMode = localRF != null;
				}
			}

			// With no RemoteFile found, the selection is handled as plain local files, which must
			// be readable.
			if (localRF == null) {
				/*
				 * Not a Zumo file or watched folder: only readable local
				 * files are handled.
				 */
				if (!new File(path).canRead()) {
					pw.write("Unexpected action");
					return;
				}

				allRemoteFiles = false;
			} else
				allRemoteFiles = true;

			// Every path must resolve in the same mode as the first. For example, a selection of
			// one synced file and one unknown file returns with an empty body when it reaches the
			// second path.
			for (String p : paths) {
				if (allRemoteFiles) {
					RemoteFile rf;
					if (renameMode)
						rf = RemoteFile
								.getFileUnderWatch(new File(p), false);
					else
						rf = RemoteFile.getByPhysicalPath(p);
					if (rf == null) {
						return;
					}
					rems.add(rf);
				} else {

					// A local-mode selection that contains a synced file is rejected with an empty
					// response.
					if ((RemoteFile.getByPhysicalPath(p)) != null) {
						// a selection mixing Zumo and local files is not
						// handled
						return;
					}

					File f = new File(p);
					if (!f.canRead())
						return;

					fles.add(f);
				}
			}

			if (action.equals("menuItems")) {

				Map map;
				if (allRemoteFiles) {
					map = generateMenuItems(rems, renameMode);
				} else {
					map = generateMenuItemsForFiles(fles);
				}

				pw.write(writer.write(map));
			} else if (action.equals("executeAction")) {
				// define final
				final ArrayList<RemoteFile> remoteFiles = rems;
				final ArrayList<File> files = fles;
				final boolean allRemFiles = allRemoteFiles;

				// The lists and flag are copied into final locals so the anonymous task can
				// capture them. data is parsed on the worker thread, so a non-numeric value is
				// only logged there and the client gets no error.
				_actionThreadExecutor.submit(new SafeRunnable() {
					@Override
					public void safeRun() {
						try {
							if (allRemFiles) {
								ServletHelper.executeAction(remoteFiles,
										Integer.parseInt(data));
							} else {
								ServletHelper.executeActionForFiles(files, 
													Integer.parseInt(data));
							}
						} catch (NumberFormatException nfe) {
							log.error("Cannot parse integer data.", nfe);
						}
					}
				});
			}
		} else if (action.equals("getIconOverlayIndex")) {

			RemoteFile rf = null;
			if (path != null) {
				rf = RemoteFile.getByPhysicalPath(path);
				if (rf == null)
					rf = RemoteFile.getFileUnderWatch(new File(path), false);
			}

			if (rf == null) {
				pw.write("Unexpected action");
				return;
			}

			pw.write(ServletHelper.getIconOverlayIndex(rf));

		} else if (action.equals("executeRemoteAction")) {
			RemoteFile rf = null;
			if (path != null) {
				// Unlike the menu actions, this looks the path up with getByPath rather than by
				// physical location.
				rf = RemoteFile.getByPath(path);
			}

			if (rf == null) {
				pw.write("Unexpected Action");
				return;
			}

			try {
				// executeRemoteAction runs on the request thread, unlike executeAction, which is
				// queued.
				ServletHelper.executeRemoteAction(rf, Integer.parseInt(data));
			} catch (NumberFormatException nfe) {
				log.error("Cannot parse integer data.", nfe);
			}
		} else if (action.equals("notificationCallback")) {
			String type = req
					.getParameter("callbackType");
			if (type == null) {
				log.error("No callback type specified.");
				return;
			}

			// Each parameter name maps to its first value only, and action and callbackType are
			// included too.
			Map params = new HashMap();
			for (Enumeration<String> e = req.getParameterNames(); e
					.hasMoreElements();) {
				String key = e.nextElement();
				params.put(key, req.getParameter(key));
			}

			NotificationCallback callback = NotificationCallback.getCallback(
					NotificationCallback.CallbackType.getCallback(Integer
							.parseInt(type)), params);
			if (callback == null) {
				log.error("Callback type does not exist.");
				return;
			}

			// The callback is handed to the UI thread through ZumoUI.asyncExec rather than run on
			// the request thread.
			ZumoUI.asyncExec(callback);
		} else if (action.equals("startSync")) {

			SyncManager.getInstance().forceSync();
			SyncManager.getInstance().forceUpload();

		} else if (AppSettings.isDebugMode()) {

			// These actions exist only when debug mode is on; without it, an unrecognised action
			// gets an empty response.
			if (action.equals("destroyAndReset")) {
				log.info("Deleting local and db");
				RemoteFile.getRemoteRoot().deleteLocalAndDb();
				RemoteFile.getRemoteRoot();
				SyncInfo sync = SyncInfo.getInstance();
				// The last-synced time is reset to 0 and saved before forceSync, so the next sync
				// starts from zero.
				sync.setLastSynced(0L);
				sync.save();
				SyncManager.getInstance().forceSync();

			} else if (action.equals("hasFilesToUpload")) {
				// Changes are counted up to 300000 ms past the current time.
				long endTime = System.currentTimeMillis() + 300000L;
				boolean hasFiles = RemoteFile.getLocalChangeCount(endTime) > 0;
				if (hasFiles) {
					// Up to 100 entries are fetched for each value of the first flag. The result
					// is true only if one of them is not ignored, so a set made only of ignored
					// changes reports false.
					List<RemoteFile> lcs = RemoteFile.getLocalChanged(true, endTime, 0L, 100);
					lcs.addAll(RemoteFile.getLocalChanged(false, endTime, 0L, 100));
					// now we check whether they're ignored or not
					boolean nonIgnored = false;
					for (RemoteFile rc : lcs) {
						if (!rc.shouldIgnoreRecursive()) {
							nonIgnored = true;
							break;
						}
					}

					hasFiles = nonIgnored;
				}
				pw.write(String.valueOf(hasFiles));

			} else if (action.equals("hasFilesToDownload")) {
				int c = RemoteFile.getNumFilesToSync();
				pw.write(Boolean.toString(c > 0));
			} else if (action.equals("isDeflated")) {
				// deflated means "is not cached"
				RemoteFile rf = RemoteFile.getByPath(path);
				if (rf == null)
					return;
				boolean isDeflated = !rf.isCached();

				pw.write(Boolean.toString(isDeflated));

			} else if (action.equals("chunk")) {

				MiscSettings.setAlwaysChunk(Boolean.parseBoolean(data));

			} else if (action.equals("testFwPath")) {

				File configDir = AppSettings.getConfigDirectory();
				// Any directory left by an earlier call is deleted first, so the written path
				// names a freshly created directory.
				File testDir = new File(configDir, "__Zumo__Fw__Test__");
				if (testDir.exists()) {
					FileUtility.delete(testDir);
				}

				testDir.mkdir();

				pw.write(testDir.getAbsolutePath());

			} else if (action.equals("forceDeflate")) {
				RemoteFile rf = RemoteFile.getByPath(path);
				if (rf == null)
					return;

				// A one-element array lets the anonymous walker update the result. OR-ing means
				// the response is true if any single file was deflated.
				final boolean[] success = new boolean[] { false };
				RemoteTreeWalker deflateTraverser = new RemoteTreeWalker() {
					@Override
					public void processFile(RemoteFile currentFile) {
						try {
							// Directories are walked but only files are deflated; an IOException
							// on one file is logged and the walk continues.
							if (!currentFile.getIsDir()) {
								log.info("Deflating file: " + currentFile.getName());
								success[0] |= currentFile.deflate(true);
							}
						} catch (IOException e) {
							log.error("Cannot deflate file: " + currentFile.getName(), e);
						}
					}
				};

				deflateTraverser.walk(rf, true, false);
				pw.write(Boolean.toString(success[0]));

			} else if (action.equals("getZumoPath")) {

				RemoteFile rf = RemoteFile
						.getFileUnderWatch(new File(path), false);
				if (rf != null)
					pw.write(rf.getRemotePath());
			} else if (action.equals("isScanning")) {
				pw
						.write(String.valueOf(FolderWatcher.getWatcher()
								.hasFilesToScan()));
			} else if (action.equals("refreshPath")) {
				log.debug("************Path is " + path);
				// The path is cleaned by FileUtility before lookup; an unknown path yields an
				// empty response.
				RemoteFile rf = RemoteFile.getByPath(FileUtility.getCleanPath(path));
				if (rf == null)
					return;
				log.debug("Refreshing file " + rf);
				NativeHelper.reportExternalChanges(rf, Constants.ExternalFsAction.MODIFIED);
			}

		}

	}

	/**
	 * This method generates dynamic menu items.
	 */
	protected Map generateMenuItemsForFiles(ArrayList<File> files) {
		// Wraps ServletHelper's list under the single key "menuItems", so JSONWriter emits an
		// object with that one field; generateMenuItems below does the same for synced files.
		Map map = new Hashtable();
		List<Map> menuItems = ServletHelper.generateMenuItemsForFiles(files);
		map.put("menuItems", menuItems);
		return map;
	}

	/**
	 * This method generates dynamic menu items.
	 */
	protected Map generateMenuItems(ArrayList<RemoteFile> rf, boolean watched) {

		Map map = new Hashtable();

		List<Map> menuItems = ServletHelper.generateMenuItems(rf, watched);
		map.put("menuItems", menuItems);
		return map;
	}

	public boolean shutdown() {
		// shutdownNow interrupts a running action and discards any that were queued.
		_actionThreadExecutor.shutdownNow();
		return true;
	}

	public void reset() {

	}

	public void onStartup() {

	}
}
