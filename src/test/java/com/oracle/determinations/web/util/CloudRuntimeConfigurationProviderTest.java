/*
 * Runs the runtime configuration provider against a fake hub served by the JDK HTTP server on a
 * free loopback port. On its runtime path the hub decrypts each direct-key JWE request, records it
 * by action and answers config, rulebase and dsbasic. The test thread binds the provider, then
 * checks the configuration, the policy model stream and two basic logins. It reads the recorded
 * requests to see what the provider sent. That map of requests is shared between the server's
 * handler thread and the test thread.
 */
package com.oracle.determinations.web.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.DirectDecrypter;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A runtime binds to a hub on this machine: it pings the hub, then asks for its configuration over
 * the encrypted backplane channel, loads policy models and checks logins through it.
 */
class CloudRuntimeConfigurationProviderTest
{
	private static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException
	{
		// A length of -1 tells the JDK server that no body follows, while 0 would mean a chunked
		// body, so empty replies such as the 401 and 500 ones use -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	@Test
	void bindsToTheHubAndUsesItsConfiguration(@TempDir Path dir) throws Exception
	{
		System.setProperty(EncoderFactory.KEY_FILE_PROPERTY, dir.resolve("hub.key").toString());
		// Each action keeps only its latest request, so the dsbasic entry must be read at the
		// good-login check, before the failed login replaces it.
		Map<String, JSONObject> received = new ConcurrentHashMap<>();
		byte[] model = { 'P', 'K', 3, 4 };

		// Port 0 lets the system pick a free port, which is read back through getAddress when
		// binding; backlog 0 takes the system default.
		HttpServer hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hub.createContext("/opa-hub/api/12.2.17/about", exchange -> reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8)));
		hub.createContext("/opa-hub/runtime", exchange -> {
			try (InputStream in = exchange.getRequestBody())
			{
				// A failure to parse or decrypt, or a request with no action, falls to the catch
				// below and is answered with 500.
				JWEObject jwe = JWEObject.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				jwe.decrypt(new DirectDecrypter(EncoderFactory.getJWESecretKey()));
				JSONObject request = new JSONObject(jwe.getPayload().toString());
				String action = request.getString("action");
				received.put(action, request);

				switch (action)
				{
					case "config":
						// The config reply is plain JSON rather than a JWE; batch size 42 and the
						// deployment calc with identifier calc:1 are what the assertions below
						// expect back.
						JSONObject config = new JSONObject()
								.put("configprops", RuntimeConfigurationProperties.builder().setBatchRequestMaxMB(42).build().toJSONObject())
								.put("deployments", RuntimeDeployments.toJSONArray(List.of(RuntimeActiveDeployment.builder().setName("calc")
										.setVersion(1).setIdentifier("calc:1").setRuntimeVersion("12.2.19.436")
										.setServices(EnumSet.allOf(DeploymentService.class)).setCollections(List.of()).build())))
								.put("etags", new JSONObject().put("configprops", "a").put("deployments", "b"));
						reply(exchange, 200, config.toString().getBytes(StandardCharsets.UTF_8));
						break;
					case "rulebase":
						reply(exchange, 200, model);
						break;
					case "dsbasic":
						// Only the password secret succeeds, giving the user name as id and an
						// expiry 300000 ms (five minutes) from now; anything else gets a 401 with
						// no body.
						boolean ok = "secret".equals(request.getString("password"));
						reply(exchange, ok ? 200 : 401, ok ? new JSONObject().put("id", request.getString("user"))
								.put("expires", System.currentTimeMillis() + 300_000).toString().getBytes(StandardCharsets.UTF_8) : new byte[0]);
						break;
					default:
						reply(exchange, 400, new byte[0]);
				}
			}
			catch (Exception ex)
			{
				reply(exchange, 500, new byte[0]);
			}
		});
		hub.start();

		try
		{
			CloudRuntimeConfigurationProvider provider = new CloudRuntimeConfigurationProvider();
			provider.bindToHub("127.0.0.1:" + hub.getAddress().getPort() + "/opa-hub");

			assertTrue(provider.isBound());
			assertEquals(42, provider.getRuntimeConfiguration().getBatchRequestMaxMB());
			// The deployment above carries the same runtime version string that the provider must
			// send as version in its config request.
			assertEquals("12.2.19.436", received.get("config").getString("version"));

			RuntimeActiveDeployment calc = provider.getDeployments().getActivationForName("calc", null);
			try (InputStream in = provider.loadPolicyModel(calc.getIdentifier()))
			{
				assertArrayEquals(model, in.readAllBytes());
			}
			assertEquals("calc:1", received.get("rulebase").getString("identifier"));

			AuthenticationResult good = provider.getSecurityProvider().authenticateBasic("alice", "secret", "calc:1", DeploymentService.ASSESS_SERVICES);
			assertEquals(AuthenticationStatus.OK, good.getStatus());
			assertEquals("alice", good.getAuthenticatedIdentity());
			assertEquals("assessServices", received.get("dsbasic").getString("deploymentService"));

			AuthenticationResult bad = provider.getSecurityProvider().authenticateBasic("alice", "wrong", "calc:1", DeploymentService.ASSESS_SERVICES);
			// The hub's 401 comes back as the status EXPIRED rather than as a thrown exception.
			assertEquals(AuthenticationStatus.EXPIRED, bad.getStatus());
		}
		finally
		{
			// Stopped in finally with no grace period, so a failed assertion still frees the port.
			hub.stop(0);
		}
	}
}
