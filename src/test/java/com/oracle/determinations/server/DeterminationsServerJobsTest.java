package com.oracle.determinations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The determinations server jobs, each from HTTP requests to the running launcher, on the test
 * policy model src/test/resources/server/benefits, deployed as "benefits": a person is eligible when
 * the income is below 1000, and the benefit is 100 per child when eligible.
 */
class DeterminationsServerJobsTest {

	static final String ASSESS = "/assess/soap/generic/12.2.1/benefits";
	static final String ASSESS_NS = "http://oracle.com/determinations/server/12.2.1/rulebase/assess/types";

	static DSTestServer ds;

	@BeforeAll
	static void start() throws Exception {
		ds = DSTestServer.start(Collections.singletonMap("metrics", Boolean.TRUE), "benefits");
	}

	@AfterAll
	static void stop() throws Exception {
		if (ds != null)
			ds.stop();
	}

	/**
	 * An OAuth client-credentials token from the batch API's token endpoint, sent as a bearer
	 * token on the GET and JSON calls.
	 */
	static String bearer() throws Exception {
		DSTestServer.Reply token = ds.call("POST", "/batch/12.2.17/auth", "application/x-www-form-urlencoded",
				"grant_type=client_credentials&client_id=batch&client_secret=secret", "Accept", "application/json");
		assertEquals(200, token.status, token.body);
		Matcher m = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"").matcher(token.body);
		assertTrue(m.find(), token.body);
		return "Bearer " + m.group(1);
	}

	/** A GET as a browser logged in to the hub makes it, with the hub's login cookie. */
	static DSTestServer.Reply getLoggedIn(String path) throws Exception {
		return ds.get(path, "Cookie", "opa.hub.auth=session");
	}

	/** The SOAP action the service's WSDL gives for an operation. */
	static String soapAction(String wsdl, String operation) {
		Matcher m = Pattern.compile("soapAction=\"([^\"]*/" + operation + ")\"").matcher(wsdl);
		assertTrue(m.find(), "no soapAction for " + operation + " in " + wsdl);
		return m.group(1);
	}

	static String value(String xml, String element) {
		Matcher m = Pattern.compile("<(\\w+:)?" + element + "[^>]*>([^<]*)<").matcher(xml);
		return m.find() ? m.group(2) : null;
	}

	@Test
	void serverServiceWsdlInfoAndRulebases() throws Exception {
		DSTestServer.Reply wsdl = getLoggedIn("/server/soap/12.2?wsdl");
		assertEquals(200, wsdl.status, wsdl.body);
		assertTrue(wsdl.body.contains("<operation name=\"GetServerInfo\">"), wsdl.body);
		assertTrue(wsdl.body.contains("list-rulebases-response"), wsdl.body);

		DSTestServer.Reply info = ds.soap("/server/soap/12.2", soapAction(wsdl.body, "GetServerInfo"),
				"<typ:get-server-info-request xmlns:typ=\"http://oracle.com/determinations/server/12.2/server/types\"/>");
		assertEquals(200, info.status, info.body);
		assertNotNull(value(info.body, "determinations-engine-version"), info.body);

		DSTestServer.Reply list = ds.soap("/server/soap/12.2", soapAction(wsdl.body, "ListRulebases"),
				"<typ:list-rulebases-request xmlns:typ=\"http://oracle.com/determinations/server/12.2/server/types\"/>");
		assertEquals(200, list.status, list.body);
		assertTrue(list.body.contains("name=\"benefits\""), list.body);
		assertTrue(list.body.contains(ASSESS + "?wsdl"), list.body);
	}

	static String assessRequest(String income, int children) {
		StringBuilder sb = new StringBuilder("<typ:assess-request xmlns:typ=\"" + ASSESS_NS + "\">")
				.append("<typ:global-instance>")
				.append("<typ:attribute id=\"b_eligible\" outcome-style=\"value-only\"/>")
				.append("<typ:attribute id=\"a_benefit\" outcome-style=\"value-only\"/>")
				.append("<typ:attribute id=\"a_income\"><typ:number-val>").append(income).append("</typ:number-val></typ:attribute>")
				.append("<typ:entity id=\"child\">");
		for (int i = 1; i <= children; i++) {
			sb.append("<typ:instance id=\"c").append(i).append("\">")
			  .append("<typ:attribute id=\"c_age\"><typ:number-val>").append(i * 5).append("</typ:number-val></typ:attribute>")
			  .append("</typ:instance>");
		}
		return sb.append("</typ:entity></typ:global-instance></typ:assess-request>").toString();
	}

	/** The value element written for an attribute of the response. */
	static String attributeValue(String xml, String attrId) {
		Matcher m = Pattern.compile("<(\\w+:)?attribute id=\"" + attrId + "\"[^>]*>\\s*<(\\w+:)?([a-z-]+)>([^<]*)<").matcher(xml);
		assertTrue(m.find(), "no value for " + attrId + " in " + xml);
		return m.group(3) + "=" + m.group(4);
	}

	@Test
	void assessAndListGoals() throws Exception {
		DSTestServer.Reply wsdl = getLoggedIn(ASSESS + "?wsdl");
		assertEquals(200, wsdl.status, wsdl.body);
		String assess = soapAction(wsdl.body, "Assess");

		DSTestServer.Reply eligible = ds.soap(ASSESS, assess, assessRequest("500", 2));
		assertEquals(200, eligible.status, eligible.body);
		assertEquals("boolean-val=true", attributeValue(eligible.body, "b_eligible"));
		assertTrue(attributeValue(eligible.body, "a_benefit").matches("number-val=200(\\.0+)?"), eligible.body);

		DSTestServer.Reply notEligible = ds.soap(ASSESS, assess, assessRequest("5000", 2));
		assertEquals("boolean-val=false", attributeValue(notEligible.body, "b_eligible"));
		assertTrue(attributeValue(notEligible.body, "a_benefit").matches("number-val=0(\\.0+)?"), notEligible.body);

		DSTestServer.Reply goals = ds.soap(ASSESS, soapAction(wsdl.body, "ListGoals"),
				"<typ:list-goals-request xmlns:typ=\"" + ASSESS_NS + "\"/>");
		assertEquals(200, goals.status, goals.body);
		assertTrue(goals.body.contains("id=\"a_benefit\""), goals.body);
	}

	@Test
	void malformedAssessRequestGetsSoapFault() throws Exception {
		String assess = soapAction(getLoggedIn(ASSESS + "?wsdl").body, "Assess");

		// config must be followed by global-instance
		DSTestServer.Reply fault = ds.soap(ASSESS, assess,
				"<typ:assess-request xmlns:typ=\"" + ASSESS_NS + "\"><typ:something-else/></typ:assess-request>");
		assertEquals(500, fault.status, fault.body);
		assertTrue(fault.body.contains("Fault>"), fault.body);
		assertTrue(fault.body.contains("global-instance"), fault.body);

		// a value that is not a number
		DSTestServer.Reply badValue = ds.soap(ASSESS, assess, assessRequest("lots", 0));
		assertEquals(500, badValue.status, badValue.body);
		assertTrue(badValue.body.contains("a_income"), badValue.body);
	}

	@Test
	void jsonAssessSwaggerOneCaseAndBatch() throws Exception {
		String bearer = bearer();
		DSTestServer.Reply swagger = ds.get("/v2/benefits/swagger.json", "Authorization", bearer);
		assertEquals(200, swagger.status, swagger.body);
		assertTrue(swagger.body.matches("(?s).*\"swagger\":\\s*\"2.0\".*"), swagger.body);
		assertTrue(swagger.body.contains("income"), swagger.body);

		DSTestServer.Reply one = ds.call("POST", "/v2/benefits", "application/json",
				"{\"income\": 500, \"children\": [{\"name\": \"Ann\", \"age\": 4}]}", "Authorization", bearer);
		assertEquals(200, one.status, one.body);
		assertTrue(one.body.matches("(?s).*\"eligible\":\\s*true.*"), one.body);
		assertTrue(one.body.matches("(?s).*\"benefit\":\\s*100(\\.0+)?\\b.*"), one.body);

		DSTestServer.Reply batch = ds.call("POST", "/v2/benefits/batch", "application/json",
				"[{\"income\": 500, \"children\": []}, {\"income\": 2000}]", "Authorization", bearer);
		assertEquals(200, batch.status, batch.body);
		assertTrue(batch.body.matches("(?s)\\[.*\"eligible\":\\s*true.*\"eligible\":\\s*false.*\\]\\s*"), batch.body);
	}

	static final String BATCH = "/batch/12.2.7/policy-models";

	@Test
	void batchRestWithClientCredentialsToken() throws Exception {
		// the OAuth client-credentials token
		String bearer = bearer();

		// refused without it
		assertEquals(403, ds.get(BATCH).status);

		DSTestServer.Reply models = ds.get(BATCH, "Authorization", bearer);
		assertEquals(200, models.status, models.body);
		assertTrue(models.body.contains("benefits"), models.body);

		DSTestServer.Reply dataModel = ds.get(BATCH + "/benefits/data-model", "Authorization", bearer);
		assertEquals(200, dataModel.status, dataModel.body);
		assertTrue(dataModel.body.contains("a_income"), dataModel.body);

		DSTestServer.Reply assessed = ds.call("POST", BATCH + "/benefits/assessor", "application/json",
				"{\"outcomes\": [\"b_eligible\", \"a_benefit\"], \"cases\": ["
				+ "{\"@id\": 1, \"a_income\": 500, \"children\": [{\"@id\": \"c1\", \"c_age\": 4}, {\"@id\": \"c2\", \"c_age\": 9}]},"
				+ "{\"@id\": 2, \"a_income\": 3000},"
				+ "{\"@id\": 3, \"a_income\": \"lots\"}]}",
				"Authorization", bearer);
		assertEquals(200, assessed.status, assessed.body);
		String body = assessed.body.replaceAll("\\s", "");
		assertTrue(body.matches(".*\\{\"@id\":1,\"b_eligible\":true,\"a_benefit\":200(\\.0+)?[,}].*"), body);
		assertTrue(body.matches(".*\\{\"@id\":2,\"b_eligible\":false,\"a_benefit\":0(\\.0+)?[,}].*"), body);
		assertTrue(body.matches(".*\\{\"@id\":3,.*\"@errors\":\\[.*a_income.*"), body);
	}

	@Test
	void embedJSAndMetrics() throws Exception {
		DSTestServer.Reply js = ds.get("/embedJS/benefits");
		assertEquals(200, js.status, js.body);
		assertTrue(js.contentType.startsWith("application/javascript"), js.contentType);
		assertTrue(js.body.contains("a_income"), js.body);
		assertEquals(404, ds.get("/embedJS/nosuchmodel").status);

		DSTestServer.Reply metrics = ds.get("/metrics");
		assertEquals(200, metrics.status, metrics.body);
	}
}
