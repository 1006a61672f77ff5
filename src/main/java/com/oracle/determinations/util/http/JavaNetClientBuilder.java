/*
 * Sends a request described by an HttpClientRequestBuilder through java.net. buildRequest checks
 * the method against the body, appends the query parameters to the location and opens the
 * connection, either directly or through an HTTP proxy. It then applies the trust store, timeouts,
 * method and headers, and writes any body. buildResponse wraps the resulting connection in a
 * JavaNetHttpResponse, which later reads the status and body from that same connection.
 */
package com.oracle.determinations.util.http;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Build an instance of a java.net HTTP request client.
 */
public final class JavaNetClientBuilder {
	private static final Logger log = LogManager.getLogger(JavaNetClientBuilder.class);
	
	private JavaNetClientBuilder() {}

	private static Proxy makeProxy(String url) {
		if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
		String text = url;
		String scheme = null;
		final int schemeIdx = text.indexOf("://");
		if (schemeIdx > 0) {
			scheme = text.substring(0, schemeIdx);
			text = text.substring(schemeIdx + 3);
		}
		// With no scheme, or any scheme other than https, the default port is 80.
		int port = ("https".equals(scheme) ? 443 : 80);
		final int portIdx = text.lastIndexOf(":");
		if (portIdx > 0) {
			try {
				port = Integer.parseInt(text.substring(portIdx + 1));
			}
			catch (NumberFormatException ex) {
				throw new IllegalArgumentException("Invalid HTTP host: " + text);
			}
			text = text.substring(0, portIdx);
		}
		
		final SocketAddress addr = new InetSocketAddress(text, port);
		return new Proxy(Proxy.Type.HTTP, addr);
	}
	
	private static URL makeURLFromBuilder(HttpClientRequestBuilder b) throws IOException {
		final StringBuilder builder = new StringBuilder(b.location.toString());
		final Map<String,String> m = b.queryParams;
		if (!m.isEmpty()) {
			boolean first = (builder.indexOf("?") < 0);
			for (final Map.Entry<String, String> entry : m.entrySet()) {
				if (first) {
					builder.append("?");
					first = false;
				}
				else {
					builder.append("&");
				}
				builder.append(URLEncoder.encode(entry.getKey(),"UTF-8"))
					.append("=")
					.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
			}
		}
		final URL url = new URL(builder.toString());
		return url;
	}

	public static HttpURLConnection buildRequest(final HttpClientRequestBuilder b) throws IOException {
		if (b.location == null) {
			throw new IllegalStateException("No location specified");
		}
		if (b.method == null) {
			throw new IllegalStateException("No method specified");
		}
		// Only POST, PUT and PATCH may carry a body, and that body needs a content type set
		// through withContentType. Any other method given a body is rejected before a connection
		// is opened.
		if (b.method.allowsRequestBody()) {
			if (b.inputStream != null && b.requestContentType == null) {
				throw new IllegalStateException("Cannot write " + b.method + " data without content type");
			}
		}
		else if (b.inputStream != null) {
			throw new IllegalStateException("Cannot write data with " + b.method + " method");
		}
		final URL url = makeURLFromBuilder(b);
		HttpURLConnection connection;
		if (b.proxyUrl == null) {
			connection = (HttpURLConnection) url.openConnection();
		}
		else {
			final Proxy p = makeProxy(b.proxyUrl);
			connection = (HttpURLConnection) url.openConnection(p);
		}
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("JavaNetBuilder: Request ")
				.append(b.getLocation().toString())
				.append(", trust store is ")
				.append((b.trustStore != null))
				.append(", connection class is ")
				.append(connection.getClass().toString())
				.toString());
		}
		
		// The trust store replaces the default certificate checks only on HTTPS connections. No
		// key managers are passed, so no client certificate is presented on this path.
		if (b.trustStore != null && connection instanceof HttpsURLConnection) {
			try {
				final HttpsURLConnection httpsConn = (HttpsURLConnection) connection;
				final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(b.trustStore);
				final SSLContext sslCtx = SSLContext.getInstance("TLS");
				sslCtx.init(null, tmf.getTrustManagers(), null);
				SSLSocketFactory sslSF = sslCtx.getSocketFactory();
				httpsConn.setSSLSocketFactory(sslSF);
		    }
			catch (NoSuchAlgorithmException|KeyStoreException|KeyManagementException ex) {
		    	throw new IOException(ex.getClass().toString() + ": " + ex.getMessage(),ex);
		    }
		}

		// A negative timeout leaves the connection's own default in place.
		if (b.connectTimeout >= 0) {
			connection.setConnectTimeout(b.connectTimeout);
		}
		if (b.readTimeout >= 0) {
			connection.setReadTimeout(b.readTimeout);
		}
		connection.setDoInput(true);
		// setDoOutput has to be set before getOutputStream is called below, or HttpURLConnection
		// refuses to give an output stream.
		if (b.inputStream != null) {
			connection.setDoOutput(true);
		}
		connection.setUseCaches(false);

		switch (b.method) {
		case GET:
		case POST:
		case PUT:
		case DELETE:
		case OPTIONS:
		case HEAD:
			connection.setRequestMethod(b.method.toString());
			break;
		// PATCH is sent as POST, with the real method carried in an override header, so the server
		// has to honour that header.
		case PATCH:
			connection.setRequestMethod("POST");
			connection.setRequestProperty("X-HTTP-Method-Override", b.method.toString());
			break;
		default:
			throw new UnsupportedOperationException("Unknown request type: " + b.method);
		}
		
		if (b.userAgent != null) {
			connection.setRequestProperty("User-Agent", b.userAgent);
		}
		// Headers are set in the order they were added, and setRequestProperty replaces an earlier
		// value of the same name, so the last duplicate wins. Content-Type is skipped for methods
		// that carry no body.
		for (int i = 0, max = b.requestParams.size(); i < max; ++i) {
			HttpClientRequestBuilder.HttpHeader httpHeader = b.requestParams.get(i);
			// b.method cannot be null here, it was tested above
			if (!"Content-Type".equals(httpHeader.name) || b.method.allowsRequestBody()) {
				connection.setRequestProperty(httpHeader.name, httpHeader.value);
			}
		}
		
		// Writing the body sends the request; the status is read later, through
		// JavaNetHttpResponse.
		if (b.inputStream != null) {
			final OutputStream outStream = connection.getOutputStream();
			StreamUtils.copyStream(b.inputStream, outStream);
		}
		return connection;
	}
	
	/**
	 * The returned response holds the connection, and closing it disconnects.
	 */
	public static HttpResponse buildResponse(final HttpClientRequestBuilder b) throws IOException {
		final JavaNetHttpResponse response = new JavaNetHttpResponse(buildRequest(b),b.method);
		return response;
	}
}
