package io.wellanor.wellanorSdk;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/** Provides base information for using WellaNor client. */
public class WellaNorConfiguration {
	/** Current URL of the API server. */
	static String PRODUCTION_SERVER = "https://apiv3.wellanor.io:443/v1/";

	/** Application secret. */
	public String appSecret;

	/** Application identifier. */
	public String appId;

	/** Key of the application. */
	public String appKey;

	/** Application subdomain. */
	public String subdomain;

	/** Whether the session should not be persisted. */
	public boolean noPersistentSession;

	/** Whether sending of audio parts may begin before the recording has finished. */
	public boolean isAudioPreStreamEnabled;

	/** URL of the server location. */
	private String serverUrl;

	/** Optional QUIC server URL. */
	private String quicServerUrl;

	/**
	 * Creates the configuration for the WellaNor client.
	 *
	 * @param appId Application identifier.
	 * @param appKey Application key.
	 * @param appSecret Application secret.
	 */
	public WellaNorConfiguration(String appId, String appKey, String appSecret) {
		// Uses the production URL. It carries an explicit :443, so it is kept as https after
		// normalization.
		this(PRODUCTION_SERVER, appId, appKey, appSecret);

	}

	/**
	 * Creates the configuration for the WellaNor client.
	 *
	 * @param serverUrl URL of the server.
	 * @param appId Application identifier.
	 * @param appKey Application Key.
	 * @param appSecret Application secret.
	 */
	public WellaNorConfiguration(String serverUrl, String appId, String appKey, String appSecret) {
		this.serverUrl = prepareServerUrl(serverUrl);
		this.subdomain = null;
		this.appId = appId;
		this.appKey = appKey;
		this.appSecret = appSecret;
		this.isAudioPreStreamEnabled = false;
		this.quicServerUrl = null;
	}

	/**
	 * Creates the configuration for the WellaNor client.
	 *
	 * @param serverUrl String that represents the server URL.
	 * @param subdomain Application subdomain.
	 * @param appId Application identifier.
	 * @param appKey Application key.
	 * @param appSecret Application secret.
	 */
	public WellaNorConfiguration(String serverUrl, String subdomain, String appId, String appKey, String appSecret) {
		// Subdomain is assigned after delegating because the four-argument constructor resets it
		// to null.
		this(serverUrl, appId, appKey, appSecret);
		this.subdomain = subdomain;
	}

	/**
	 * Normalizes the input server URL.
	 * @param serverUrl URL supplied by client.
	 * @return URL suitable for the SDK.
	 */
	private static String prepareServerUrl(String serverUrl) {
		String result = serverUrl;
		if (!result.startsWith("http://") && !result.startsWith("https://")) {
			if (result.contains(":443")) {
				result = "https://" + result;
			} else {
				result = "http://" + result;
			}
		}
		// The result always ends with a slash, so "host/v1" and "host/v1/" normalize to the same
		// value.
		if (!result.endsWith("/")) {
			result = result + "/";
		}
		return result;
	}

	/**
	 * Extracts HOST part from the server URL.
	 *
	 * @return Hostname of the remote WellaNor server.
	 * @throws MalformedURLException If server URL is malformed.
	 */
	String getHost() throws MalformedURLException {
		URL url = new URL(this.getServerUrl());
		return url.getHost();
	}

	/**
	 * Extracts PORT part from the server URL.
	 *
	 * @return Port of the remote WellaNor server.
	 * @throws MalformedURLException If server URL is malformed.
	 */
	int getPort() throws MalformedURLException {
		URL url = new URL(this.getServerUrl());
		// java.net.URL returns -1 when the URL has no explicit port.
		return url.getPort();
	}

	/**
	 * @return Optional QUIC server URL.
	 */
	String getQuicServerUrl() {
		return quicServerUrl;
	}

	/**
	 * Sets the QUIC server URL. A value of the form ":port" reuses the host and path of the server URL.
	 * @param quicServerUrl New QUIC server URL or port.
	 * @throws MalformedURLException If a URL is malformed.
	 */
	void setQuicServerUrl(String quicServerUrl) throws MalformedURLException {
		String normalizedURL = quicServerUrl;
		// The server URL is parsed first, so a malformed server URL throws even when a full QUIC
		// URL is given.
		ParsedServerUrl parsedServerUrl = new ParsedServerUrl(serverUrl);
		if (Pattern.compile("^:\\d{2,4}$").matcher(quicServerUrl).matches()) {
			int port = Integer.parseInt(quicServerUrl.replace(":", ""));
			normalizedURL = new URL("https", parsedServerUrl.url.getHost(), port, parsedServerUrl.url.getPath()).toString();
		} else {
			// A scheme is added only when missing. The result is always rebuilt as https from
			// host, port and path, so any query is dropped.
			if (!quicServerUrl.startsWith("http") && !quicServerUrl.startsWith("https")) {
				normalizedURL = "https://" + quicServerUrl;
			}
			URL url = new URL(normalizedURL);
			// A port of -1 (none given) leaves the port out of the rebuilt string.
			normalizedURL = new URL("https", url.getHost(), url.getPort(), url.getPath()).toString();
		}
		this.quicServerUrl = normalizedURL;
	}

	/**
	 * @return Current set of URL of the api server.
	 */
	String getServerUrl() {
		return this.serverUrl;
	}

	/** @param newUrl New URL of the api server. */
	void setServerUrl(String newUrl) {
		this.serverUrl = prepareServerUrl(newUrl);
	}

	/**
	 * Tells whether remote server is running on secure scheme (https).
	 *
	 * @return True if remote WellaNor server URL points to https.
	 * @throws MalformedURLException If server URL is malformed.
	 */
	boolean isSecure() throws MalformedURLException {
		URL url = new URL(this.getServerUrl());
		// Relies on prepareServerUrl having added a scheme. The comparison ignores case.
		return url.getProtocol().equalsIgnoreCase("https");
	}

	/** Class used internally for holding the parsed version of server URL. */
	private static final class ParsedServerUrl {
		/** Parsed URL from server string. */
		URL url;

		/**
		 * Creates parsed URL container.
		 * @param serverUrl Server URL for parsing.
		 * @throws MalformedURLException If server URL is malformed.
		 */
		ParsedServerUrl(String serverUrl) throws MalformedURLException {
			url = new URL(serverUrl);
		}
	}
}
