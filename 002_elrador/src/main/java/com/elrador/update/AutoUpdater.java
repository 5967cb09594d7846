/*
 * Downloads, verifies and installs client updates, choosing a platform subclass through
 * getForPlatform. downloadIfNeeded reads the server's update parameters and starts one daemon
 * thread that runs run(), which tries the zip package first and then the executable.
 * downloadAndProcess saves the file, checks its MD5 digest, calls the subclass's postDownload and
 * records the result in AppSettings. At startup, performUpdate reads those settings through
 * getUpdateType and then installs the update, sends the user to the download page, or clears the
 * update. AppSettings is the shared state that carries a finished download into a later run.
 */
package com.elrador.update;

import com.twmacinta.util.MD5InputStream;
import com.elrador.app.Application;
import com.elrador.app.component.ShutdownRequest;
import com.elrador.app.component.StartupComponent;
import com.elrador.callbacks.OpenWebPageCallback;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.notification.NotificationManager;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;
import com.elrador.remote.ServerAPI;
import com.elrador.ui.UpdateDialog;
import com.elrador.ui.ZumoUI;
import com.elrador.util.APIHelper;
import com.elrador.util.FileUtility;
import com.elrador.util.SafeRunnable;
import com.elrador.util.URLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.swt.SWT;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public abstract class AutoUpdater implements Runnable, StartupComponent {
  public enum UpdateType { NONE, SILENT, UI, MANUAL };

  protected float updateVersion;
  protected File updateFile;
  protected String updateDigest;
  protected String updateExeDigest;
  protected boolean updateRebootNeeded;
  protected boolean updateFromZip;

  protected Log log = LogFactory.getLog(AutoUpdater.class);
  
  private Thread downloadThread;

  protected abstract String getUpdateFileName(boolean fromZip);
  protected abstract void postDownload() throws Exception;

  protected UpdateDialog dialog;

  /**
   * Cached platform instance. downloadAndProcess sets it back to null so that the next
   * getForPlatform call builds a new updater.
   */
  protected static AutoUpdater updater;
  public static AutoUpdater getForPlatform() {
    if (updater != null) return updater;
    if (Platform.isMacOS()) {
      updater = new MacUpdater();
    }
    else if (Platform.isLinux()) {
      updater = new LinuxUpdater();
    }
    else {
      updater = new WindowsUpdater();
    }
    return updater;
  }
  
  protected static I18n i18n = I18nFactory.getI18n(AutoUpdater.class, "com.elrador.i18n.Messages");
  
  public AutoUpdater() {
    updateFromZip = AppSettings.getInstallFromZip();
  }
  
  @Override
  public void startup() throws ShutdownRequest {
    // A true result means the installer has been launched, so startup is aborted and the
    // application shuts down.
    if (performUpdate()) {
      throw new ShutdownRequest("Installing auto update");
    }
  }
  
  @SuppressWarnings("unchecked")
  public void downloadIfNeeded(Map<String, Object> params) {
    // The server sends the version as a String, which is parsed into a float below.
    if ((params == null) || !params.containsKey("update_version")) return;
    
    float updateVersion = Float.parseFloat((String) params.get("update_version"));
    // The update is skipped unless it is newer than both the running version and any version
    // already downloaded. For example, with version 1.5 running and 1.6 downloaded, an offer of
    // 1.6 returns here.
    if (updateVersion <= Application.getVersion()) return;
    if (updateVersion <= AppSettings.getDownloadedClientVersion()) return;
    if (!NativeHelper.canAutoUpdate(updateVersion))return;
    boolean updateFromZip = APIHelper.getBooleanValue(params, "update_from_zip", false);
    boolean updateWithReboot = APIHelper.getBooleanValue(params, "update_with_reboot", false);
    String updateDigest = (String) params.get("update_digest");
    
    synchronized (this) {
      // Once a download thread exists on this instance, later calls return without starting
      // another. The check and assignment share one lock so two callers cannot both create a
      // thread.
      if (downloadThread != null) return;
      this.updateVersion = updateVersion;
      this.updateDigest = updateDigest;
      updateRebootNeeded = updateWithReboot;
      this.updateFromZip = updateFromZip;
      updateExeDigest = (String) params.get("update_exe_digest");
      
      downloadThread = new Thread(this, "AutoUpdate");
      // A daemon thread, so an unfinished download does not keep the JVM alive.
      downloadThread.setDaemon(true);
    }
    downloadThread.start();
  }
  
  public UpdateType getUpdateType() {
    // A stored version of 0.0, which clearLastUpdate and the failure paths write, always falls
    // here.
    if (AppSettings.getDownloadedClientVersion() <= Application.getVersion()) {
      return UpdateType.NONE;
    }
    
    // A previous install attempt did not replace the running version. Signed-in users are sent to
    // a manual download, and everyone else gets no update.
    if (AppSettings.hasTriedUpdate()) {
      if (Authentication.getInstance().isAuthenticated()) {
        return UpdateType.MANUAL;
      }
      else {
        return UpdateType.NONE;
      }
    }
    
    // Always do silent update on Mac.
    if (Platform.isMacOS()) {
      return UpdateType.SILENT;
    }
    
    // Do silent update when installing from zip.
    if (AppSettings.getInstallFromZip()) {
      return UpdateType.SILENT;
    }
    
    // Otherwise, ask a user.
    return UpdateType.UI;
  }
  
  public boolean performSilentUpdate() {
    // Only the silent path is handled here. An update file missing from disk clears the stored
    // update instead of installing.
    if (getUpdateType() != UpdateType.SILENT) return false;
    File updateFile = null;
    if (AppSettings.getUpdateFile() != null) {
      updateFile = new File(AppSettings.getUpdateFile());
    }
    if ((updateFile == null) || !updateFile.exists()) {
      clearLastUpdate();
      return false;
    }

    // The attempt is recorded before launching the installer, so a failed install makes
    // getUpdateType return MANUAL or NONE on the next start.
    AppSettings.setTriedUpdate(true);
    AppSettings.save();
    
    NativeHelper.installSilently();

    try {
      // A short pause after starting the native installer, before reporting success.
      Thread.sleep(100);
    }
    catch (InterruptedException ex) {
    }
    
    return true;
  }
  
  public boolean performUpdate() {
    UpdateType updateType = getUpdateType();
    if (updateType == UpdateType.NONE) {
      clearLastUpdate();
      return false;
    }
    
    if (updateType == UpdateType.MANUAL) {
      OpenWebPageCallback download = new OpenWebPageCallback();
      // Download page path built from the lower-cased product name.
      download.setLaunchUrl(URLHelper.constructURL("/download/" + GeneralConfig.getName().toLowerCase(), false));
      NotificationManager.notifyUser(
          i18n.tr("A new update is available"),
          i18n.tr("Please click here to install the update."),
          download);
      // Records the offered version as skipped and clears the stored download, so this notice is
      // not shown again for it.
      MiscSettings.setSkipUpdateVersion(AppSettings.getDownloadedClientVersion());
      MiscSettings.save();
      clearLastUpdate();
      return false;
    }
    
    File updateFile = null;
    if (AppSettings.getUpdateFile() != null) {
      updateFile = new File(AppSettings.getUpdateFile());
    }
    
    if ((updateFile == null) || !updateFile.exists()) {
      clearLastUpdate();
      return false;
    }

    // The progress dialog is opened on the UI thread while install runs on the calling thread.
    ZumoUI.asyncExec(new SafeRunnable() {
      @Override
      public void safeRun() {
        dialog = new UpdateDialog();
        dialog.open();
      }
    });

    // The attempt is marked before install, so a crash or failure during installation is not
    // retried silently on the next start.
    AppSettings.setTriedUpdate(true);
    AppSettings.save();

    try {
      install();
      return true;
    }
    catch (Exception ex) {
      log.error("Error installing update", ex);
      return false;
    }
    finally {
      ZumoUI.asyncExec(new SafeRunnable() {
        @Override
        public void safeRun() {
          // The dialog field is null if the asynchronous open has not run yet.
          if (dialog != null) {
            dialog.dispose();
          }
        }
      });
    }
  }

  public void askInstallUpdate() {
    String message = i18n.tr(
        "{0} will be shut down while it's being updated. " +
        "It will automatically start after the installation is complete.\n\n" +
        "Click OK to install the update now.", GeneralConfig.getBrandName());
    String title = i18n.tr("Install {0} update now?", GeneralConfig.getBrandName());
    int okCancel = SWT.ICON_INFORMATION | SWT.OK | SWT.CANCEL;
    if (ZumoUI.getInstance().showMessage(message, title, okCancel) == SWT.OK) {
      // A true result means the installer was launched, so the running application shuts down to
      // let it replace files.
      if (performUpdate()) {
        Application.getInstance().shutdown();
      }
    }
  }
  
  /**
   * Deletes any downloaded file and resets every stored update setting, so getUpdateType returns
   * NONE from then on.
   */
  public void clearLastUpdate() {
    if (AppSettings.getUpdateFile() != null) {
      FileUtility.delete(new File(AppSettings.getUpdateFile()));
    }
    AppSettings.setDownloadedClientVersion((float) 0.0);
    AppSettings.setUpdateFile(null);
    AppSettings.setInstallFromZip(false);
    AppSettings.setTriedUpdate(false);
    AppSettings.setInstallUpdateWithReboot(false);
    AppSettings.save();
  }

  public void install() throws Exception {
    NativeHelper.installUpdate(AppSettings.getUpdateFile());
  }
  
  public void run() {
    // Try the zip update first, then fall back to the executable update.
    if (updateFromZip) {
      if (downloadAndProcess(true)) return;
    }
    
    // The executable download is only attempted for a signed-in user.
    if (Authentication.getInstance().isAuthenticated()) {
      downloadAndProcess(false);
    }
  }
  
  public boolean downloadAndProcess(boolean updateFromZip) {
    boolean success = true;
    
    HttpResponse response = null;
    try {
      // Clears the ready file first, so a partly written download is never offered for
      // installation.
      AppSettings.setUpdateFile(null);
      // The zip flag can only stay or turn off. A caller passing true while the field is false
      // still downloads the non-zip file name.
      this.updateFromZip = updateFromZip && this.updateFromZip;
      // The expected digest is chosen by package type, which lets the executable fallback use its
      // own digest after a failed zip attempt.
      updateDigest = updateFromZip ? updateDigest : updateExeDigest;
      log.info("Downloading update: " + updateVersion + ", digest: " + updateDigest);
      // Version, reboot and zip flags are stored before the download and reset in the catch block
      // below if it fails.
      AppSettings.setDownloadedClientVersion(updateVersion);
      AppSettings.setInstallUpdateWithReboot(updateRebootNeeded);
      AppSettings.setInstallFromZip(this.updateFromZip);
      updateFile = new File(AppSettings.getUpdateDirectory(), getUpdateFileName(this.updateFromZip));
      response = ServerAPI.getInstance().getClientUpdate(
          Float.toString(updateVersion),
          updateFromZip);

      if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
        throw new RemoteServerException();
      }

      InputStream data = response.getEntity().getContent();
      OutputStream stream = new FileOutputStream(updateFile);
      try {
        byte[] buffer = new byte[10240];
        int len;
        while ((len = data.read(buffer, 0, buffer.length)) != -1) {
          stream.write(buffer, 0, len);
        }
        stream.flush();
      }
      finally {
        stream.close();
      }
      
      log.info("Finished downloading update to: " + updateFile);
    }
    catch (Exception ex) {
      // Resetting the version to 0.0 makes getUpdateType report NONE, so a failed download is
      // never installed.
      AppSettings.setDownloadedClientVersion((float) 0.0);
      AppSettings.setInstallUpdateWithReboot(false);
      AppSettings.setInstallFromZip(false);
      log.error("Error downloading update", ex);
      updater = null;
      return false;
    }
    finally {
      // Runs on every path, including the early return, so the HTTP response is released and the
      // settings are saved.
      ServerAPI.getInstance().finishResponse(response);
      AppSettings.save();
    }

    String digest = "";
    try {
      MD5InputStream min = new MD5InputStream(new FileInputStream(updateFile));
      try {
        byte[] buffer = new byte[100 * 1024];
        while (min.read(buffer) != -1) ;
        digest = min.getMD5().asHex();
      }
      finally {
        min.close();
      }
    }
    catch (IOException ex) {
      // After a read error the digest stays empty and so fails the comparison below.
      success = false;
    }
    // A download without a digest to check it against is refused like a mismatch.
    if ((updateDigest == null) || (updateDigest.length() == 0) || !digest.equals(updateDigest)) {
      log.error("Update digest mismatch, expected: " + updateDigest + ", actual: " + digest);
      updater = null;
      AppSettings.setDownloadedClientVersion((float) 0.0);
      AppSettings.setInstallUpdateWithReboot(false);
      AppSettings.setInstallFromZip(false);
      AppSettings.save();
      FileUtility.delete(updateFile);
      return false;
    }
    
    try {
      log.info("Executing postDownload");
      postDownload();
      // The update file path is recorded only after postDownload succeeds. getUpdateType and
      // performUpdate need this path to install anything.
      AppSettings.setUpdateFile(updateFile.getAbsolutePath());
      AppSettings.setTriedUpdate(false);
      log.info("Ready to install update");
    }
    catch (Exception ex) {
      log.error("Error doing post download ops", ex);
      AppSettings.setDownloadedClientVersion((float) 0.0);
      updateFile.delete();
      success = false;
    }
    
    updater = null;
    AppSettings.save();
    
    if (!Platform.isMacOS()) {
      // Uses the parameter, not the field. The tray item appears only for an executable download
      // whose version survived postDownload, that is, one still greater than 0.
      if (!updateFromZip && (AppSettings.getDownloadedClientVersion() > 0)) {
        log.info("Adding install menu item");
        ZumoUI.getInstance().getTray().addInstallItem();
      }
    }
    
    return success;
  }
  
}
