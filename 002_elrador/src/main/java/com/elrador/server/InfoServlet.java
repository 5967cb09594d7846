/*
 * Answers local HTTP requests, choosing the work by the "action" parameter, and handles POST
 * exactly like GET. For "menuItems" and "executeAction" it resolves every "path" value the same
 * way the first one resolved: as a remote file found by physical path, as a file beneath a watched
 * folder, or as a plain readable local file. Menu requests write a JSON object holding a
 * "menuItems" list. Execute requests are queued on a single worker thread, so the request does not
 * wait for the action, and shutdown() stops that thread. Other actions drive sync or report state
 * as plain text, and the test actions are reached only when AppSettings.isDebugMode() is true.
 */
package com.elrador.server;

import com.elrador.app.Application;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.file.Quota;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.Constants;
import com.elrador.folderwatcher.CloudFolderWatcher;
import com.elrador.local.server.LocalServer;
import com.elrador.os.NativeHelper;
import com.elrador.sync.SyncInfo;
import com.elrador.sync.SyncManager;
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

/**
 * A servlet which answers the requests selected by the {@code action}
 * parameter, for both GET and POST.
 * 
 */
public class InfoServlet extends HttpServlet {
    private static final long serialVersionUID = 4357819163472773636L;

    /** Logger */
    private static Log log = LogFactory.getLog("com.elrador.server.InfoServlet");
    /**
     * One worker thread, created in the constructor, runs queued executeAction work one task at a
     * time in submission order until shutdown() stops it.
     */
    private ExecutorService _actionThreadExecutor = null;

