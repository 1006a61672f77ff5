/*
 * Tests that each runtime configuration section survives the trip from object to JSON text and
 * back. The sections are properties, ACS configuration, deployments, data services and integration
 * configuration. Each test builds objects with builders, sends them through travel or through
 * JSONArray text, and compares the getters. The checks include the defaults of unset values and
 * lookups by name on the rebuilt collections.
 */
package com.oracle.determinations.util.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The hub serialises each configuration section and the runtime reads it back; what goes in must
 * come out (through JSON text, as it travels).
 */
class RuntimeConfigurationJSONTest
{
	/**
	 * Serialising to text and reparsing means a test can only see what survives as JSON text.
	 */
	private static JSONObject travel(JSONObject obj)
	{
		return new JSONObject(obj.toString());
	}

	@Test
	void configurationPropertiesRoundTrip()
	{
		RuntimeConfigurationProperties props = RuntimeConfigurationProperties.builder()
				.setAttachmentMaxMBSingle(20)
				.setInterviewCORSWhitelist("https://a.example;https://b.example")
				.setOSvCConnectAPIVersion("v1_4")
				.setOSvCAllowDuplicateEmails(true)
				.setAssessAPIEnabled(false)
				.setApiStatus(RuntimeConfigurationProperties.WEB_SERVICE_API_ANONYMOUS)
				.setConcurrentProcessingMax(3)
				.setClamdLocation("clamd.local:3310")
				.setDetServerDecisionNodeLimit(500)
				.setFeatureFlags(Map.of("metrics", true))
				.build();

		RuntimeConfigurationProperties back = RuntimeConfigurationProperties.fromJSONObject(travel(props.toJSONObject()));

		assertEquals(20, back.getAttachmentMaxMBSingle());
		// The total attachment limit was never set, so 100 is a default filled in on the way.
		assertEquals(100, back.getAttachmentMaxMBTotal());
		// The semicolon-separated whitelist comes back split into an array, and the unset server
		// whitelist comes back as an empty array rather than null.
		assertArrayEquals(new String[] { "https://a.example", "https://b.example" }, back.getInterviewCORSWhitelist());
		assertEquals(0, back.getDetSvrCORSWhitelist().length);
		assertEquals("v1_4", back.getOSvCConnectAPIVersion());
		assertTrue(back.getOSvCAllowDuplicateEmails());
		assertFalse(back.isAssessAPIEnabled());
		assertEquals(RuntimeConfigurationProperties.WEB_SERVICE_API_ANONYMOUS, back.getApiStatus());
		assertEquals(3, back.getConcurrentProcessingMax());
		assertEquals("clamd.local:3310", back.getClamdLocation());
		assertEquals(500, back.getDetServerDecisionNodeLimit());
		assertEquals(Boolean.TRUE, back.getFeatureFlags().get("metrics"));
		// The chat service was never set and comes back enabled.
		assertTrue(back.isChatServiceEnabled());
	}

	@Test
	void acsConfigurationRoundTripReachesTheUnderscoreSetters()
	{
		RuntimeACSConfiguration acs = RuntimeACSConfiguration.builder()
				.setProductFamily("OPA")
				.setOutputRecordsPerFile(50)
				.setIPForwarderPropertyFile("/etc/fwd.properties")
				.setIp_forwarder_property_key("client.ip")
				.setEngagementRequestSecure(true)
				.build();

		RuntimeACSConfiguration back = RuntimeACSConfiguration.fromJSONObject(travel(acs.toJSONObject()));

		assertEquals("OPA", back.getProductFamily());
		assertEquals(50, back.getOutputRecordsPerFile());
		assertEquals("/etc/fwd.properties", back.getIpForwarderPropertyFile());
		assertEquals("client.ip", back.getIpForwarderPropertyKey());
		assertTrue(back.isEngagementRequestSecure());
		// An unset tracking host stays null.
		assertNull(back.getTrackingHost());
	}

