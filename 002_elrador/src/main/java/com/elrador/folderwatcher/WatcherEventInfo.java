package com.elrador.folderwatcher;

/**
 * Holds one watcher event: an event code, the watch id, a path relative to the watch dir, and an
 * extra argument. For FILE_RENAMED that argument is the destination relative to the watch dir.
 */
public class WatcherEventInfo {
	private int event;
	private long wid;
	private String pathFromWatchDir;
	private String additionalParam;

	public WatcherEventInfo(int event, long wid, String pathFromWatchDir,
			String additionalParam) {
		this.event = event;
		this.wid = wid;
		this.pathFromWatchDir = pathFromWatchDir;
		this.additionalParam = additionalParam;
	}

	/**
	 * @return the event
	 */
	public int getEvent() {
		return event;
	}

	/**
	 * @param event
	 *            the event to set
	 */
	public void setEvent(int event) {
		this.event = event;
	}

	/**
	 * @return the wid
	 */
	public long getWId() {
		return wid;
	}

	/**
	 * @param wid
	 *            the wid to set
	 */
	public void setWId(long wid) {
		this.wid = wid;
	}

	/**
	 * @return the pathFromWatchDir
	 */
	public String getPathFromWatchDir() {
		return pathFromWatchDir;
	}

	/**
	 * @param pathFromWatchDir
	 *            the pathFromWatchDir to set
	 */
	public void setPathFromWatchDir(String pathFromWatchDir) {
		this.pathFromWatchDir = pathFromWatchDir;
	}

	/**
	 * @return the additionalParam
	 */
	public String getAdditionalParam() {
		return additionalParam;
	}

	/**
	 * @param additionalParam
	 *            the additionalParam to set
	 */
	public void setAdditonalParam(String additionalParam) {
		this.additionalParam = additionalParam;
	}

}