    public InfoServlet() {
        _actionThreadExecutor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // Delegating lets form-encoded POST bodies reach the same getParameter lookups as query
        // strings.
        doGet(request,response);
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
        String action       = request.getParameter("action");
        String[] paths      = request.getParameterValues("path");
        // Single-file actions use only the first "path" value, and it stays null when the
        // parameter is absent, so later branches check it before use.
        String path         = null;
        if (paths != null && paths.length > 0) {
            path            = paths[0];
        }
        String data         = request.getParameter("data");
        Writer responseWriter   = response.getWriter();
        JSONWriter jsonWriter   = new JSONWriter();

        // With no action the response is left empty.
        if (action == null) {
            return;
        }

        // Real Actions
        if (action.equals("desktop")) {
            // Activates the Desktop
            Application.getInstance().open();
        } else if (action.equals("menuItems") || 
                   action.equals("executeAction")) {
            
            // Without any "path" parameter these actions end with an empty response.
            if(paths == null) {
                return;
            }
            
            RemoteFile rfile = null;
            // true when the first path was only found beneath a watched folder
            boolean fromWatch = false;
            // Lookup order is physical path first, then the watched-folder search. fromWatch
            // records which lookup succeeded so the loop below applies the same one to every path.
            if (path != null) {
                rfile = RemoteFile.getByPhysicalPath(path);
                if(rfile == null) {
                    rfile = RemoteFile.getFileUnderWatch(new File(path),
                            false);
                    fromWatch = (rfile != null);
                }
            }
            
            boolean isRemoteFiles = (rfile != null);
            // When the first path is not remote, it must at least be a readable local file.
            // Otherwise the plain text "Unexpected action" is the whole reply.
            if (rfile == null) {
                if (new File(path).canRead() == false) {
                    responseWriter.write("Unexpected action");
                    return;
                }
            }
            
            ArrayList<RemoteFile> rfiles      =  new ArrayList<RemoteFile>();
            ArrayList<File> files           =  new ArrayList<File>();
            // Each path must resolve the way the first did. A path that does not ends the request
            // with an empty body, so a partial selection is never acted on. For example, with the
            // first path remote, a second unknown path stops the loop before any menu is built.
            for (String p : paths) {
                if (isRemoteFiles) {
                    if (fromWatch) {
                        rfile = RemoteFile.getFileUnderWatch(new File(p), false);
                    }
                    else {
                        rfile = RemoteFile.getByPhysicalPath(p);
                    }
                    if (rfile == null) {
                        return;
                    }
                    rfiles.add(rfile);
                }
                else {
                    // In the local-file case, a path that is a known remote file aborts the
                    // request, so one selection never mixes remote and plain files.
                    if (RemoteFile.getByPhysicalPath(p) != null) {
                        return;
                    }
                    File file = new File(p);
                    if (file.canRead() == false) {
                        return;
                    }
                    files.add(file);
                }
            }
            
            if (action.equals("menuItems")) {
                Map<String,Object> menuMap = null;
                if(isRemoteFiles) {
                    menuMap = generateMenuItems(rfiles,fromWatch);
                }
                else {
                    menuMap = generateMenuItemsForFiles(files);
                }
                String jsonString = jsonWriter.write(menuMap);
                responseWriter.write(jsonString);
            }
            else if (action.equals("executeAction")) {
                // The task captures the lists and the raw data string. Parsing happens inside the
                // task, so a bad number is only logged and nothing is written to the response.
                _actionThreadExecutor.submit(new SafeRunnable() {

                    @Override
                    public void safeRun() {
                        try {
                            if (isRemoteFiles) {
                                // Integer.parseInt also throws NumberFormatException for a null
                                // data parameter, so a missing action id takes the same logged
                                // path.
                                ServletHelper.executeAction(rfiles, Integer.parseInt(data));
                            }
                            else {
                                ServletHelper.executeActionForFiles(files, Integer.parseInt(data));
                            }
                        }
                        catch(NumberFormatException e) {
                            log.error("Cannot parse integer data.", e);
                        }
                    }

                });

            }
        } else if (action.equals("getIconOverlayIndex")) {
            // Uses the same two-step lookup as the menu path, but only for the first path.
            RemoteFile rfile = null;
            if (path != null) {
                rfile = RemoteFile.getByPhysicalPath(path);
                if (rfile == null) {
                    rfile = RemoteFile.getFileUnderWatch(new File(path), false);
                }
            }
            if (rfile == null) {
                responseWriter.write("Unexpected action");
                return;
            }
            responseWriter.write(ServletHelper.getIconOverlayIndex(rfile));
        } else if (action.equals("executeRemoteAction")) {
            
                RemoteFile rfile = null;
                if (path != null) {
                    // Unlike the branches above, this resolves through getByPath with a null first
                    // argument, not by physical path. It also runs on the request thread rather
                    // than the executor.
                    rfile = RemoteFile.getByPath(null, path);
                }
                if (rfile == null) {
                    responseWriter.write("Unexpected Action");
                    return;
                }
                try {
                    ServletHelper.executeRemoteAction(rfile, Integer.parseInt(data));
                }
                catch(NumberFormatException e) {
                    // On a parse failure the response stays empty and the action is not run.
                    log.error("Cannot parse integer data.", e);
                }
        } else if (action.equals("notificationCallback")) {
            // The type must be an integer. A non-numeric value makes parseInt throw out of doGet,
            // because only a null value is handled here.
            String callbackTypeStr = request.getParameter("callbackType");
            if (callbackTypeStr == null) {
                log.error("No callback type specified.");
                return;
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            // Every request parameter is copied, including "action" and "callbackType".
            // getParameter keeps only the first value of a repeated name.
            for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements();) {
                String key = (String)e.nextElement();
                paramsMap.put(key,request.getParameter(key));
            }
            NotificationCallback callback = NotificationCallback.getCallback(
                    NotificationCallback.CallbackType
                    .getCallback(Integer.parseInt(callbackTypeStr)),
                    paramsMap);
            // getCallback returns null when no callback matches the type and parameters, and the
            // request then ends without output.
            if (callback == null) {
                log.error("Callback type does not exist.");
                return;
            }
            callback.execute();
        } else if (action.equals("startSync")) {
            // Requests a sync first and then an upload, one after the other on this thread.
            SyncManager.getInstance().forceSync();
            SyncManager.getInstance().forceUpload();
        } else if (AppSettings.isDebugMode()) {
            // Test Actions
            if (action.equals("destroyAndReset")) {
                log.info("Deleting local and db");
                // The root is fetched again after deleting local data and the database, and its
                // result is discarded. Resetting the last-synced time to 0 and saving it comes
                // before the forced sync.
                RemoteFile.getRemoteRoot(null).deleteLocalAndDb();
                RemoteFile.getRemoteRoot(null);
                SyncInfo info = SyncInfo.getInstance();
                info.setLastSynced(0);
                info.save();
                SyncManager.getInstance().forceSync();
            } else if (action.equals("getStorageLimit")) {
                responseWriter.write(String.valueOf(Quota.getQuota().getStorageLimit()));
            } else if (action.equals("hasFilesToUpload")) { 
                // The cutoff is 5 minutes ahead: 1000 * 60 * 5 = 300000 ms. Changes stamped up to
                // that time are counted.
                long end = System.currentTimeMillis() + 1000 * 60 * 5;
                boolean hasFiles = RemoteFile.getLocalChangeCount(end) > 0;
                if (hasFiles) {
                    // Up to 100 entries from each of the two getLocalChanged queries are checked.
                    // The answer is true only if one is not ignored recursively, so a count of 3
                    // with all 3 ignored writes "false".
                    List<RemoteFile> rfile = RemoteFile.getLocalChanged(true, end, 0, 100);
                    rfile.addAll(RemoteFile.getLocalChanged(false, end, 0, 100));
                    hasFiles = false;
                    for (RemoteFile rf:rfile) {
                        if (rf.shouldIgnoreRecursive() == false) {
                            hasFiles = true;
                            break;
                        }
                    }
                }
                responseWriter.write(String.valueOf(hasFiles));
            } else if (action.equals("hasFilesToDownload")) { 
                responseWriter.write(Boolean.toString(RemoteFile.getNumFilesToSync() > 0));
            } else if (action.equals("isDeflated")) {
                // Writes "true" when the file is not cached. An unknown path gives an empty
                // response.
                RemoteFile file = RemoteFile.getByPath(null,path);
                if (file == null) {
                    return;
                } else {
                    responseWriter.write(Boolean.toString(!file.isCached()));
                }
            } else if (action.equals("chunk")) {
                // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                // missing or other value turns chunking off.
                MiscSettings.setAlwaysChunk(Boolean.parseBoolean(data));
            } else if (action.equals("testFwPath")) {
                /** creates a test folder next to the config directory and returns its absolute path */
                File configDir = AppSettings.getConfigDirectory();
                // The mkdir result is ignored, so an existing folder is fine and its path is
                // written either way.
                File testFw = new File(configDir.getParentFile(),"__Zumo__Fw__Test__");
                testFw.mkdir();
                responseWriter.write(testFw.getAbsolutePath());
            } else if (action.equals("forceUpload")) {
                SyncManager.getInstance().forceUpload();
            } else if (action.equals("forceDeflate")) {
                RemoteFile file = RemoteFile.getByPath(null,path);
                if (file == null) {
                    return;
                }
                // A one-element array lets the anonymous walker record a result. The OR keeps it
                // true once any single file reports that it was deflated.
                final boolean[] deflated = {false};
                new RemoteTreeWalker() {
                    public void processFile(RemoteFile file) {
                        try {
                            if (!file.getIsDir()) {
                                log.info("Deflating file: " + file.getName());
                                deflated[0] |= file.deflate(true);
                            }
                        }
                        catch(IOException e){
                            log.error("Cannot deflate file: " + file.getName(), e);
                        }
                    }
                }.walk(file, true, false);
                responseWriter.write(Boolean.toString(deflated[0]));
            } else if (action.equals("getZumoPath")) {
                // Writes the literal text "null" when the path is not beneath a watched folder,
                // and nothing at all when no path is given.
                if (path != null) {
                    RemoteFile rfile = RemoteFile.getFileUnderWatch(new File(path),false);
                    String remotePath = null;
                    if(rfile == null) {
                        remotePath = "null";
                    }
                    else {
                        remotePath = rfile.getRemotePath();
                    }
                    log.info("linked folder path for: "+path+" is "+remotePath);
                    responseWriter.write(remotePath);
                }
            } else if (action.equals("isScanning")) {
                responseWriter.write(String.valueOf(CloudFolderWatcher.getWatcher().hasFilesToScan()));
            } else if (action.equals("refreshPath")) {
                log.debug("************Path is " + path);
                // The path is cleaned before lookup. The refresh is reported only for a known
                // file, and no response text is written in either case.
                RemoteFile rfile = RemoteFile.getByPath(null, FileUtility.getCleanPath(path));
                if (rfile != null) {
                    log.debug("Refreshing file " + rfile);
                    NativeHelper.reportExternalChanges(rfile, Constants.ExternalFsAction.MODIFIED);
                }
            } else if (action.equals("getUserEmail")) {
                responseWriter.write(UserSettings.getEmail());
            } else if (action.equals("getServerId")) {
                responseWriter.write(LocalServer.getServerId());
            } else if (action.equals("getLocalServerPort")) {
                responseWriter.write(Integer.toString(LocalServer.getInstance().getHttpPort()));
            }
        }
    }