	@Test
	void deploymentsRoundTripAndLookupByName()
	{
		RuntimeActiveDeployment calc = RuntimeActiveDeployment.builder().setName("calc").setVersion(7).setIdentifier("calc:7")
				.setRuntimeVersion("12.2.19.436").setServices(Arrays.asList("interview", "assessServices"))
				.setCollections(Arrays.asList("Default Collection")).build();
		RuntimeActiveDeployment old = RuntimeActiveDeployment.builder().setName("old").setNamespace("dev").setVersion(2).setIdentifier("old:2")
				.setRuntimeVersion("12.2.16").setServices(EnumSet.of(DeploymentService.INTERVIEW)).setCollections(List.of())
				.setLiveProject(true).build();

		// Only the list goes through JSON text here.
		RuntimeDeployments back = RuntimeDeployments.fromJSONArray(new JSONArray(RuntimeDeployments.toJSONArray(List.of(calc, old)).toString()));

		RuntimeActiveDeployment c = back.getActivationForName("calc", null);
		assertEquals(7, c.getVersion());
		assertEquals("calc:7", c.getIdentifier());
		assertEquals("12.2.19.436", c.getRuntimeVersion());
		assertEquals(EnumSet.of(DeploymentService.INTERVIEW, DeploymentService.ASSESS_SERVICES), c.getServices());
		assertEquals(List.of("Default Collection"), c.getCollections());

		// the runtime version must match when one is asked for (compared part by part)
		assertSame(c, back.getActivationForName("calc", "12.2.19"));
		assertNull(back.getActivationForName("calc", "12.2.17"));
		assertNull(back.getActivationForName("missing", null));

		RuntimeActiveDeployment o = back.getActivationForName("old", "12.2.16");
		assertEquals("dev", o.getNamespace());
		assertTrue(o.isLiveProject());
		assertSame(o, back.getDeployment("old", "dev"));
		// Only "dev" appears, because calc was built without a namespace.
		assertEquals(java.util.Set.of("dev"), back.getNamespaces());
	}

	@Test
	void dataServicesRoundTrip()
	{
		RuntimeDataService ws = RuntimeDataService.builder().setName("crm").setUrl("https://crm.example/ws").setType("WebService")
				.setServiceUser("svc").setServicePassword("pw").setWssUseType(RuntimeDataService.WSS_USE_ALL).setUseWSSTimestamp(true)
				.setCookieParameterName("session").setSSLPrivateKeyName("client-key").setUseTrustStore(true).build();
		RuntimeDataService plain = RuntimeDataService.builder().setName("other").setUrl("https://other.example").setType("WebService")
				.setWssUseType(0).build();

		RuntimeDataServices back = RuntimeDataServices.fromJSONArray(
				new JSONArray(RuntimeDataServices.toJSONArray(List.of(ws, plain)).toString()));

		RuntimeDataService crm = back.getByName("crm");
		assertEquals("https://crm.example/ws", crm.getUrl());
		assertEquals("svc", crm.getServiceUser());
		// The password comes back unchanged through the JSON text.
		assertEquals("pw", crm.getServicePassword());
		assertEquals("session", crm.getCookieParameterName());
		assertEquals("client-key", crm.getSSLPrivateKeyName());
		assertTrue(crm.isUseTrustStore());
		assertTrue(crm.isUseWSSTimestamp());
		assertTrue(crm.isUseWSSecurity());
		assertFalse(back.getByName("other").isUseWSSecurity());
	}

	@Test
	void integrationConfigurationRoundTrip()
	{
		RuntimeIntegrationConfiguration config = new RuntimeIntegrationConfiguration("crm",
				List.of(new RuntimeIntegrationOperation("load", "LoadCase", "https://crm.example/load", new java.util.LinkedHashSet<>(List.of("caseId")), true)));

		RuntimeIntegrationConfiguration back = RuntimeIntegrationConfiguration.fromJSON(travel(config.toJSON()));
		assertEquals("crm", back.getDataServiceName());
		RuntimeIntegrationOperation op = back.getOperation("load");
		assertEquals("LoadCase", op.getName());
		assertEquals("https://crm.example/load", op.getInvokeUrl());
		assertEquals(java.util.Set.of("caseId"), op.getQueryParamNames());
		assertTrue(op.isRegistered());

		// a deployment without an integration service: no name, no operations
		RuntimeIntegrationConfiguration none = RuntimeIntegrationConfiguration.fromJSON(travel(new RuntimeIntegrationConfiguration(null, List.of()).toJSON()));
		assertNull(none.getDataServiceName());
		assertTrue(none.getOperations().isEmpty());
	}
}
