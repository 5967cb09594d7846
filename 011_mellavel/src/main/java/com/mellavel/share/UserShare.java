package com.mellavel.share;

/**
 * A share of a file with one user: the access level and whether that user may share it on.
 */
public class UserShare extends Share {
	private static final long serialVersionUID = 1L;

	private final User user;

	private final int level;

	private final boolean allowShare;

	public UserShare(User user, int level, boolean allowShare) {
		this.user = user;
		this.level = level;
		this.allowShare = allowShare;
	}

	public User getUser() {
		return user;
	}

	public int getLevel() {
		return level;
	}

	public boolean getAllowShare() {
		return allowShare;
	}
}
