/*
 * Drives CloudBackplaneClient through FakeChannel, a CloudBackplaneHttpChannel whose
 * performBackplaneRequest returns queued answers instead of going to the network. Each test queues
 * one answer per request its calls should make, in order, then reads the recorded requests to
 * check the action and the etags sent. A call that makes an extra request throws when the queue is
 * empty. An answer left unused shows a call served from cache, which the final queue check
 * catches.
 */
package com.oracle.determinations.web.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.configuration.DeploymentService;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.configuration.RuntimeConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.configuration.RuntimeDeployments;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The runtime's side of the hub link: the configuration the hub serialises is applied, and
 * authentication answers are cached until they expire.
 */
class CloudBackplaneClientTest
{
	/** Answers each request with the next queued (status, body) and records the requests. */
	static class FakeChannel extends CloudBackplaneHttpChannel
	{
		/**
		 * Each request is copied by reparsing its text, so changes the client later makes to the
		 * same object cannot alter what was recorded.
		 */
		final List<JSONObject> requests = new ArrayList<>();
		/**
		 * Each entry pairs an Integer status with a String body, and they are taken from the head
		 * in the order they were queued.
		 */
		final Deque<Object[]> answers = new ArrayDeque<>();

		FakeChannel()
		{
			// The URL is only handed to the superclass; requests that go through
			// performBackplaneRequest get the queued answers instead.
			super("http://127.0.0.1:1/opa-hub/runtime");
		}

		void answer(int status, String body)
		{
			answers.add(new Object[] { status, body });
		}

		@Override
		HttpResponse performBackplaneRequest(JSONObject request, int connectTimeoutMs, int readTimeoutMs)
		{
			requests.add(new JSONObject(request.toString()));
			// remove throws NoSuchElementException when the queue is empty, so an unexpected extra
			// request fails the test.
			final Object[] answer = answers.remove();

			return new HttpResponse()
			{
				public HttpMethod getRequestMethod()
				{
					return HttpMethod.POST;
				}

				public int getResponseCode()
				{
					return (Integer) answer[0];
				}

				public InputStream getInputStream()
				{
					// Returns a new stream over the queued body on each call, so the client may
					// open it more than once.
					return new ByteArrayInputStream(((String) answer[1]).getBytes(StandardCharsets.UTF_8));
				}

				public String getResponseMessage()
				{
					return null;
				}

				public String getHeader(String key)
				{
					return null;
				}

				public void close()
				{
				}
			};
		}
	}