    /**
     * Wraps the helper's list under the "menuItems" key. Hashtable.put throws NullPointerException
     * on a null value, so the helper's result must not be null.
     */
    protected Map<String, Object> generateMenuItemsForFiles(ArrayList<File> files) {
        Map<String, Object> jsonObj 
            = new Hashtable<String, Object>();
        List<Map<String,Object>> menuItems = ServletHelper.generateMenuItemsForFiles(files);
        
        jsonObj.put("menuItems", menuItems);
        return jsonObj;
    }

    /**
     * Producing a map representing the menu with respect to the rfiles
     * passed.
     */
    protected Map<String, Object> generateMenuItems(ArrayList<RemoteFile> rfiles, boolean fromFW) {
        
        //build up the top level items Map
        Map<String, Object> jsonObj 
            = new Hashtable<String, Object>();
        // fromFW is passed through so the helper knows the files were found beneath a watched
        // folder rather than by physical path.
        List<Map<String,Object>> menuItems = ServletHelper.generateMenuItems(rfiles, fromFW);

        jsonObj.put("menuItems", menuItems);
        
        return jsonObj;
    }

    public boolean shutdown() {
        // shutdownNow interrupts a running action and drops queued ones. The executor cannot be
        // restarted, so executeAction submissions made after this call are rejected.
        _actionThreadExecutor.shutdownNow();
        return true;
    }

    /**
     * Holds no state to clear, and the executor is left running.
     */
    public void reset() {
    }

    public void onStartup() {
    }

}
