package com.elrador.app;

import com.elrador.db.IdentifiableDatabaseObject;
import com.elrador.db.SQL;

/**
 * The stored schema version: how many master, and how many virga, migration entries the database
 * has had. A database without a Version row has NO_VERSION.
 */
public class Version extends IdentifiableDatabaseObject {

	public static int NO_VERSION = -1;

	private int version = NO_VERSION;

	private int virgaVersion = 0;

	/**
	 * Read leniently: a database from before the virgaVersion column gives 0 for it.
	 */
	public static Version getCurrentVersion() {
		Version version = read(Version.class, SQL.GET_VERSION.prepared(), "Could not read the database version");
		return version != null ? version : new Version();
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVirgaVersion() {
		return virgaVersion;
	}

	public void setVirgaVersion(int virgaVersion) {
		this.virgaVersion = virgaVersion;
	}
}
