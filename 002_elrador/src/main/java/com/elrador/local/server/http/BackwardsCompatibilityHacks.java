package com.elrador.local.server.http;

import javax.servlet.http.HttpServletRequest;

/**
 * Tells which older-client behaviours a request needs. The oldest client sends the bare
 * User-Agent "ZumoCast" (without a version; ApiController knows it by the same header for its
 * remote_id parameter) and has no get_changed_playlists call.
 */
class BackwardsCompatibilityHacks {
	private static final String OLD_CLIENT_USER_AGENT = "ZumoCast";

	private final boolean oldClient;

	BackwardsCompatibilityHacks(HttpServletRequest req) {
		oldClient = OLD_CLIENT_USER_AGENT.equals(req.getHeader("User-Agent"));
	}

	/**
	 * True when get_changed_songs must carry the changed playlists as well.
	 */
	boolean includePlaylistsInChangedSongs() {
		return oldClient;
	}
}
