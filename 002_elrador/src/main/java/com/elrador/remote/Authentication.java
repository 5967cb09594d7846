package com.elrador.remote;

import com.elrador.app.component.ComponentException;
import com.elrador.app.component.StartupComponent;
import com.elrador.configuration.AppSettings;
import com.elrador.configuration.MiscSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.configuration.whitelabel.GeneralConfig;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.Quota;
import com.elrador.local.server.ConnectionInfo;
import com.elrador.util.APIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.prefs.Preferences;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The user's sign-in with the cloud service of one domain: the auth token and its secret, the
 * signing of API requests and the checking of signed requests that reach the local server.
 * <p>
 * Signature: api_sig = md5hex(client secret + user secret + for each parameter, sorted by its name
 * as sent (a list as "name[]"), the name followed by each of its values), over every parameter
 * except api_sig and the excluded ones.
 * <p>
 * The token, its secret and the domain they belong to are kept in the preferences under
 * user.token, user.secret and user.domain (UserSettings.clearAuthSettings removes them).
 */
public class Authentication implements StartupComponent {

	private static Log log = LogFactory.getLog(Authentication.class);

	public static final String TOKEN_KEY = "user.token";

	public static final String SECRET_KEY = "user.secret";

	public static final String DOMAIN_KEY = "user.domain";

	private static final String API_SIG = "api_sig";

	/**
	 * The API calls that go to a peer's local server when the file lives on one.
	 */
	private static final List<String> LOCAL_SERVER_APIS = java.util.Arrays.asList("list", "info",
			"download", "should_update_file", "update_file", "update_folder", "delete");

	private static Map<String, Authentication> instances = new HashMap<String, Authentication>();

	private static Preferences prefs = Preferences.userRoot().node(GeneralConfig.getName());

	/**
	 * The domain (host, and port when one is given) whose service this signs in to.
	 */
	public String domain;

	public static Authentication getInstance() {
		return getAuthentication(AppSettings.getCurrentDomain());
	}

	public static synchronized Authentication getAuthentication(String domain) {
		Authentication auth = instances.get(domain);
		if (auth == null) {
			auth = new Authentication(domain);
			instances.put(domain, auth);
		}
		return auth;
	}

	public static boolean shouldUseLocalServer(String apiName) {
		return apiName != null && LOCAL_SERVER_APIS.contains(apiName);
	}

	private Authentication(String domain) {
		this.domain = domain;
	}

	public void startup() throws ComponentException {
		log.info(isAuthenticated() ? "Signed in to " + domain : "Not signed in to " + domain);
	}

	public boolean isAuthenticated() {
		return StringUtils.isNotEmpty(getAuthToken());
	}

	/**
	 * @return the token, or null when none is stored for this domain
	 */
	public String getAuthToken() {
		if (!domain.equals(prefs.get(DOMAIN_KEY, null))) {
			return null;
		}
		return prefs.get(TOKEN_KEY, null);
	}

	private String getUserAuthTokenSecret() {
		if (!domain.equals(prefs.get(DOMAIN_KEY, null))) {
			return "";
		}
		return prefs.get(SECRET_KEY, "");
	}

	public void setToken(String token) {
		prefs.put(DOMAIN_KEY, domain);
		prefs.put(TOKEN_KEY, token);
		prefs.remove(SECRET_KEY);
		UserSettings.save();
	}

	public void setUserAuthTokenSecret(String secret) {
		prefs.put(SECRET_KEY, secret);
		UserSettings.save();
	}

