package com.elrador.app.component;

import com.elrador.configuration.CacheSettings;
import com.elrador.transactions.TransactionException;
import com.elrador.transactions.TransactionalOperation;
import com.elrador.util.FileUtility;

import java.io.File;
import java.io.IOException;

import net.sf.persist.annotations.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finishes a move of the cache directory that an earlier run stored (action MOVE_CACHE_DIR,
 * source and destination paths) but did not complete.
 */
public class CacheDirMover implements StartupComponent {

	private static Log log = LogFactory.getLog(CacheDirMover.class);

	public void startup() throws ComponentException {
		TransactionalOperation.performStartupOps(MoveCacheDirOperation.class,
				TransactionalOperation.Action.MOVE_CACHE_DIR, "Could not move the cache directory");
	}

	/**
	 * Moves everything from sourcePath to destPath, then makes destPath the cache directory.
	 * An I/O failure keeps the operation stored for the next start.
	 */
	@Table(name="TransactionalOperation")
	public static class MoveCacheDirOperation extends TransactionalOperation {

		public MoveCacheDirOperation() {}

		@Override
		public void doOperation() throws Exception {
			File source = new File(getSourcePath());
			File dest = new File(getDestPath());
			log.info("Moving cache directory from " + source + " to " + dest);
			try {
				if (source.exists() && !source.equals(dest)) {
					FileUtility.move(source, dest);
				}
			} catch (IOException e) {
				throw new TransactionException("Could not move " + source + " to " + dest, e);
			}
			dest.mkdirs();
			CacheSettings.setUserCacheDir(dest);
			CacheSettings.save();
		}
	}
}
