// Stand-in for the iTunes COM type library wrappers (com4j, generated from iTunes on Windows), which
// this build cannot have: iTunes is a Windows host program. Only the members the program calls.
package com.elrador.itunes;

/**
 * Creates the iTunes COM application object. iTunes cannot be had here, so creating it always
 * fails. The failure is not a com4j.ComException: that class asks com4j's Windows library for its
 * message, which on other systems throws an UnsatisfiedLinkError that callers do not catch.
 */
public abstract class ClassFactory {

	private ClassFactory() {
	}

	public static IiTunes createiTunesApp() {
		throw new UnsupportedOperationException("iTunes is not available on this system");
	}
}
