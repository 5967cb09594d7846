package com.elrador.db;

import java.sql.PreparedStatement;
import java.util.List;

/**
 * Base of every object stored in the database. Columns are the public getter/setter pairs of the
 * class (see RowMapper); the table is named by @Table, else by the class name. dbStatus tells
 * save() whether to insert or update, unless a subclass decides through isNewEntry().
 */
public abstract class DBOps {

	public static enum DB_STATUS {
		DB_INSERT,
		DB_UPDATE
	}

	protected DB_STATUS dbStatus = DB_STATUS.DB_INSERT;

	/**
	 * False while the row's values are being set by hydration; processAfterHydration sets it.
	 */
	protected boolean doneWithPersist = false;

	public boolean isNewEntry() {
		return dbStatus == DB_STATUS.DB_INSERT;
	}

	/**
	 * Called once the row has been inserted, so the next save updates it.
	 */
	public void wasInserted() {
		dbStatus = DB_STATUS.DB_UPDATE;
	}

	/**
	 * Called after a row has been read into this object.
	 */
	public void processAfterHydration() {
		dbStatus = DB_STATUS.DB_UPDATE;
		doneWithPersist = true;
	}

	public boolean save() {
		return isNewEntry() ? insert() : update();
	}

	public boolean insert() {
		return insert(true);
	}

	/**
	 * @param gather whether to read the database-generated id back into the object
	 * @return false, without throwing, if the row could not be inserted (for example a unique key
	 *         already taken)
	 */
	public boolean insert(boolean gather) {
		boolean result = DBServer.getInstance().insert(this, gather);
		if (result) {
			wasInserted();
		}
		return result;
	}

	public boolean update() {
		return DBServer.getInstance().update(this);
	}

	public boolean delete() {
		return DBServer.getInstance().delete(this);
	}

	public static <T> T read(Class<T> clazz, PreparedStatement statement, String errorMessage, Object... params) {
		return DBServer.getInstance().read(clazz, statement, errorMessage, params);
	}

	public static <T> List<T> readList(Class<T> clazz, PreparedStatement statement, String errorMessage, Object... params) {
		return DBServer.getInstance().readList(clazz, statement, errorMessage, params);
	}
}
