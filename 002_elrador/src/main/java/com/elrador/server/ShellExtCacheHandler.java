package com.elrador.server;

import com.elrador.file.RemoteFile;
import com.elrador.folderwatcher.WatchedFolderInfo;
import com.elrador.util.JSONWriter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handler class for front-end requests to keep Caches in Sync.
 *
 * This is a socket-based delivery mechanism (using JSON formatted strings)
 * that will update the front-end caches that hold metadata for elrador. 
 * 
 * The desktop pushes updates to the icon overlay cache and the 
 * watchfolder/zumofolder (aka sync-folder) cache to the client.
 * 
 * To specifiy an update command, the following keys will be used to denote
 * what the client is to do:
 * 
 * command -- the type of update to perform (see #COMMAND).
 * 
 * note this always passed in.
 * 
 * cache_info -- the cache update to apply (see #CACHE_KEY).
 * 
 * this is passed up from client on shutdown: { "command":"close" }
 * 
 */
public class ShellExtCacheHandler implements Runnable {
    private Socket socket;

    private static Set<ShellExtCacheHandler> handlers = Collections.synchronizedSet(new HashSet<ShellExtCacheHandler>());

    private final PrintWriter out;

    private BufferedReader in;

    private static enum KEY {
        COMMAND,
        CACHE_INFO;
        public String jsonName(){
           return  this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    private static enum CACHE_KEY {
        UPDATE, // icon overlay updates, mapping paths to icon indexes
        ADD,    // paths to add to the cache
        REMOVE, // paths to remove from the cache
        RESET;  // denotes we must do a full-clean slate of all caches handled 
        public String jsonName(){
           return  this.name().toLowerCase(Locale.ENGLISH);
        }
    }
    
    private static enum COMMAND {
        UPDATE_ICON, // updates the icon overlay cache
        UPDATE_FW,   // updates the watch folder cache
        CLOSE;       // terminate the socket connection
        public String jsonName(){
           return  this.name().toLowerCase(Locale.ENGLISH);
        }
    }

    private static Log log = LogFactory.getLog("com.elrador.server.ShellExtCacheHandler");

    ShellExtCacheHandler(Socket socket) throws IOException {
        this.socket = socket;
        out = new PrintWriter(socket.getOutputStream());

        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    }

    public void run() {
        // Register handler with set so we can aggregate output as people
        // change metadata on files.
        handlers.add(this);

        // <!--- mainloop
        sendFWList(); // upon connection, we'll send all the watchfolders/zumofolders
        // to the client to have it render and update.
        try {
            String metaData = null;
            while ((metaData = in.readLine()) != null) {
                if (new String(metaData.getBytes(), "UTF8").contains(COMMAND.CLOSE.jsonName())) {
                    break;
                }
            }
        } catch (IOException e) {
            log.error("socket shutdown improperly", e);
        } finally {
            // Close connections and remove handler.
            closeConnection(false);
            handlers.remove(this);
        }
        // mainloop end --->
    }

    /**
     * Sends the Syncfolders to the front-end to cache and form its path cache
     */
    private void sendFWList() {
        synchronized (out) {
            List<String> paths = WatchedFolderInfo.getCachePaths();
            if (paths != null && paths.size() > 0) {
                sendClientOutput(getCacheJSON(paths, true, true));
            }
        }
    }

    /**
     * Send string down the connection (should be a serialized JSON string)
     * @param string
     */
    public void sendClientOutput(String string) {
        String out1 = string + "\r\n";
        synchronized (out) {
            out.write(out1);
            out.flush();
        }
    }

    /**
     * Triggers the cache to try and update a single FW. 
     * 
     * 
     * @param absolutePath - The watch folder to affect
     * @param add if true, adds the folder to the fw cache,
     *            if false removes it.
     */
    public static void updateFWCaches(String absolutePath, boolean add) {
        List<String> paths = new ArrayList<String>();
        paths.add(absolutePath);
        String json = getCacheJSON(paths, false, add);
        synchronized (handlers) {
            for (ShellExtCacheHandler h : handlers) {
                h.sendClientOutput(json);
            }
        }
    }

    /**
     * Sends the current icon overlay index of a single path to all
     * front-ends (-1 if the path is not a known remote file).
     */
    public static void updateIconOverlayCaches(String absolutePath) {
        List<String> paths = null;
        Map<String,String> iconOverlayPaths = new HashMap<String, String>();
        
        RemoteFile rf = RemoteFile.getByPhysicalPath(absolutePath);
        int iconIndex = -1;
        if(rf != null) {
            iconIndex = rf.getIconIndex();
        }
        iconOverlayPaths.put(absolutePath, Integer.toString(iconIndex));
        
        String json = getIconOverlayJSON(iconOverlayPaths, false);
        synchronized (handlers) {
            for (ShellExtCacheHandler h : handlers) {
                h.sendClientOutput(json);
            }
        }
    }

    /**
     * Closes all sockets and clears handlers.
     */
    public static void closeConnections() {
        synchronized (handlers) {
            for (ShellExtCacheHandler h : handlers) {
                h.closeConnection(true);
            }
        }
        handlers.clear();
    }
    
    private static String getIconOverlayJSON(Map<String,String> paths, boolean reset) {
        Map<String, Object> root = new HashMap<String, Object>();

        //specify action to update
        root.put(KEY.COMMAND.jsonName(), COMMAND.UPDATE_ICON.jsonName());

        Map<String, Object> iconUpdates = new HashMap<String, Object>();
        iconUpdates.put(CACHE_KEY.RESET.jsonName(), reset);
        
        iconUpdates.put(CACHE_KEY.UPDATE.jsonName(), paths);
        root.put(KEY.CACHE_INFO.jsonName(), iconUpdates);
        
        JSONWriter writer = new JSONWriter();
        return writer.write(root);
    }

    /**
     * Get the Front-End FW cache update JSON.
     * 
     * @param reset if true, the front-end clears its caches first.
     * @param add if true, the paths are added to the cache, otherwise removed.
     * @return JSON-based string.
     */
    private static String getCacheJSON(List<String> paths, boolean reset, boolean add) {
        Map<String, Object> root = new HashMap<String, Object>();

        //specify action to update
        root.put(KEY.COMMAND.jsonName(), COMMAND.UPDATE_FW.jsonName());

        //generate the root of the JSON object.
        Map<String, Object> overridenValues = new HashMap<String, Object>();
        overridenValues.put(CACHE_KEY.RESET.jsonName(), reset);

        overridenValues.put((add ? CACHE_KEY.ADD : CACHE_KEY.REMOVE).jsonName(), paths);

        root.put(KEY.CACHE_INFO.jsonName(), overridenValues);

        //use generic json writer.
        JSONWriter writer = new JSONWriter();
        return writer.write(root);
    }

    /**
     * Closes the connection to the client.
     * @param closeMsg if true, this delivers the close command through the socket
     *                 before closing the socket.
     */
    private void closeConnection(boolean closeMsg) {
        try {
            if (closeMsg) {
                Map<String, Object> root = new HashMap<String, Object>();
                //specify close command
                root.put(KEY.COMMAND.jsonName(), COMMAND.CLOSE.jsonName());

                //use generic json writer.
                JSONWriter writer = new JSONWriter();
                String json = writer.write(root);
                sendClientOutput(json);
            }

            // The socket is closed first: it ends a read blocked in run(), which holds the
            // reader's lock that in.close() waits for.
            socket.close();
            in.close();
            out.close();
        } catch (IOException e) {
            log.error("error closing socket ", e);
        }
    }
}
