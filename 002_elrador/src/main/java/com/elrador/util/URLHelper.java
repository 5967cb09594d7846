package com.elrador.util;

import com.elrador.configuration.AppSettings;
import com.elrador.file.RemoteFile;
import com.elrador.remote.Authentication;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.program.Program;

/**
 * Builds the addresses of the service's web pages, signed in when asked (token, api_key and
 * api_sig in the query), and opens them in the user's browser.
 */
public class URLHelper {

	private static Log log = LogFactory.getLog(URLHelper.class);

	private static final String BASE62 =
			"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	public static String getPageWithLogin(String path) {
		return constructURL(path, true);
	}

	public static void launchPageWithLogin(String path) {
		launch(getPageWithLogin(path));
	}

	/**
	 * @param path
	 *            the page's path from the domain's root, may carry a query
	 * @param withLogin
	 *            sign the user in on that page (only when the client is signed in)
	 */
	public static String constructURL(String path, boolean withLogin) {
		Authentication auth = Authentication.getInstance();
		String url = auth.getSigninProtocol() + "://" + AppSettings.getCurrentDomain() + path;
		if (withLogin && auth.isAuthenticated()) {
			Map<String, Object> params = new HashMap<String, Object>();
			auth.addSignature(null, "login", params);
			url += (path.indexOf('?') < 0 ? "?" : "&") + APIHelper.formatParams(params);
		}
		return url;
	}

	public static void viewFile(RemoteFile file) {
		viewFile(file, null);
	}

	/**
	 * Opens the file's page on the web site, with extra query values (e.g. history=true).
	 */
	public static void viewFile(RemoteFile file, Map<String, String> extra) {
		Map<String, Object> params = fileParams(file);
		if (extra != null) {
			params.putAll(extra);
		}
		launchPageWithLogin("/files/view?" + APIHelper.formatParams(params));
	}

	public static void streamVideo(RemoteFile file) {
		launchPageWithLogin("/files/stream?" + APIHelper.formatParams(fileParams(file)));
	}

	private static Map<String, Object> fileParams(RemoteFile file) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("path", file.getRemotePath(true));
		if (file.hasRemoteId()) {
			params.put("remote_id", file.getRemoteId());
		}
		if (file.hasServerId()) {
			params.put("server_id", file.getServerId());
		}
		return params;
	}

	private static void launch(String url) {
		if (!Program.launch(url)) {
			log.warn("No program could open the page");
		}
	}

	/**
	 * Base-62 digits (0-9, a-z, A-Z) of a non-negative number, most significant first.
	 */
	public static String encode62(long value) {
		if (value == 0) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		while (value > 0) {
			sb.append(BASE62.charAt((int) (value % 62)));
			value /= 62;
		}
		return sb.reverse().toString();
	}
}
