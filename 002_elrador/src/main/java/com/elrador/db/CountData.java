package com.elrador.db;

import net.sf.persist.annotations.NoTable;

/**
 * Receives the single "COUNT" column of a counting or summing query.
 */
@NoTable
public class CountData {
	private long count;

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
}