	/**
	 * Signs in with e-mail and password (no browser). On failure the reason is logged and the
	 * client stays signed out.
	 */
	public void signin(String user, String password) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("email", user);
		params.put("password", password);
		addUUID(params);
		try {
			// Signed with the client secret alone: there is no token yet.
			Map<String, Object> result =
					ServerAPI.getInstance().getAPIResponse(null, "signin", params);
			String token = APIHelper.getValue(result, "token", null);
			if (StringUtils.isEmpty(token)) {
				log.error("Authentication failed for " + user + ": no token returned");
				return;
			}
			setToken(token);
			setUserAuthTokenSecret(APIHelper.getValue(result, "secret", ""));
			UserSettings.setEmail(APIHelper.getValue(result, "email", user));
			UserSettings.save();
			log.info("Signed in as " + user);
		} catch (RemoteServerException e) {
			log.error("Authentication failed for " + user + ": " + e.getMessage());
		}
	}

	/**
	 * @return true when the service accepts a call signed with the stored token
	 */
	public boolean verifyAuthentication() {
		if (!isAuthenticated()) {
			return false;
		}
		try {
			if (ServerAPI.getInstance().getAPIResponse(null, "get_settings", null) == null) {
				return false;
			}
			// The push connection asks for its host only once the user is verified.
			UserSettings.setVerified(true);
			UserSettings.save();
			return true;
		} catch (RemoteServerException e) {
			log.warn("Token not accepted: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Web pages use https unless in debug mode.
	 */
	public String getSigninProtocol() {
		return AppSettings.isDebugMode() ? "http" : "https";
	}

	public void addUUID(Map<String, Object> params) {
		params.put("uuid", MiscSettings.getMachineUUID());
	}

	public void addSignature(String serverId, String apiName, Map<String, Object> params) {
		addSignature(APIClient.ZumoDriveDesktop.getKey(), getAuthToken(), serverId, apiName,
				params);
	}

	/**
	 * Adds api_key, token (when there is one) and api_sig. The server id and the API name are not
	 * part of the signed text: the receiver only has the parameters.
	 */
	public void addSignature(String apiKey, String token, String serverId, String apiName,
			Map<String, Object> params) {
		params.remove(API_SIG);
		params.put("api_key", apiKey);
		if (StringUtils.isNotEmpty(token)) {
			params.put("token", token);
		}
		Map<String, List<String>> wire = new TreeMap<String, List<String>>();
		for (Map.Entry<String, Object> e : params.entrySet()) {
			Object value = e.getValue();
			if (value instanceof List) {
				List<String> values = new ArrayList<String>();
				for (Object v : (List<?>) value) {
					values.add(v.toString());
				}
				wire.put(e.getKey() + "[]", values);
			} else if (value != null) {
				wire.put(e.getKey(), Collections.singletonList(value.toString()));
			}
		}
		params.put(API_SIG, sign(APIClient.fromKey(apiKey), wire));
	}

	/**
	 * Checks the api_sig of a request (parameter names as sent) made by a client of this user.
	 * 
	 * @param excludedKeys
	 *            parameters left out of the signed text, may be null
	 */
	public boolean verifySignature(Map<String, String[]> params, Set<String> excludedKeys) {
		String[] sig = params.get(API_SIG);
		String[] key = params.get("api_key");
		APIClient client = key == null ? null : APIClient.fromKey(key[0]);
		if (sig == null || client == null) {
			return false;
		}
		Map<String, List<String>> wire = new TreeMap<String, List<String>>();
		for (Map.Entry<String, String[]> e : params.entrySet()) {
			if (excludedKeys != null && excludedKeys.contains(e.getKey())) {
				continue;
			}
			wire.put(e.getKey(), java.util.Arrays.asList(e.getValue()));
		}
		return sign(client, wire).equals(sig[0]);
	}

	private String sign(APIClient client, Map<String, List<String>> wire) {
		StringBuilder text = new StringBuilder();
		text.append(client == null ? "" : client.getSecret());
		text.append(getUserAuthTokenSecret());
		for (Map.Entry<String, List<String>> e : wire.entrySet()) {
			if (API_SIG.equals(e.getKey())) {
				continue;
			}
			text.append(e.getKey());
			for (String v : e.getValue()) {
				text.append(v);
			}
		}
		try {
			return DigestUtils.md5Hex(text.toString().getBytes("UTF-8"));
		} catch (java.io.UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	public String getAPIURL(String serverId, String apiName) {
		return getAPIURL(serverId, apiName, null);
	}

	public String getAPIURL(String serverId, String apiName, String host) {
		return getAPIURL(serverId, apiName, host, true);
	}

	/**
	 * A call for a peer's local server goes to its best connection (httpz when it has a TLS port);
	 * any other call goes to the given host, else the host the server settings name for the call,
	 * else the domain. TLS is used only when asked for and the account's quota allows it.
	 */
	public String getAPIURL(String serverId, String apiName, String host, boolean ssl) {
		// Debug mode never uses TLS (Quota.getUseSSL says so too); checked first so that no quota
		// is read from the database before it has started (debug sign-in runs that early).
		ssl = ssl && !AppSettings.isDebugMode() && Quota.getQuota().getUseSSL();
		if (serverId != null) {
			if (host != null) {
				return (ssl ? "httpz" : "http") + "://" + host + "/api/" + apiName;
			}
			ConnectionInfo ci = ServerSettings.getInstance().getLocalServerConnectionInfo(serverId);
			if (ci != null) {
				if (ssl && ci.getSSLPort() > 0) {
					return "httpz://" + ci.getHost() + ":" + ci.getSSLPort() + "/api/" + apiName;
				}
				return "http://" + ci.getHost() + ":" + ci.getPort() + "/api/" + apiName;
			}
		}
		if (host == null) {
			host = ServerSettings.getInstance().getHost(apiName);
		}
		return (ssl ? "https" : "http") + "://" + host + "/api/" + apiName;
	}
}
