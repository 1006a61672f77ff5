package com.oracle.determinations.hub.restclient.service;

import com.oracle.determinations.util.Version;
import com.oracle.determinations.web.restclient.HttpRESTClient;
import com.oracle.determinations.web.restclient.RESTClientException;
import com.oracle.determinations.web.restclient.data.RESTClientOAuth;

import java.io.IOException;
import java.util.Objects;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class RESTLoginUtil {

	/**
	 * The user agent used in HTTP requests.
	 */
	public static final String USER_AGENT = "OPARESTClient/" + Version.VERSION_ID;

	private RESTLoginUtil() {}

	/**
	 * Creates a new REST client connection to the given Oracle Policy Hub instance.
	 * 
	 * @param hubUrl	The URL to the oauth2 authorization endpoint. For example:
	 * 					<nl><li><code><em>context-root</em>/service/oauth2/</code></li></nl>
	 * 					Must not be {@code null}.
	 * @param username	Username to login. Must not be {@code null}.
	 * @param password	Password to login the user. May be {@code null}.
	 * 
	 * @return			The logged in client. Never {@code null}.
	 * 
	 * @throws RESTClientLoginException	Occurs when the login is rejected. See the given exception
	 * 									for more details.
	 */
	public static HttpRESTClient login(String hubUrl, String username, String password) {
		HttpRESTClient client = new HttpRESTClient();

		RESTClientOAuth oAuth = new RESTClientOAuth();
		client.setUserAgent(USER_AGENT);

		oAuth.setLocation(hubUrl);
		// The username is required in this overload. The proxy overload passes it through even
		// when null.
		oAuth.setClientId(Objects.requireNonNull(username, "username is required"));
		oAuth.setPassword(password);
		// The returned client is the authorization sink, so the login result is recorded on the
		// same object callers receive.
		oAuth.setAuthorizationSink(client);

		try {
			// The OAuth object is both the request and the response data.
			client.send(oAuth, oAuth);
			if (oAuth.isError()) {
				// Only IOException is caught, so this login exception propagates unwrapped. Since
				// login declares no throws, RESTClientException and this subclass must be
				// unchecked.
				throw new RESTClientLoginException(oAuth.getErrorData());
			}
		} catch(IOException ex) {
			throw new RESTClientException(ex);
		}
		return client;
	}

	/**
	 * Creates a new REST client connection to the given Oracle Policy Hub instance with an optional proxy.
	 * 
	 * @param hubUrl	The URL to the oauth2 authorization endpoint. For example:
	 * 					<nl><li><code><em>context-root</em>/service/oauth2/</code></li></nl>
	 * 					Must not be {@code null}.
	 * @param username	Username to login. May be {@code null}.
	 * @param password	Password to login the user. May be {@code null}.
	 * @param proxy		Optional proxy server to use for all HTTP requests.
	 * 
	 * @return			The logged in client. Never {@code null}.
	 * 
	 * @throws RESTClientLoginException	Occurs when the login is rejected. See the given exception
	 * 									for more details.
	 */
	public static HttpRESTClient login(String hubUrl, String username, String password, String proxy) {
		HttpRESTClient client = new HttpRESTClient();

		RESTClientOAuth oAuth = new RESTClientOAuth();
		// The proxy is set before the first request, so the login itself also goes through it.
		client.setProxyServer(proxy);
		client.setUserAgent(USER_AGENT);

		oAuth.setLocation(hubUrl);
		oAuth.setClientId(username);
		oAuth.setPassword(password);
		oAuth.setAuthorizationSink(client);

		try {
			client.send(oAuth, oAuth);
			if (oAuth.isError()) {
				throw new RESTClientLoginException(oAuth.getErrorData());
			}
		} catch(IOException ex) {
			throw new RESTClientException(ex);
		}
		return client;
	}

}
