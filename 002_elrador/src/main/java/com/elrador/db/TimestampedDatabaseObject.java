/*
 * Stamps the row with the current time in whole seconds just before each insert or update, then
 * hands the write on; save() reaches both overrides.
 */
package com.elrador.db;

/**
 * A row that records, in seconds, when it was last written.
 */
public abstract class TimestampedDatabaseObject extends IdentifiableDatabaseObject {
	private long lastModified;

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	@Override
	public boolean insert(boolean gather) {
		// Integer division drops the milliseconds, so 5999 ms is stored as 5.
		setLastModified(System.currentTimeMillis() / 1000);
		return super.insert(gather);
	}

	@Override
	public boolean update() {
		setLastModified(System.currentTimeMillis() / 1000);
		return super.update();
	}
}
