/*
 * Mounts and unmounts the drive through NativeHelper as a startup and shutdown component. A single
 * instance created by getInstance tracks the mounted names: mountDrive adds a name before mounting
 * and removes it on failure, and unmountDrive removes it. startup mounts only when authenticated,
 * after moving pending quota values into the Quota, while shutdown unmounts every tracked name and
 * on macOS keeps a failure count that makes mountDrive reinstall the file system.
 */
package com.elrador.app;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.ShutdownComponent;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.exceptions.DriveMountException;
import com.elrador.file.Quota;
import com.elrador.local.server.LocalServerInfo;
import com.elrador.os.NativeHelper;
import com.elrador.os.Platform;
import com.elrador.remote.Authentication;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

public class DriveMounter implements StartupComponent, ShutdownComponent
{
    public static final String ZUMODRIVE_NAME = "ZumoDrive";
    
	protected static I18n i18n = I18nFactory.getI18n(DriveMounter.class, "com.elrador.i18n.Messages");
	private static Log log = LogFactory.getLog(DriveMounter.class);

	private static DriveMounter mounter = null;
	
	/**
	 * Names mounted or being mounted by this instance; getMountedDriveNames returns this live set.
	 */
	private Set<String> mounted = new HashSet<String>();

	protected DriveMounter() {}
	
	public static synchronized DriveMounter getInstance()
	{
		if (mounter == null)
		{
			mounter = new DriveMounter();
		}
		return mounter;
	}

	@Override
	public void startup() throws ComponentException
	{
	    if(!Authentication.getInstance().isAuthenticated()) return;
	    
		/* Apply a pending server size and space left to the local quota,
		 * then clear the pending values.
		 */
		Quota quota = Quota.getQuota();
		
		// A zero server size means nothing is pending; the pending values are zeroed and saved
		// only after the quota itself is saved.
		if (MiscSettings.getTempServerSize() != 0) {
			quota.setStorageLimit(MiscSettings.getTempServerSize());
			quota.setStorageLeft(MiscSettings.getTempSpaceLeft());
			quota.save(false);
			MiscSettings.setTempServerSize(0);
			MiscSettings.setTempSpaceLeft(0);
			MiscSettings.save();
		}
		
		try
		{
			mountDrive(ZUMODRIVE_NAME, null);
		}
		catch (IOException e)
		{
			throw new ComponentException(e);
		}
	}

	@Override
	public void shutdown() throws ComponentException
	{
		Exception unmountError = null;
		// A copy is iterated because unmountDrive removes from the set; every name is tried and
		// the last error is thrown afterwards.
		for (String mount : new HashSet<String>(mounted))
		{
			try
			{
			    /* Count failed mounts on macOS; mountDrive reinstalls the file system
			     * after repeated failures. */
				if (Platform.isMacOS() && Authentication.getInstance().isAuthenticated()) {
					// The count is reset when the drive is mounted and grows otherwise, once per
					// tracked name; once it exceeds 3, e.g. at 4, the next mountDrive reinstalls
					// the file system.
					if (NativeHelper.isDriveMounted()) {
						AppSettings.setMountFail(0);
					} else{
						AppSettings.setMountFail(AppSettings.getMountFail()+1);
					}
				}

				unmountDrive(mount);
			}
			catch (Exception e)
			{
				unmountError = e;
			}
		}
		if (unmountError != null)
			throw new ComponentException(unmountError);
	}

	public void mountDrive(String mount, LocalServerInfo info) throws IOException
	{
		// A tracked name returns early, so DRIVE_MOUNTED is not dispatched twice for it.
		if (isMounted(mount)) {
			return;
		}

		try
		{
			// A mount still recorded in AppSettings is cleared before mounting again.
			unmountDrive(mount);
		}
		catch (IOException ee)
		{
			// ignored, the drive may not be mounted
		}

		log.info("Mounting drive " + mount);

		try
		{
			if (Platform.isMacOS() && AppSettings.getMountFail() > 3)
			{
				log.info("Reinstalling MacFUSE");
				NativeHelper.reinstallFileSystem();
			}

			// The name is added before the native call and removed if that call throws, so
			// isMounted is true while mounting is in progress.
			mounted.add(mount);
			NativeHelper.mountDrive(mount, info);

		}
		catch (IOException e)
		{
			mounted.remove(mount);
			throw new DriveMountException(e.getMessage());
		}

		log.debug("Dispatching status DRIVE_MOUNTED");
		Application.getInstance().dispatchEvent(Application.Event.DRIVE_MOUNTED);
	}

	public boolean isMounted(String mount)
	{
		return mounted.contains(mount);
	}

	public void unmountDrive(String mount) throws IOException
	{
		// Without a mount recorded in AppSettings this returns without changing the set or calling
		// the native layer.
		if (AppSettings.getMountedDrive(mount) == null) {
			return;
		}

		log.info("Unmounting drive " + mount);

		mounted.remove(mount);
		NativeHelper.unmountDrive(mount);

		AppSettings.setMountedDrive(mount,  null);
		AppSettings.save();

		Application.getInstance().dispatchEvent(Application.Event.DRIVE_UNMOUNTED);
	}

	public Set<String> getMountedDriveNames() {
		return mounted;
	}
}
