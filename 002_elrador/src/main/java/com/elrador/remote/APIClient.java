package com.elrador.remote;

/**
 * The client programs known to the cloud service. Each one signs its requests with its own key
 * (sent as api_key) and its own secret (never sent; it starts the signed text).
 */
public enum APIClient {
	ZumoDriveDesktop("zd-desktop-3f9a1c", "d7e2a94b0c51f6e8"),
	ZumoCastIPhone("zc-iphone-8b24e7", "5c0e9d13a7f24b68");

	private final String key;

	private final String secret;

	private APIClient(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	public String getKey() {
		return key;
	}

	public String getSecret() {
		return secret;
	}

	/**
	 * @return the client whose key this is, or null if none has it
	 */
	public static APIClient fromKey(String key) {
		for (APIClient client : values()) {
			if (client.key.equals(key)) {
				return client;
			}
		}
		return null;
	}
}
