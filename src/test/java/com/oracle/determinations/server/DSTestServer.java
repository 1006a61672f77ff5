package com.oracle.determinations.server;

import com.oracle.determinations.cloud.jetty.FileBoundRuntime;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Starts the web runtime launcher for the determinations server tests. The hub that would hand the
 * determinations server its configuration is not started: the runtime configuration comes from
 * the single-tenant file provider of util.configuration over a folder of policy model zips (each
 * test model under src/test/resources/server zipped on the fly), bound in place of the hub.
 */
final class DSTestServer {

	final Server server;
	final int port;
	final File modelDir;

	private DSTestServer(Server server, File modelDir) {
		this.server = server;
		this.port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		this.modelDir = modelDir;
	}

	/**
	 * Zips each named model folder of src/test/resources/server into a deployment and starts the
	 * launcher on a free port.
	 */
	static DSTestServer start(Map<String, Boolean> featureFlags, String... models) throws Exception {
		File dir = Files.createTempDirectory("ds-models").toFile();
		RuntimeConfigurationProperties props = RuntimeConfigurationProperties.builder()
				.setFeatureFlags(featureFlags == null ? Collections.<String, Boolean>emptyMap() : featureFlags)
				.build();
		return new DSTestServer(FileBoundRuntime.start(props, dir, "src/test/resources/server", models), dir);
	}

	void stop() throws Exception {
		FileBoundRuntime.stop(server);
	}

	/** An HTTP exchange: the status and the body (error body when the status is an error). */
	static final class Reply {
		final int status;
		final String body;
		final String contentType;
		final String setCookie;

		Reply(int status, String body, String contentType, String setCookie) {
			this.status = status;
			this.body = body;
			this.contentType = contentType;
			this.setCookie = setCookie;
		}
	}

	Reply call(String method, String path, String contentType, String body, String... headers) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/determinations-server" + path).openConnection();
		c.setRequestMethod(method);
		c.setInstanceFollowRedirects(false);
		for (int i = 0; i + 1 < headers.length; i += 2) {
			c.setRequestProperty(headers[i], headers[i + 1]);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		InputStream is = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (is != null) {
			try (InputStream in = is) {
				in.transferTo(bos);
			}
		}
		return new Reply(status, new String(bos.toByteArray(), StandardCharsets.UTF_8), c.getContentType(),
				c.getHeaderField("Set-Cookie"));
	}

	Reply get(String path, String... headers) throws Exception {
		return call("GET", path, null, null, headers);
	}

	/**
	 * Posts a SOAP 1.1 request with a WS-Security username token (the file provider accepts any
	 * user) and the given SOAP action.
	 */
	Reply soap(String path, String soapAction, String payload, String... headers) throws Exception {
		String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP-ENV:Header><wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>tester</wsse:Username><wsse:Password>secret</wsse:Password></wsse:UsernameToken>"
				+ "</wsse:Security></SOAP-ENV:Header>"
				+ "<SOAP-ENV:Body>" + payload + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		String[] all = new String[headers.length + 2];
		all[0] = "SOAPAction";
		all[1] = soapAction;
		System.arraycopy(headers, 0, all, 2, headers.length);
		return call("POST", path, "text/xml; charset=UTF-8", envelope, all);
	}
}
