/*
 * Forwards an incoming interview request back to the same server path with __embed=proxy, using
 * one static HttpClient that keeps no cookies, and relays the answer to the caller. proxyRequest
 * copies the query, headers and buffered body onto a GET or POST, and can turn the JSON body's
 * interview-session value into a JSESSIONID cookie. It then copies the status, content type, CORS
 * headers and body back. Failures are logged and reported as 502 Bad Gateway while the response is
 * still uncommitted.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.util.WebUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CookielessProxy {

	private final static Logger log = LogManager.getLogger(CookielessProxy.class);

	private static SSLContext proxySSLContext = null;
	/**
	 * Built once in the static block and shared by every proxied call. Both builds disable cookie
	 * management, so no cookie from one forwarded response is sent on a later call.
	 */
	private static HttpClient httpclient = null;

	static {
		boolean trustAllCertificates = false;
		// Either system property equal to "true" picks the first builder below; an unset property
		// counts as "false".
		trustAllCertificates = (("true").equals(System.getProperty("cookieless.proxy.trust.all.ssl", "false"))
				|| ("true").equals(System.getProperty("weblogic.security.SSL.ignoreHostnameVerification", "false")));
		if (trustAllCertificates) {
			try {
				TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {

					public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
					}

					public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} };

				proxySSLContext = SSLContext.getInstance("SSL");
				proxySSLContext.init(null, trustAll, new java.security.SecureRandom());
				log.warn("proxy SSL context constructed");
			} catch (Exception ex) {
				proxySSLContext = null;
				log.error("Unable to construct proxy SSL context", ex);
			}
			httpclient = HttpClients.custom()
					.setSSLContext(proxySSLContext)
					.setSSLHostnameVerifier(new HostnameVerifier() {
						public boolean verify(String hostname, SSLSession session) {
							return true;
						}

					})
					.disableCookieManagement()
					.build();
		} else {
			log.warn("standard cookieless proxy contructed");
			httpclient = HttpClients.custom()
					.disableCookieManagement()
					.build();
		}
	}

	/**
	 * With grabSession the body must be a JSON object. With proxyAsGet a GET is sent without the
	 * body; otherwise a POST carries it.
	 */
	static final void proxyRequest(WebDeterminationsServletContext context, HttpServletRequest request,
			HttpServletResponse response, boolean grabSession, boolean proxyAsGet) throws IOException {
		// Existing __embed parameters are dropped so the target sees only __embed=proxy. For
		// example, a query "__embed=x&a=1" on /app/interview gives <server
		// path>/app/interview?__embed=proxy&a=1, with the other pairs kept verbatim.
		String proxyAddress = WebUtil.getServerPath(request) + request.getRequestURI() + "?__embed=proxy";
		String requestParams = request.getQueryString();
		if (requestParams != null && requestParams.length() > 0) {
			String[] params = requestParams.split("&");
			for (String p : params) {
				if (!p.startsWith("__embed=")) {
					proxyAddress += "&" + p;
				}
			}
		}
		try {
			log.debug("Proxying to " + proxyAddress);
			HttpUriRequest proxyMethod;
			if (proxyAsGet) {
				proxyMethod = new HttpGet(proxyAddress);
			} else {
				proxyMethod = new HttpPost(proxyAddress);
			}
			Enumeration<String> headers = request.getHeaderNames();
			while (headers.hasMoreElements()) {
				String name = headers.nextElement();
				Enumeration<String> values = request.getHeaders(name);
				if ("cookie".equalsIgnoreCase(name) || "content-length".equalsIgnoreCase(name)) {
					// the incoming cookie is not forwarded (the proxy is cookieless), and
					// the content length is set by the client for the forwarded body
					continue;
				}
				while (values.hasMoreElements()) {
					String value = values.nextElement();
					proxyMethod.addHeader(name, value);
				}
			}
			// Lets the target see the caller's address, since the forwarded request itself is made
			// by this server.
			proxyMethod.addHeader("X-OWD-Proxy-Remote-Address", request.getRemoteAddr());

			// The body is buffered in full because it may be parsed as JSON and then still sent as
			// the POST entity. With proxyAsGet it is read but not forwarded.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (InputStream requestInput = request.getInputStream()) {
				byte buffer[] = new byte[1024];
				int len;
				while ((len = requestInput.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
				}
			}

			byte requestData[] = baos.toByteArray();
			if (grabSession) {
				// A body that is not a JSON object throws here, which the outer catch turns into a
				// 502. Because the incoming Cookie header was skipped, this is the only session
				// cookie forwarded.
				JSONObject requestObject = new JSONObject(new ByteArrayInputStream(requestData));
				if (requestObject.has("interview-session")) {
					proxyMethod.addHeader("cookie", "JSESSIONID=" + requestObject.getString("interview-session"));
				}
			}

			// a POST forwards the full request body
			if ((proxyMethod instanceof HttpPost)) {
				((HttpPost) proxyMethod).setEntity(new ByteArrayEntity(requestData));
			}

			HttpResponse proxyResponse = httpclient.execute(proxyMethod);
			int responseCode = proxyResponse.getStatusLine().getStatusCode();
			log.debug("Response Code" + responseCode + " from proxy");
			// The target's status is passed through unchanged, including error codes, and its body
			// is still copied below.
			response.setStatus(responseCode);
			HttpEntity proxyEntity = proxyResponse.getEntity();

			Header proxyContentType = proxyEntity.getContentType();
			if (proxyContentType != null) {
				response.setContentType(proxyContentType.getValue());
			} else {
				response.setContentType("text/plain");
			}

			// make sure to set up the CORS headers
			WebDeterminationsServlet.setCorsHeaders(context, request, response);

			// Copies the target's body in 8 KB chunks; closing the output stream at the end
			// commits the response.
			try (InputStream proxyInput = proxyEntity.getContent(); OutputStream outputStream = response.getOutputStream()) {
				byte buffer[] = new byte[8192];
				int len;
				while ((len = proxyInput.read(buffer)) > 0) {
					outputStream.write(buffer, 0, len);
				}
			}
		} catch (Exception ex) {
			log.error(ex);
			// Once body copying has begun the response may be committed, and then the error is
			// only logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_BAD_GATEWAY);
			}
		}
	}

}
