package com.elrador.util;

/**
 * Values shared by the application's parts.
 */
public class Constants {
	/**
	 * The state of a one-time command such as shutdown.
	 */
	public enum CmdState {
		NOT_STARTED, IN_PROCESS, DONE
	}
}
