/*
 * Collects the file categories whose metadata changed and sends them to the remote server in one
 * batched call. sendUpdate adds a category to a shared set under the instance lock and then
 * schedules a push. executePushNotification takes a snapshot of that set and clears it under the
 * same lock, then makes the remote call outside the lock.
 */
package com.elrador.local.server.pushnotifications;

import com.elrador.cache.FileCategory;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.local.server.LocalServer;
import com.elrador.remote.ServerAPI;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * PushNotification that, when fired, signals the ElradorServer that it may 
 * want to pull updated metadata for the FileCategories that have changed.
 */
public class MetadataUpdatesPushNotification extends PushNotification {
  
  private static final Log log = LogFactory.getLog(MetadataUpdatesPushNotification.class);

  private static MetadataUpdatesPushNotification instance = null;

  public static MetadataUpdatesPushNotification getInstance() {
    if (instance == null) {
      instance = new MetadataUpdatesPushNotification();
    }
    return instance;
  }
  
  @Override
  public String getName() {
    return "Metadata Push";
  }
  
  /**
   * The EnumSet makes repeated updates for one category between pushes collapse into a single
   * entry; it is guarded by this.
   */
  Set<FileCategory> updatedCategories = EnumSet.noneOf(FileCategory.class);
  
  private MetadataUpdatesPushNotification() {
  }
  
  public void sendUpdate(FileCategory category) {
    log.debug("Received request to push " + category + " metadata notification");
    
    synchronized (this) {
      updatedCategories.add(category);
    }
    
    schedulePushNotification();
  }

  @Override
  protected void executePushNotification() {
    try {
      List<FileCategory> categories;
      synchronized (this) {
        // If nothing was added since the last push, no remote call is made.
        if (updatedCategories.isEmpty()) {
          return;
        }
        
        // Copying and clearing inside the lock means categories added during the remote call wait
        // for the next push.
        categories = new ArrayList<FileCategory>(updatedCategories);
        updatedCategories.clear();
      }
    
      log.debug("Sending metadata push for categories: " +  categories);
      
      ServerAPI.getInstance().pushMetadataUpdates(LocalServer.getServerId(), categories);
    }
    catch (RemoteServerException e) {
      log.error("Exception while attempting to push metadata update", e);
    }
  }
}
