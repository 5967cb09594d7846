package com.elrador.local.server.pushnotifications;

import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.LocalServer;
import com.elrador.remote.ServerAPI;
import com.elrador.util.FileUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends notification to the cloud that the specified paths have been
 * modified locally and should be removed from cache and then fetched (again).
 *
 */
public class PathInvalidatorPushNotification extends PushNotification {

  private static final Log log = LogFactory.getLog(PathInvalidatorPushNotification.class);

  /**
   * Limit on pending paths. A call whose paths would bring the pending set to 100 or more replaces
   * them all with the root path for the cloud push.
   */
  private static final int BATCH_OVERFLOW_SIZE = 100;

  private static PathInvalidatorPushNotification instance = null;

  public static PathInvalidatorPushNotification getInstance() {
    if (instance == null) {
      instance = new PathInvalidatorPushNotification();
    }
    return instance;
  }

  @Override
  public String getName() {
    return "Path Invalidator";
  }

  /**
   * The HashSet drops exact duplicate paths that arrive between pushes.
   */
  private Set<String> paths = new HashSet<String>();

  private PathInvalidatorPushNotification() {
  }

  public void invalidate(String ... invalidPaths) {
    invalidate(Arrays.asList(invalidPaths));
  }

  public synchronized void invalidate(Collection<String> newPaths) {
    List<String> paths = new ArrayList<String>(newPaths.size());
    for (String path : newPaths) {
      // Null and empty paths are dropped before cleaning.
      if (StringUtils.isNotEmpty(path)) {
        paths.add(FileUtility.getCleanPath(path));
      }
    }

    log.debug("invalidate: " + StringUtils.join(paths, ", "));
    // Local remote-file entries are invalidated right away. Any failure is only logged, so the
    // push is still scheduled.
    try {
      RemoteFile.invalidateRemotePaths(LocalServer.getServerId(), paths);
    } catch (Exception e) {
      log.error("error invalidating paths on local client", e);
    }

    // For example, 95 pending plus 5 new is 100, which is not below the limit, so the pending
    // paths give way to the root, which covers all of them and the 5.
    if (this.paths.size() + paths.size() < BATCH_OVERFLOW_SIZE)
      this.paths.addAll(paths);
    else {
      this.paths.clear();
      this.paths.add("/");
    }
    schedulePushNotification();
  }

  @Override
  protected void executePushNotification() {
    try {
      List<String> paths;

      synchronized (this) {
        if (this.paths.isEmpty()) {
          return;
        }

        // Snapshot and clear under the lock. Paths are not restored if the push fails.
        paths = new ArrayList<String>(this.paths);
        this.paths.clear();
      }

      // remove redundant paths (no need to send multiple invalidation events for the same folder hierarchy)
      if (paths.size() > 1) {
        // sort case-insensitively so that a path comes before the paths it prefixes
        Collections.sort(paths, new Comparator<String>() {
          @Override
          public int compare(String o1, String o2) {
            return o1.compareToIgnoreCase(o2);
          }
        });

        List<String> uniquePaths = new LinkedList<String>();
        String previousPath = null;
        for (String path : paths) {
          // This is a case-insensitive folder prefix test. After sorting, "/a/b" is covered
          // by "/a", but "/ab" is not.
          if (previousPath == null || !isCoveredBy(path, previousPath)) {
            previousPath = path;
            uniquePaths.add(previousPath);
          }
        }
        paths = uniquePaths;
      }

      log.info("invalidating paths: " + StringUtils.join(paths, ", "));
      ServerAPI.getInstance().pushInvalidatePaths(LocalServer.getServerId(), paths);
    } catch (RemoteServerException e) {
      log.error("error while pushing path invalidation", e);
    }
  }

  private static boolean isCoveredBy(String path, String parent) {
    if (path.equalsIgnoreCase(parent)) {
      return true;
    }
    String prefix = parent.endsWith("/") ? parent : parent + "/";
    return StringUtils.startsWithIgnoreCase(path, prefix);
  }
}
