/*
 * Singleton that gathers file and iTunes events under its own lock and shows them as user
 * notifications. The constructor registers flush with RunnableManager, and display() calls flush
 * directly. flush takes the whole queue and clears it under the lock, then builds the messages
 * outside it. Messages for file events and for iTunes content are shown separately, and each is
 * dropped when the user turned that notification type off.
 */
package com.elrador.util;

import com.elrador.app.RunnableManager;
import com.elrador.callbacks.ItunesImportCallback;
import com.elrador.callbacks.NotificationCallback;
import com.elrador.callbacks.OpenZDriveCallback;
import com.elrador.callbacks.RevealFileCallback;
import com.elrador.configuration.UISettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.file.RemoteFile;
import com.elrador.notification.NotificationManager;
import com.elrador.notification.NotificationType;

import java.util.ArrayList;
import java.util.List;

import org.xnap.commons.i18n.I18n;
import org.xnap.commons.i18n.I18nFactory;

/**
 * Tells the user about files that changed on the server (new, updated, renamed) and about new
 * iTunes content. Events are gathered and shown together: at once when display() is called and
 * nothing was shown in the last MIN_INTERVAL, otherwise by the periodic flush. A flush with more
 * than SILENT_THRESHOLD files says so once and stays silent for SILENT_PERIOD.
 */
public class APINotification {

	public enum Events {
		NEW, UPDATE, RENAME
	}

	protected static I18n i18n = I18nFactory.getI18n(APINotification.class, "com.elrador.i18n.Messages");

	/**
	 * One minute, ten seconds, twenty files and ten minutes.
	 */
	private static final long FLUSH_PERIOD = 60 * 1000L;
	private static final long MIN_INTERVAL = 10 * 1000L;
	private static final int SILENT_THRESHOLD = 20;
	private static final long SILENT_PERIOD = 10 * 60 * 1000L;

	private static APINotification instance;

	private static class Event {
		final Events type;
		final RemoteFile file;
		final RemoteFile dest;

		Event(Events type, RemoteFile file, RemoteFile dest) {
			this.type = type;
			this.file = file;
			this.dest = dest;
		}
	}

	/**
	 * Events since the last flush; firstEventTime is set when this list goes from empty to
	 * non-empty.
	 */
	private final List<Event> events = new ArrayList<Event>();
	private boolean newSongs = false;
	private boolean newPlaylists = false;
	private long firstEventTime = 0;
	private long lastDisplayTime = 0;
	/**
	 * Until this time, batches of file events are thrown away unshown; showFileEvents sets it.
	 */
	private long silentUntil = 0;

	public static synchronized APINotification getInstance() {
		if (instance == null) {
			instance = new APINotification();
		}
		return instance;
	}

	private APINotification() {
		// flush is registered with RunnableManager using FLUSH_PERIOD for both time arguments.
		RunnableManager.getInstance().registerRunnable(new SafeRunnable() {
			@Override
			public void safeRun() {
				flush();
			}
		}, FLUSH_PERIOD, FLUSH_PERIOD);
	}

	/**
	 * Queues a change of file (for RENAME, dest is the file under its new name).
	 */
	public synchronized void addEvent(Events type, RemoteFile file, RemoteFile dest, Object extra) {
		// A null file is ignored.
		if (file == null)
			return;
		if (events.isEmpty())
			firstEventTime = System.currentTimeMillis();
		events.add(new Event(type, file, dest));
	}

	/**
	 * Queues new iTunes content: a playlist, or a song.
	 */
	public synchronized void addMediaEvent(String name, boolean isPlaylist) {
		// Only whether a playlist or a song arrived is kept, so repeated calls change nothing.
		if (isPlaylist)
			newPlaylists = true;
		else
			newSongs = true;
	}

	/**
	 * Shows the queued events now, unless something was shown very recently (then the periodic
	 * flush shows them).
	 */
	public void display() {
		synchronized (this) {
			// Example: the last display was 4 s ago, so this returns and the events wait for the
			// periodic flush, up to a minute.
			if (System.currentTimeMillis() - lastDisplayTime < MIN_INTERVAL)
				return;
		}
		// flush takes the lock itself, so it is called after leaving the block above.
		flush();
	}

	private void flush() {
		List<Event> pending;
		boolean songs;
		boolean playlists;
		long since;
		synchronized (this) {
			// Events that arrive while messages are being shown go into the next batch.
			pending = new ArrayList<Event>(events);
			events.clear();
			songs = newSongs;
			playlists = newPlaylists;
			newSongs = false;
			newPlaylists = false;
			since = firstEventTime;
			// An empty flush leaves lastDisplayTime alone, so a periodic flush with nothing queued
			// does not hold back display().
			if (!pending.isEmpty() || songs || playlists)
				lastDisplayTime = System.currentTimeMillis();
		}
		showFileEvents(pending, since);
		showMediaEvents(songs, playlists);
	}

	private void showFileEvents(List<Event> pending, long since) {
		long now = System.currentTimeMillis();
		// Events already cleared by flush are simply lost when silent or when the user turned
		// these notices off.
		if (pending.isEmpty() || now < silentUntil || UISettings.getDontBother(NotificationType.FilesChanged))
			return;

		String brand = GeneralConfig.getBrandName();
		String message;
		NotificationCallback callback;
		// One event: a RENAME with a destination names both files; NEW, UPDATE or a RENAME without
		// a destination reads as updated.
		if (pending.size() == 1) {
			Event event = pending.get(0);
			if (event.type == Events.RENAME && event.dest != null) {
				message = i18n.tr("{0} has been renamed to {1}", event.file.getName(), event.dest.getName());
				callback = new RevealFileCallback(event.dest);
			} else {
				message = i18n.tr("{0} has been updated.", event.file.getName());
				callback = new RevealFileCallback(event.file);
			}
		} else if (pending.size() > SILENT_THRESHOLD) {
			message = i18n.tr("Updated several files. {0} will be working silently for a while.", brand);
			callback = new OpenZDriveCallback();
			silentUntil = now + SILENT_PERIOD;
		} else if (now - since >= MIN_INTERVAL) {
			message = i18n.tr("{0} files have been updated in the last {1}", pending.size(),
					FormatHelper.timeString(now - since));
			callback = new OpenZDriveCallback();
		} else {
			message = i18n.tr("{0} files have been updated", pending.size());
			callback = new OpenZDriveCallback();
		}
		NotificationManager.notifyUser(brand, message, callback);
	}

	private void showMediaEvents(boolean songs, boolean playlists) {
		if (!(songs || playlists) || UISettings.getDontBother(NotificationType.MediaChanged))
			return;
		String message;
		if (songs && playlists)
			message = i18n.tr("You have new songs and playlists ready to be imported into iTunes.");
		else if (songs)
			message = i18n.tr("You have new songs ready to be imported into iTunes.");
		else
			message = i18n.tr("You have new playlists ready to be imported into iTunes.");
		NotificationManager.notifyUser(i18n.tr("Import new iTunes content"), message, new ItunesImportCallback());
	}
}
