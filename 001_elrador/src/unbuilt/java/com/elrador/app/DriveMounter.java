/*
 * Mounts the drive as a startup component once the user is authenticated and unmounts it as a
 * shutdown component. Before mounting, startup moves any pending temporary server size and space
 * left into the quota and clears them. A mounted flag stops repeat mounts, while unmounting
 * depends on the mounted drive recorded in AppSettings. Each completed mount or unmount dispatches
 * an event through the Application singleton.
 */
package com.elrador.app;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.exceptions.DriveMountException;
import com.elrador.file.Quota;
import com.elrador.os.NativeHelper;
import com.elrador.remote.Authentication;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class DriveMounter implements StartupComponent, ShutdownComponent {
    public static synchronized DriveMounter getInstance() {
        if (mounter == null) {
            mounter = new DriveMounter();
        }
        return mounter;
    }

    protected DriveMounter() {
    }

    public void startup() throws ComponentException {
        // Returns quietly when logged out; Application runs the additional components again on
        // AUTHENTICATED, and the mount happens then.
        if (!Authentication.getInstance().isAuthenticated()) {
            return;
        }

        Quota quota = Quota.getQuota();
        // Zero means nothing pending. The values are reset to zero and saved after being copied,
        // so they are applied to the quota only once.
        if (MiscSettings.getTempServerSize() != 0) {
            quota.setStorageLimit(MiscSettings.getTempServerSize());
            quota.setStorageLeft(MiscSettings.getTempSpaceLeft());
            quota.save(false);
            MiscSettings.setTempServerSize(0);
            MiscSettings.setTempSpaceLeft(0);
            MiscSettings.save();
        }
        try {
            mountDrive();
        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    public void shutdown() throws ComponentException {
        try {
            unmountDrive();
        } catch (IOException e) {
            throw new ComponentException(e);
        }
    }

    public void mountDrive() throws IOException {
        if (mounted) {
            return;
        }

        // A drive left mounted by an earlier run may still be recorded, so it is unmounted first;
        // any failure there is ignored and the mount is still tried.
        try { // dont know if it's already mounted!
            unmountDrive();
        } catch (IOException e) {
        }

        log.info("Mounting drive");
        try {
            NativeHelper.mountDrive();
            // Set only after the native mount succeeds; on failure mounted stays false and a
            // DriveMountException carries the message.
            mounted = true;
        } catch (IOException e) {
            throw new DriveMountException(e.getMessage());
        }
        log.debug("Dispatching status DRIVE_MOUNTED");
        Application.getInstance().dispatchEvent(Application.Event.DRIVE_MOUNTED);
    }

    public boolean isMounted() {
        return mounted;
    }

    public void unmountDrive() throws IOException {
        // With no recorded drive this returns without the native call or the event, even if
        // mounted is true.
        if (AppSettings.getMountedDrive() == null) {
            return;
        }

        NativeHelper.unmountDrive();
        // The flag and setting are cleared only after the native unmount succeeds; the setting is
        // saved so a later start doesn't see the drive as still mounted.
        mounted = false;
        AppSettings.setMountedDrive(null);
        AppSettings.save();
        Application.getInstance().dispatchEvent(Application.Event.DRIVE_UNMOUNTED);
    }

    protected static I18n i18n = I18nFactory.getI18n(DriveMounter.class, "com.elrador.i18n.Messages");;
    private static Log log = LogFactory.getLog(DriveMounter.class);;
    private static DriveMounter mounter = null;;
    private boolean mounted = false;;
}
