package com.elrador.db;

import com.elrador.io.ProgressListener;
import com.elrador.util.SafeRunnable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Code run by a migration step after the step's SQL, inside its own transaction. It reports its
 * progress to the listeners (the migration dialog) through dispatchProgress.
 */
public abstract class CodeMigrator extends SafeRunnable {

	private final List<ProgressListener> listeners = new CopyOnWriteArrayList<ProgressListener>();

	/**
	 * Text shown by the migration dialog while this runs.
	 */
	public String getMigrationTitle() {
		return "Updating the database";
	}

	public void addProgressListener(ProgressListener listener) {
		listeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		listeners.remove(listener);
	}

	protected void dispatchProgress(long done, long total) {
		for (ProgressListener listener : listeners) {
			listener.progressUpdate(null, done, total);
		}
	}
}