	@Test
	void appliesTheConfigurationTheHubSends()
	{
		// The hub's answer has one section for each part of RuntimeConfiguration checked below:
		// properties, deployments, data services, ACS settings, the users' update time, the
		// antivirus location and the etags.
		JSONObject hubConfig = new JSONObject()
				.put("configprops", RuntimeConfigurationProperties.builder().setAttachmentMaxMBTotal(250).setSessionsDisabled(true).build().toJSONObject())
				.put("deployments", RuntimeDeployments.toJSONArray(List.of(RuntimeActiveDeployment.builder().setName("calc").setVersion(3)
						.setIdentifier("calc:3").setRuntimeVersion("12.2.19.436").setServices(EnumSet.of(DeploymentService.INTERVIEW))
						.setCollections(List.of()).build())))
				.put("dataservices", RuntimeDataServices.toJSONArray(List.of(RuntimeDataService.builder().setName("crm").setUrl("https://crm.example").build())))
				.put("acsconfig", RuntimeACSConfiguration.builder().setBillingId("b-1").build().toJSONObject())
				.put("users", new JSONObject().put("lastUpdated", 42L))
				.put("antivirus", new JSONObject().put("clamd_location", "av.example:3310"))
				.put("etags", new JSONObject().put("configprops", "e1").put("deployments", "e2"));

		FakeChannel channel = new FakeChannel();
		// Three answers for three calls: the full configuration, then only empty etags, then a 500
		// with no body.
		channel.answer(200, hubConfig.toString());
		channel.answer(200, "{\"etags\":{}}");
		channel.answer(500, "");
		CloudBackplaneClient client = new CloudBackplaneClient(channel);

		// With no current configuration the first request has the action config, and every field
		// is filled from the answer.
		RuntimeConfiguration config = client.requestUpdatedConfiguration(null, true, 1000, 1000);

		assertEquals("config", channel.requests.get(0).getString("action"));
		assertEquals(250, config.configurationProperties.getAttachmentMaxMBTotal());
		assertEquals(true, config.configurationProperties.isSessionsDisabled());
		assertEquals(3, config.deployments.getActivationForName("calc", null).getVersion());
		assertEquals("https://crm.example", config.dataservices.getByName("crm").getUrl());
		assertEquals("b-1", config.acsconfig.getBillingId());
		assertEquals(42L, config.lastUpdatedUsers);
		// The scanner is enabled because the antivirus section names a clamd location.
		assertTrue(config.virusScanner.isEnabled());
		assertEquals("e1", config.etags.get("configprops"));

		// nothing changed: the hub answers with empty etags and the same configuration stays
		assertSame(config, client.requestUpdatedConfiguration(config, false, 1000, 1000));
		// The second request sends back the etags from the first answer, for example e2 for
		// deployments, so the hub can say nothing has changed.
		assertEquals("e2", channel.requests.get(1).getJSONObject("etags").getString("deployments"));

		// a failed request keeps the existing configuration
		assertSame(config, client.requestUpdatedConfiguration(config, false, 1000, 1000));
	}

	@Test
	void authenticationAnswersAreCachedUntilTheyExpire()
	{
		FakeChannel channel = new FakeChannel();
		// Sixty seconds ahead, so alice's answer is still valid for the rest of the test.
		long later = System.currentTimeMillis() + 60_000;
		// Four answers for the four calls expected to reach the channel: alice allowed, a 401, bob
		// already expired, and a 403.
		channel.answer(200, "{\"id\":\"alice\",\"allow\":true,\"expires\":" + later + "}");
		channel.answer(401, "");
		channel.answer(200, "{\"id\":\"bob\",\"expires\":" + (System.currentTimeMillis() - 1) + "}");
		channel.answer(403, "");
		CloudBackplaneClient client = new CloudBackplaneClient(channel);

		AuthenticationResult first = client.authenticateCookie("c1", "calc:3", DeploymentService.INTERVIEW);
		// The second identical cookie call is answered from the cache, so only one request has
		// been sent at this point.
		AuthenticationResult cached = client.authenticateCookie("c1", "calc:3", DeploymentService.INTERVIEW);
		assertEquals(AuthenticationStatus.OK, first.getStatus());
		assertEquals("alice", cached.getAuthenticatedIdentity());
		assertEquals(1, channel.requests.size());
		assertEquals("cookieAuth", channel.requests.get(0).getString("action"));

		// the same cookie for another deployment is checked again
		AuthenticationResult other = client.authenticateCookie("c1", "other:1", DeploymentService.INTERVIEW);
		// The other deployment uses the queued 401, which becomes status EXPIRED with no identity.
		assertEquals(AuthenticationStatus.EXPIRED, other.getStatus());
		assertNull(other.getAuthenticatedIdentity());

		// an answer that has already expired is asked for again
		assertEquals("bob", client.authenticateBearerToken("t", null, DeploymentService.ASSESS_SERVICES).getAuthenticatedIdentity());
		assertEquals(AuthenticationStatus.FORBIDDEN, client.authenticateBearerToken("t", null, DeploymentService.ASSESS_SERVICES).getStatus());
		// Four requests and an empty queue confirm that only the repeated c1 call was answered
		// from the cache.
		assertEquals(4, channel.requests.size());
		assertFalse(channel.answers.iterator().hasNext());
	}
}
