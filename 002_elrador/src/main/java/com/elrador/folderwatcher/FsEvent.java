package com.elrador.folderwatcher;

/**
 * Event codes the native folder watchers pass to FolderWatcher.FWCallback. The numbers are
 * shared with the native code (006_folderwatcher/src/main/c/fsevent.h): change both together.
 */
public class FsEvent {

	public enum Event {
		FILE_ADDED(1),
		FILE_REMOVED(2),
		FILE_EDITED(3),
		FILE_RENAMED_OLD(4),
		FILE_RENAMED_NEW(5),
		/** Old and new path in one event; the new path is the extra argument. */
		FILE_RENAMED(6);

		private final int code;

		private Event(int code) {
			this.code = code;
		}

		/**
		 * Returns null for a code that matches no event.
		 */
		public static Event getEvent(int code) {
			for (Event e : values()) {
				if (e.code == code) {
					return e;
				}
			}
			return null;
		}
	}
}
