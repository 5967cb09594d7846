// Stand-in for the iTunes COM type library wrappers (com4j, generated from iTunes on Windows), which
// this build cannot have: iTunes is a Windows host program. Only the members the program calls.
package com.elrador.itunes;

import com4j.ComException;

/**
 * Creates the iTunes COM application object. iTunes cannot be had here, so creating it fails the
 * way COM fails when the class is not registered.
 */
public abstract class ClassFactory {
	/** REGDB_E_CLASSNOTREG */
	private static final int CLASS_NOT_REGISTERED = 0x80040154;

	private ClassFactory() {
	}

	public static IiTunes createiTunesApp() {
		throw new ComException("iTunes is not available on this system", CLASS_NOT_REGISTERED);
	}
}
