package com.elrador.configuration;

import com.elrador.remote.Authentication;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The signed-in user's account values kept in prefs (keys user.*). The auth token, its secret
 * and domain are written by Authentication under the same node.
 */
public class UserSettings extends Settings {
	private static Log log = LogFactory.getLog(UserSettings.class);

	private static final String EMAIL = "user.email";
	private static final String VERIFIED = "user.verified";
	private static final String USER_FILE = "user";

	/**
	 * null when no user has signed in.
	 */
	public static String getEmail() {
		return prefs.get(EMAIL, null);
	}

	public static void setEmail(String email) {
		if (email == null)
			prefs.remove(EMAIL);
		else
			prefs.put(EMAIL, email);
	}

	/**
	 * The user name part of the e-mail (before '@'), "" when no user is known.
	 */
	public static String getUsername() {
		String email = getEmail();
		if (email == null)
			return "";
		int at = email.indexOf('@');
		return at < 0 ? email : email.substring(0, at);
	}

	public static boolean isVerified() {
		return prefs.getBoolean(VERIFIED, false);
	}

	public static void setVerified(boolean verified) {
		prefs.putBoolean(VERIFIED, verified);
	}

	/**
	 * An account is known (an e-mail was stored) but it has not been verified yet.
	 */
	public static boolean needsToSubscribe() {
		String email = getEmail();
		return email != null && email.length() > 0 && !isVerified();
	}

	/**
	 * Forgets the sign-in: token, secret, domain, e-mail and the verified flag.
	 */
	public static void clearAuthSettings() {
		prefs.remove(Authentication.TOKEN_KEY);
		prefs.remove(Authentication.SECRET_KEY);
		prefs.remove(Authentication.DOMAIN_KEY);
		prefs.remove(EMAIL);
		prefs.remove(VERIFIED);
		save();
	}

	/**
	 * Writes the current user's e-mail to the file "user" in the config directory, so programs
	 * outside the JVM can tell whose instance this is. The file is removed when no user is known.
	 */
	public static void writeUserFile() {
		File userFile = new File(AppSettings.getConfigDirectory(), USER_FILE);
		String email = getEmail();
		if (email == null) {
			userFile.delete();
			return;
		}
		try {
			FileWriter fw = new FileWriter(userFile, false);
			try {
				fw.write(email);
			} finally {
				fw.close();
			}
		} catch (IOException e) {
			log.error("Could not write " + userFile, e);
		}
	}
}
