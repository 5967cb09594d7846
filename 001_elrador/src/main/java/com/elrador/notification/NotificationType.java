package com.elrador.notification;

/**
 * The kinds of notice a user can silence ("don't bother"); the name is part of the prefs key.
 */
public enum NotificationType {
	FilesChanged,
	MediaChanged,
	Stream
}
