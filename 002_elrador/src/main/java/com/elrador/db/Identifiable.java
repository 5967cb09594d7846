package com.elrador.db;

/**
 * An object stored under a numeric row id.
 */
public interface Identifiable {
	long getId();

	void setId(long id);
}
