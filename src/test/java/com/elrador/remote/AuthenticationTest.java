/*
 * Signs a parameter map with addSignature and turns it into the repeated-key form a request
 * carries. It then checks that form with verifySignature on the same Authentication, for the
 * domain "sign.test:80". Each test sets the token and secret it needs, and the auth settings are
 * cleared after every test so none leak into the next. Base62 encoding of server ids is checked
 * here as well.
 */
package com.elrador.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrador.configuration.UserSettings;
import com.elrador.db.TestHome;
import com.elrador.util.URLHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Request signing and its check, as a client signs and the local server (same user) verifies.
 */
public class AuthenticationTest {

	static {
		TestHome.init();
	}

	/**
	 * One instance for one domain; the token and secret set on it belong to that domain only.
	 */
	private final Authentication auth = Authentication.getAuthentication("sign.test:80");

	@AfterEach
	public void signOut() {
		UserSettings.clearAuthSettings();
	}

	/** The parameters as they arrive on the wire: a list value is sent as repeated "key[]". */
	private static Map<String, String[]> wire(Map<String, Object> params) {
		Map<String, String[]> wire = new HashMap<String, String[]>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			if (e.getValue() instanceof List) {
				// A list becomes one array under the key with "[]" appended and keeps its order,
				// so the order of its items counts in the check.
				wire.put(e.getKey() + "[]", ((List<?>) e.getValue()).toArray(new String[0]));
			} else {
				wire.put(e.getKey(), new String[] { e.getValue().toString() });
			}
		}
		return wire;
	}

	private Map<String, Object> signed() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("path", "/a b/ü.txt");
		params.put("remote_paths", Arrays.asList("/x", "/y"));
		params.put("mtime", 17L);
		// Adds the signature fields, among them token, api_key and api_sig, into the same map.
		auth.addSignature("srv1", "list", params);
		return params;
	}

	@Test
	public void signedRequestVerifiesAndAnyChangeBreaksIt() {
		auth.setToken("tok");
		auth.setUserAuthTokenSecret("sec");
		Map<String, String[]> wire = wire(signed());
		assertEquals("tok", wire.get("token")[0]);
		assertTrue(auth.verifySignature(wire, null));

		Map<String, String[]> changed = new HashMap<String, String[]>(wire);
		// Swapping the two paths keeps the same values but breaks the signature.
		changed.put("remote_paths[]", new String[] { "/y", "/x" });
		assertFalse(auth.verifySignature(changed, null), "list order is signed");

		changed = new HashMap<String, String[]>(wire);
		changed.put("extra", new String[] { "1" });
		assertFalse(auth.verifySignature(changed, null));
		// A key named in the excluded set is left out of the check, so the added extra no longer
		// matters.
		assertTrue(auth.verifySignature(changed, Collections.singleton("extra")), "excluded keys are not signed");

		changed = new HashMap<String, String[]>(wire);
		changed.remove("api_sig");
		assertFalse(auth.verifySignature(changed, null));
		changed = new HashMap<String, String[]>(wire);
		changed.put("api_key", new String[] { "unknown-client" });
		assertFalse(auth.verifySignature(changed, null));
	}

	@Test
	public void userSecretIsPartOfTheSignatureAndANewTokenDropsIt() {
		auth.setToken("tok");
		auth.setUserAuthTokenSecret("sec");
		Map<String, String[]> wire = wire(signed());
		// Changing the user secret after signing makes the old signature fail.
		auth.setUserAuthTokenSecret("other");
		assertFalse(auth.verifySignature(wire, null));
		// A new token drops the stored secret: the new signature verifies without it and differs
		// from the one made with it.
		auth.setToken("tok2");
		Map<String, String[]> noSecret = wire(signed());
		assertTrue(auth.verifySignature(noSecret, null));
		assertFalse(Arrays.equals(wire.get("api_sig"), noSecret.get("api_sig")));
	}

	@Test
	public void tokenBelongsToTheDomainItWasGivenFor() {
		auth.setToken("tok");
		assertTrue(auth.isAuthenticated());
		Authentication other = Authentication.getAuthentication("other.test:80");
		assertFalse(other.isAuthenticated());
		assertNull(other.getAuthToken());
		// Clearing the settings signs out this domain too.
		UserSettings.clearAuthSettings();
		assertFalse(auth.isAuthenticated());
	}

	@Test
	public void verifyWithoutTokenFailsWithoutAskingTheService() {
		// With no token, the check fails and the verified flag stays unset.
		assertFalse(auth.verifyAuthentication());
		assertFalse(UserSettings.isVerified());
	}

	@Test
	public void serverIdIsBase62() {
		assertEquals("0", URLHelper.encode62(0));
		assertEquals("Z", URLHelper.encode62(61));
		assertEquals("10", URLHelper.encode62(62));
		// 16 * 62 + 8 = 1000. Digit 16 is written g, because a-z follow 0-9 from 10, and 8 stays
		// 8, giving "g8".
		assertEquals("g8", URLHelper.encode62(16 * 62 + 8));
	}
}
