/*
 * Drives each job of the determinations server over HTTP against one launcher started once for the
 * class, with the "metrics" feature flag on and the "benefits" and "mapped" models deployed. The
 * helpers share that static server. bearer fetches a token, getLoggedIn adds the hub login cookie
 * for WSDL and page requests, and soapAction pulls an operation's action out of a WSDL, so the
 * SOAP tests fetch the WSDL first. value, attributeValue and caseOf pick results out of response
 * text using regular expressions or bracket counting. The interview tests keep the HTTP session
 * cookie in an InterviewClient, so the calls of one interview must run in order on the same
 * client.
 */
package com.oracle.determinations.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.cloud.jetty.FileBoundRuntime;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The determinations server jobs, each from HTTP requests to the running launcher, on the test
 * policy model src/test/resources/server/benefits, deployed as "benefits": a person is eligible when
 * the income is below 1000, and the benefit is 100 per child when eligible. The same model with a
 * web service connector mapping (src/test/resources/server/mapped) is deployed as "mapped" for the
 * answer service.
 */
class DeterminationsServerJobsTest {

	/**
	 * Path of the generic assess SOAP service for the benefits deployment; the server listing and
	 * the display page are expected to link to its WSDL.
	 */
	static final String ASSESS = "/assess/soap/generic/12.2.1/benefits";
	static final String ASSESS_NS = "http://oracle.com/determinations/server/12.2.1/rulebase/assess/types";

	/**
	 * Shared by every test and never reset between them, so a test that adds a deployment must
	 * remove it itself.
	 */
	static DSTestServer ds;

	@BeforeAll
	static void start() throws Exception {
		// Both model folders are zipped and deployed before any test runs.
		ds = DSTestServer.start(Collections.singletonMap("metrics", Boolean.TRUE), "benefits", "mapped");
	}

	@AfterAll
	static void stop() throws Exception {
		// ds stays null if starting failed, and then there is nothing to stop.
		if (ds != null)
			ds.stop();
	}

	/**
	 * An OAuth client-credentials token from the batch API's token endpoint, sent as a bearer
	 * token on the GET and JSON calls.
	 */
	static String bearer() throws Exception {
		// Every call posts the client-credentials form again, so each test gets a token of its
		// own.
		DSTestServer.Reply token = ds.call("POST", "/batch/12.2.17/auth", "application/x-www-form-urlencoded",
				"grant_type=client_credentials&client_id=batch&client_secret=secret", "Accept", "application/json");
		assertEquals(200, token.status, token.body);
		// Captures the access_token string from the JSON reply; the test fails here if no token is
		// present.
		Matcher m = Pattern.compile("\"access_token\"\\s*:\\s*\"([^\"]+)\"").matcher(token.body);
		assertTrue(m.find(), token.body);
		return "Bearer " + m.group(1);
	}

	/** A GET as a browser logged in to the hub makes it, with the hub's login cookie. */
	static DSTestServer.Reply getLoggedIn(String path) throws Exception {
		// The cookie is sent only as a name=value pair; the helper reads nothing back from the
		// server.
		return ds.get(path, "Cookie", "opa.hub.auth=session");
	}

	/** The SOAP action the service's WSDL gives for an operation. */
	static String soapAction(String wsdl, String operation) {
		// The action must end in "/" plus the operation name, so "Assess" matches
		// soapAction="…/Assess" but not an action ending "/ListAssess". The first match wins. The
		// name is inserted into the pattern as it is, and the names used here are plain letters.
		Matcher m = Pattern.compile("soapAction=\"([^\"]*/" + operation + ")\"").matcher(wsdl);
		assertTrue(m.find(), "no soapAction for " + operation + " in " + wsdl);
		return m.group(1);
	}

	/**
	 * Returns the text of the first element with that local name, with any prefix or attributes,
	 * up to the next '<'. For example, <typ:goal-state>abc</typ:goal-state> gives "abc". It
	 * returns null when no such element exists, and an empty string for an empty element.
	 */
	static String value(String xml, String element) {
		Matcher m = Pattern.compile("<(\\w+:)?" + element + "(\\s[^>]*)?>([^<]*)<").matcher(xml);
		return m.find() ? m.group(3) : null;
	}

	@Test
	void serverServiceWsdlInfoAndRulebases() throws Exception {
		// WSDL and page requests carry the hub login cookie instead of a WS-Security header.
		DSTestServer.Reply wsdl = getLoggedIn("/server/soap/12.2?wsdl");
		assertEquals(200, wsdl.status, wsdl.body);
		assertTrue(wsdl.body.contains("<operation name=\"GetServerInfo\">"), wsdl.body);
		assertTrue(wsdl.body.contains("list-rulebases-response"), wsdl.body);

		DSTestServer.Reply info = ds.soap("/server/soap/12.2", soapAction(wsdl.body, "GetServerInfo"),
				"<typ:get-server-info-request xmlns:typ=\"http://oracle.com/determinations/server/12.2/server/types\"/>");
		assertEquals(200, info.status, info.body);
		// Only checks that a version is reported, not its value.
		assertNotNull(value(info.body, "determinations-engine-version"), info.body);

		DSTestServer.Reply list = ds.soap("/server/soap/12.2", soapAction(wsdl.body, "ListRulebases"),
				"<typ:list-rulebases-request xmlns:typ=\"http://oracle.com/determinations/server/12.2/server/types\"/>");
		assertEquals(200, list.status, list.body);
		assertTrue(list.body.contains("name=\"benefits\""), list.body);
		assertTrue(list.body.contains(ASSESS + "?wsdl"), list.body);

		// the service pages
		DSTestServer.Reply index = getLoggedIn("/");
		assertEquals(200, index.status, index.body);
		assertTrue(index.body.contains("/determinations-server/display/benefits"), index.body);
		DSTestServer.Reply display = getLoggedIn("/display/benefits");
		assertEquals(200, display.status, display.body);
		assertTrue(display.body.contains(ASSESS + "?wsdl"), display.body);
	}

	/**
	 * Asks for b_eligible and a_benefit as value-only outcomes and supplies the income. Child i
	 * gets id "ci" and age i*5, so two children are c1 aged 5 and c2 aged 10. With zero children
	 * an empty child entity is still sent.
	 */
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
		// Takes the first attribute element with the given id, then the first element inside it,
		// and returns "name=text". For example, <typ:attribute
		// id="b_eligible"><typ:boolean-val>true</…> gives "boolean-val=true". Whitespace between
		// the two tags is allowed.
		Matcher m = Pattern.compile("<(\\w+:)?attribute id=\"" + attrId + "\"[^>]*>\\s*<(\\w+:)?([a-z-]+)>([^<]*)<").matcher(xml);
		assertTrue(m.find(), "no value for " + attrId + " in " + xml);
		return m.group(3) + "=" + m.group(4);
	}

	@Test
	void assessAndListGoals() throws Exception {
		DSTestServer.Reply wsdl = getLoggedIn(ASSESS + "?wsdl");
		assertEquals(200, wsdl.status, wsdl.body);
		String assess = soapAction(wsdl.body, "Assess");

		// Income 500 is below 1000, so the person is eligible, and two children give 2 × 100 =
		// 200. The number may be written with a trailing ".0".
		DSTestServer.Reply eligible = ds.soap(ASSESS, assess, assessRequest("500", 2));
		assertEquals(200, eligible.status, eligible.body);
		assertEquals("boolean-val=true", attributeValue(eligible.body, "b_eligible"));
		assertTrue(attributeValue(eligible.body, "a_benefit").matches("number-val=200(\\.0+)?"), eligible.body);

		// Income 5000 is not eligible, so the benefit is 0.
		DSTestServer.Reply notEligible = ds.soap(ASSESS, assess, assessRequest("5000", 2));
		assertEquals("boolean-val=false", attributeValue(notEligible.body, "b_eligible"));
		assertTrue(attributeValue(notEligible.body, "a_benefit").matches("number-val=0(\\.0+)?"), notEligible.body);

		DSTestServer.Reply goals = ds.soap(ASSESS, soapAction(wsdl.body, "ListGoals"),
				"<typ:list-goals-request xmlns:typ=\"" + ASSESS_NS + "\"/>");
		assertEquals(200, goals.status, goals.body);
		assertTrue(goals.body.contains("id=\"a_benefit\""), goals.body);
	}

	@Test
	void anOutcomeAskedOfASuppliedValueIsWrittenOnce() throws Exception {
		String assess = soapAction(getLoggedIn(ASSESS + "?wsdl").body, "Assess");
		// Inserts an a_income outcome request before the child entity, so a_income is both
		// supplied and asked for.
		DSTestServer.Reply reply = ds.soap(ASSESS, assess, assessRequest("500", 1).replace("<typ:entity ",
				"<typ:attribute id=\"a_income\" outcome-style=\"value-only\"/><typ:entity "));
		assertEquals(200, reply.status, reply.body);
		// Splitting on the tag text gives two pieces when it occurs exactly once, so the attribute
		// must not be written twice.
		assertEquals(2, reply.body.split("attribute id=\"a_income\"").length, reply.body);
	}

	@Test
	void malformedAssessRequestGetsSoapFault() throws Exception {
		String assess = soapAction(getLoggedIn(ASSESS + "?wsdl").body, "Assess");

		// config must be followed by global-instance
		DSTestServer.Reply fault = ds.soap(ASSESS, assess,
				"<typ:assess-request xmlns:typ=\"" + ASSESS_NS + "\"><typ:something-else/></typ:assess-request>");
		// SOAP 1.1 faults come back with HTTP status 500, and the fault text must name the
		// expected global-instance element.
		assertEquals(500, fault.status, fault.body);
		assertTrue(fault.body.contains("Fault>"), fault.body);
		assertTrue(fault.body.contains("global-instance"), fault.body);

		// a value that is not a number
		DSTestServer.Reply badValue = ds.soap(ASSESS, assess, assessRequest("lots", 0));
		// With "lots" as the income and no children, the fault must name the attribute that failed
		// to read.
		assertEquals(500, badValue.status, badValue.body);
		assertTrue(badValue.body.contains("a_income"), badValue.body);
	}

	/** The request's international header may name the time zone UTC. */
	@Test
	void assessWithTheTimeZoneUTC() throws Exception {
		// The envelope is written by hand because soap() has no way to add header elements; it
		// adds an international header naming UTC next to the security header.
		String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header>"
				+ "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
				+ "<wsse:UsernameToken><wsse:Username>tester</wsse:Username><wsse:Password>secret</wsse:Password></wsse:UsernameToken>"
				+ "</wsse:Security><international><tz>UTC</tz></international></SOAP-ENV:Header>"
				+ "<SOAP-ENV:Body>" + assessRequest("500", 1) + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		DSTestServer.Reply utc = ds.call("POST", ASSESS, "text/xml; charset=UTF-8", envelope,
				"SOAPAction", soapAction(getLoggedIn(ASSESS + "?wsdl").body, "Assess"));
		assertEquals(200, utc.status, utc.body);
		assertEquals("boolean-val=true", attributeValue(utc.body, "b_eligible"));
	}

	@Test
	void jsonAssessSwaggerOneCaseAndBatch() throws Exception {
		String bearer = bearer();
		// The JSON API and its swagger document are reached with the bearer token rather than the
		// hub cookie.
		DSTestServer.Reply swagger = ds.get("/v2/benefits/swagger.json", "Authorization", bearer);
		assertEquals(200, swagger.status, swagger.body);
		// (?s) lets "." span line breaks, so the check works however the JSON is laid out.
		assertTrue(swagger.body.matches("(?s).*\"swagger\":\\s*\"2.0\".*"), swagger.body);
		assertTrue(swagger.body.contains("income"), swagger.body);

		// The JSON service uses its own field names: income 500 with one child gives eligible true
		// and a benefit of 100.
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

	/** A wrong-typed input, a missing required input and one bad case in a batch are bad requests naming the field. */
	@Test
	void jsonAssessRefusalsNameTheField() throws Exception {
		String bearer = bearer();
		// Each row holds a path, a body and the message fragment expected. In the batch row the
		// second case has a boolean income, hence "case #2".
		String[][] refusals = { { "/v2/benefits", "{\"income\": \"lots\"}", "expected a number" },
				{ "/v2/benefits", "{\"children\": []}", "a value is required" },
				{ "/v2/benefits/batch", "[{\"income\": 500}, {\"income\": true}]", "case #2" } };
		for (String[] r : refusals) {
			DSTestServer.Reply reply = ds.call("POST", r[0], "application/json", r[1], "Authorization", bearer);
			assertEquals(400, reply.status, reply.body);
			// The field name sits inside a JSON string, so its quotes reach the body escaped as
			// \"income\".
			assertTrue(reply.body.contains("\"InvalidRequest\"") && reply.body.contains("field \\\"income\\\"")
					&& reply.body.contains(r[2]), reply.body);
		}
	}

	/**
	 * Base path of the batch REST API; the same token endpoint's token is used for it.
	 */
	static final String BATCH = "/batch/12.2.7/policy-models";

	@Test
	void batchRestWithClientCredentialsToken() throws Exception {
		// the OAuth client-credentials token
		String bearer = bearer();

		// refused without it
		assertEquals(403, ds.get(BATCH).status);

		// Without a token the same GET returned 403; with it, the list must name the benefits
		// model.
		DSTestServer.Reply models = ds.get(BATCH, "Authorization", bearer);
		assertEquals(200, models.status, models.body);
		assertTrue(models.body.contains("benefits"), models.body);

		DSTestServer.Reply dataModel = ds.get(BATCH + "/benefits/data-model", "Authorization", bearer);
		assertEquals(200, dataModel.status, dataModel.body);
		assertTrue(dataModel.body.contains("a_income"), dataModel.body);

		// Three cases: income 500 with children aged 4 and 9 (eligible, 200), 3000 (not eligible,
		// 0), and "lots" (a read error for that case only). The batch as a whole still answers
		// 200.
		DSTestServer.Reply assessed = ds.call("POST", BATCH + "/benefits/assessor", "application/json",
				"{\"outcomes\": [\"b_eligible\", \"a_benefit\"], \"cases\": ["
				+ "{\"@id\": 1, \"a_income\": 500, \"children\": [{\"@id\": \"c1\", \"c_age\": 4}, {\"@id\": \"c2\", \"c_age\": 9}]},"
				+ "{\"@id\": 2, \"a_income\": 3000},"
				+ "{\"@id\": 3, \"a_income\": \"lots\"}]}",
				"Authorization", bearer);
		assertEquals(200, assessed.status, assessed.body);
		String first = caseOf(assessed.body, 1);
		// The [,}] after the number stops 200 from matching the start of a longer number such as
		// 2000.
		assertTrue(first.contains("\"b_eligible\":true") && first.matches(".*\"a_benefit\":200(\\.0+)?[,}].*"), first);
		String second = caseOf(assessed.body, 2);
		assertTrue(second.contains("\"b_eligible\":false") && second.matches(".*\"a_benefit\":0(\\.0+)?[,}].*"), second);
		String third = caseOf(assessed.body, 3);
		// A case that failed to read carries @errors naming the attribute and has no outcomes.
		assertTrue(third.contains("\"@errors\"") && third.contains("a_income") && !third.contains("b_eligible"), third);
	}

	/** One case object of a batch response, whitespace removed. */
	static String caseOf(String response, int id) {
		// Removes all whitespace, then finds the case that starts {"@id":id, and counts braces and
		// brackets together until the depth returns to zero. For {"@id":1,"c":[{}]} the depth runs
		// 1, 2, 3, 2, 1, 0. The trailing comma keeps id 1 from matching id 10. Only the first case
		// with that id is returned.
		String body = response.replaceAll("\\s", "");
		int start = body.indexOf("{\"@id\":" + id + ",");
		assertTrue(start >= 0, "no case " + id + " in " + body);
		int depth = 0;
		for (int i = start; i < body.length(); i++) {
			if (body.charAt(i) == '{' || body.charAt(i) == '[')
				depth++;
			else if ((body.charAt(i) == '}' || body.charAt(i) == ']') && --depth == 0)
				return body.substring(start, i + 1);
		}
		// If the object never closes, the rest of the body is returned.
		return body.substring(start);
	}

	@Test
	void embedJS() throws Exception {
		// The embedded JavaScript is fetched without any credentials.
		DSTestServer.Reply js = ds.get("/embedJS/benefits");
		assertEquals(200, js.status, js.body);
		assertTrue(js.contentType.startsWith("application/javascript"), js.contentType);
		assertTrue(js.body.contains("a_income"), js.body);
		// A deployment name that does not exist gets 404.
		assertEquals(404, ds.get("/embedJS/nosuchmodel").status);
	}

	/** A model that the embedded JavaScript compiler refuses gets an error status with the reason. */
	@Test
	void embedJSOfAModelThatDoesNotCompile() throws Exception {
		// Copies the benefits model files to a temporary folder and replaces rulebase.xml with one
		// whose attribute has type "bogus".
		Path model = Files.createTempDirectory("ds-broken");
		for (File f : new File("src/test/resources/server/benefits").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), model.resolve(f.getName()));
		Files.write(model.resolve("rulebase.xml"), ("<rulebase product-version=\"12.2.17.0\" region=\"en-US\" timezone=\"GMT\">"
				+ "<entity name=\"global\"><attribute name=\"a_x\" type=\"bogus\"/></entity></rulebase>").getBytes(StandardCharsets.UTF_8));
		// The zip is placed in the running server's model folder without a restart; the test
		// expects the next request to find the "broken" deployment.
		File zip = new File(ds.modelDir, "broken.zip");
		FileBoundRuntime.zip(model, zip);
		try {
			DSTestServer.Reply js = ds.get("/embedJS/broken");
			assertEquals(500, js.status, js.body);
			assertTrue(js.body.contains("bogus"), js.body);
		} finally {
			// Deleted even when an assertion fails, so later tests see only the original
			// deployments.
			zip.delete();
		}
	}

	@Test
	void metricsAnswerWhenTheTenantFlagIsOn() throws Exception {
		// Answers only because the "metrics" flag was set at start; the request carries no
		// credentials.
		DSTestServer.Reply metrics = ds.get("/metrics");
		assertEquals(200, metrics.status, metrics.body);
		assertTrue(metrics.body.contains("# TYPE intelligent_advisor_activity_determinations_call_count_total counter"), metrics.body);
	}

	/**
	 * Path of the answer SOAP service on the "mapped" deployment, which has a connector mapping.
	 */
	static final String ANSWER = "/answer/soap/12.2.1/mapped";
	static final String ANSWER_NS = "http://oracle.com/determinations/server/answer/12.2.1/rulebase/types";

	@Test
	void answerServiceOnAModelWithADataMapping() throws Exception {
		// The mapped model offers the answer WSDL, while the same request for benefits, which
		// lacks a mapping, gets a fault.
		DSTestServer.Reply wsdl = getLoggedIn(ANSWER + "?wsdl");
		assertEquals(200, wsdl.status, wsdl.body);
		// no answer service without a mapping
		assertTrue(getLoggedIn("/answer/soap/12.2.1/benefits?wsdl").body.contains("Fault>"));

		DSTestServer.Reply definition = ds.soap(ANSWER, soapAction(wsdl.body, "GetInputDataDefinition"),
				"<typ:get-input-data-definition-request xmlns:typ=\"" + ANSWER_NS + "\"/>");
		assertEquals(200, definition.status, definition.body);
		assertTrue(definition.body.matches("(?s).*table name=\"Customer\".*field name=\"income\" field-type=\"number\".*"), definition.body);

		// One Customer row with income 500 links to two Child rows aged 4 and 7 through "kids", so
		// the mapped benefit must be 2 × 100 = 200.
		DSTestServer.Reply answer = ds.soap(ANSWER, soapAction(wsdl.body, "GetAnswer"),
				"<typ:get-answer-request xmlns:typ=\"" + ANSWER_NS + "\"><typ:data>"
				+ "<typ:table name=\"Customer\"><typ:row id=\"1\"><typ:field name=\"income\"><typ:number-val>500</typ:number-val></typ:field>"
				+ "<typ:link name=\"kids\" target=\"Child\"><typ:ref id=\"k1\"/><typ:ref id=\"k2\"/></typ:link></typ:row></typ:table>"
				+ "<typ:table name=\"Child\"><typ:row id=\"k1\"><typ:field name=\"age\"><typ:number-val>4</typ:number-val></typ:field></typ:row>"
				+ "<typ:row id=\"k2\"><typ:field name=\"age\"><typ:number-val>7</typ:number-val></typ:field></typ:row></typ:table>"
				+ "</typ:data></typ:get-answer-request>");
		assertEquals(200, answer.status, answer.body);
		assertTrue(answer.body.matches("(?s).*name=\"benefit\"[^>]*><\\w+:number-val>200(\\.0+)?<.*"), answer.body);
		assertTrue(answer.body.contains("attribute-id=\"b_eligible\""), answer.body);
	}

	static final String INTERVIEW = "/interview/soap/12.2.5/benefits";
	static final String INTERVIEW_NS = "http://oracle.com/determinations/server/interview/12.2.5/rulebase/types";

	/** The interview service keeps its session in the HTTP session: the calls of one interview. */
	static final class InterviewClient {
		/**
		 * The WSDL is fetched once per client and reused for every operation's action.
		 */
		final String wsdl;
		/**
		 * Starts empty and is replaced by the server's session cookie once one is set; it is sent
		 * on every call.
		 */
		String cookie = "";

		InterviewClient() throws Exception {
			wsdl = getLoggedIn(INTERVIEW + "?wsdl").body;
		}

		DSTestServer.Reply call(String operation, String payload) throws Exception {
			// Adds the namespace declaration to the first typ: element, so payloads can be written
			// without it. For example, "<typ:start-interview-request/>" becomes
			// "<typ:start-interview-request xmlns:typ=\"…\"/>".
			DSTestServer.Reply r = ds.soap(INTERVIEW, soapAction(wsdl, operation),
					payload.replaceFirst("<typ:([a-z-]+)", "<typ:$1 xmlns:typ=\"" + INTERVIEW_NS + "\""),
					"Cookie", cookie);
			if (r.setCookie != null)
				cookie = r.setCookie.split(";")[0];
			return r;
		}
	}

	@Test
	void interviewServiceSession() throws Exception {
		InterviewClient client = new InterviewClient();

		DSTestServer.Reply start = client.call("StartInterview", "<typ:start-interview-request/>");
		assertEquals(200, start.status, start.body);
		// The goal state for the first screen; it is sent back with each investigate call.
		String incomeGoal = value(start.body, "goal-state");
		assertTrue(start.body.contains("attribute-id=\"a_income\""), start.body);

		// the mandatory income left unknown: the same screen with the model's message for the error
		DSTestServer.Reply missing = client.call("Investigate", "<typ:investigate-request><typ:goal-state>" + incomeGoal + "</typ:goal-state>"
				+ "<typ:screen id=\"qs$s_income$global$global\" context-entity-id=\"global\" context-instance-id=\"global\">"
				+ "<typ:number-control attribute-id=\"a_income\"><typ:current-value><typ:unknown-val/></typ:current-value></typ:number-control>"
				+ "</typ:screen></typ:investigate-request>");
		// With the mandatory income left unknown, the same goal state comes back, meaning the same
		// screen is shown along with the model's error message.
		assertEquals(incomeGoal, value(missing.body, "goal-state"));
		assertTrue(missing.body.contains("code=\"MissingValueError\">A value is required."), missing.body);

		// the first screen answered: the next screen collects the children
		DSTestServer.Reply next = client.call("Investigate", "<typ:investigate-request><typ:goal-state>" + incomeGoal + "</typ:goal-state>"
				+ "<typ:screen id=\"qs$s_income$global$global\" context-entity-id=\"global\" context-instance-id=\"global\">"
				+ "<typ:number-control attribute-id=\"a_income\"><typ:current-value><typ:number-val>500</typ:number-val></typ:current-value></typ:number-control>"
				+ "</typ:screen></typ:investigate-request>");
		assertEquals(200, next.status, next.body);
		// Once income is answered, the next goal state must name the children screen.
		String childrenGoal = value(next.body, "goal-state");
		assertTrue(childrenGoal.contains("s_children"), next.body);

		DSTestServer.Reply set = client.call("SetSessionData", "<typ:set-session-data-request><typ:global-instance>"
				+ "<typ:entity id=\"child\"><typ:instance id=\"k1\"><typ:attribute id=\"c_name\"><typ:text-val>Ann</typ:text-val></typ:attribute>"
				+ "<typ:attribute id=\"c_age\"><typ:number-val>4</typ:number-val></typ:attribute></typ:instance></typ:entity>"
				+ "</typ:global-instance></typ:set-session-data-request>");
		assertEquals(200, set.status, set.body);
		// Session data must hold both the child set directly and the income answered on the
		// screen.
		String data = client.call("GetSessionData", "<typ:get-session-data-request/>").body;
		assertTrue(data.contains("<typ:text-val>Ann</typ:text-val>") && data.contains("<typ:number-val>500</typ:number-val>"), data);

		DSTestServer.Reply snapshot = client.call("SnapshotSession",
				"<typ:snapshot-session-request><typ:goal-state>" + childrenGoal + "</typ:goal-state></typ:snapshot-session-request>");
		assertEquals(200, snapshot.status, snapshot.body);
		// The snapshot text is kept to restore the session after the interview ends.
		String snap = value(snapshot.body, "snapshot");

		assertEquals(200, client.call("EndInterview", "<typ:end-interview-request/>").status);
		// After EndInterview, the same HTTP session has no interview left to read.
		assertTrue(client.call("GetSessionData", "<typ:get-session-data-request/>").body.contains("without an active interview"));

		// restored from the snapshot, the session holds the same data
		DSTestServer.Reply restored = client.call("RestoreSession",
				"<typ:restore-session-request><typ:snapshot>" + snap + "</typ:snapshot></typ:restore-session-request>");
		// Restoring must return the goal state that was current when the snapshot was taken.
		assertEquals(200, restored.status, restored.body);
		assertEquals(childrenGoal, value(restored.body, "goal-state"));
		// The restored session data must equal the earlier text exactly.
		assertEquals(data, client.call("GetSessionData", "<typ:get-session-data-request/>").body);
	}

	/** A start with seed data that the model has no mapping for is refused and leaves no interview behind. */
	@Test
	void refusedStartWithSeedDataLeavesNoInterview() throws Exception {
		InterviewClient client = new InterviewClient();
		// A first start succeeds, so an interview is active before the refused one.
		assertEquals(200, client.call("StartInterview", "<typ:start-interview-request/>").status);

		DSTestServer.Reply refused = client.call("StartInterview", "<typ:start-interview-request><typ:data>"
				+ "<typ:table name=\"Customer\"><typ:row id=\"1\"><typ:field name=\"income\"><typ:number-val>500</typ:number-val></typ:field></typ:row></typ:table>"
				+ "</typ:data></typ:start-interview-request>");
		// The benefits model has no data mapping for seed data, so this start is refused.
		assertEquals(500, refused.status, refused.body);
		// The refusal must also drop the interview started before it.
		assertTrue(client.call("GetSessionData", "<typ:get-session-data-request/>").body.contains("without an active interview"));
	}

	@Test
	void soapCallsWithoutCredentialsOrToAnUnknownDeploymentAreFaults() throws Exception {
		String listGoals = soapAction(getLoggedIn(ASSESS + "?wsdl").body, "ListGoals");
		// The envelope has no Header at all, so no username token is sent.
		String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
				+ "<typ:list-goals-request xmlns:typ=\"" + ASSESS_NS + "\"/></SOAP-ENV:Body></SOAP-ENV:Envelope>";

		// no WS-Security header: refused
		DSTestServer.Reply anonymous = ds.call("POST", ASSESS, "text/xml", envelope, "SOAPAction", listGoals);
		assertEquals(500, anonymous.status, anonymous.body);
		assertTrue(anonymous.body.contains("<faultcode>wsse:FailedAuthentication</faultcode>"), anonymous.body);

		// A valid action and credentials aimed at a deployment that does not exist still get a
		// fault.
		DSTestServer.Reply unknown = ds.soap("/assess/soap/generic/12.2.1/nosuchmodel", listGoals,
				"<typ:list-goals-request xmlns:typ=\"" + ASSESS_NS + "\"/>");
		assertEquals(500, unknown.status, unknown.body);
		assertTrue(unknown.body.contains("Fault>"), unknown.body);
	}

	@Test
	void batchCaseWithChangingValuesAndARepeatedCaseId() throws Exception {
		// Both cases use @id 1. The first gives a_income in object form: 500 as the plain value
		// and 5000 from the date key onward.
		DSTestServer.Reply assessed = ds.call("POST", BATCH + "/benefits/assessor", "application/json",
				"{\"outcomes\": [\"b_eligible\"], \"cases\": ["
				+ "{\"@id\": 1, \"a_income\": {\"value\": 500, \"2020-01-01\": 5000}},"
				+ "{\"@id\": 1, \"a_income\": 100}]}",
				"Authorization", bearer());
		assertEquals(200, assessed.status, assessed.body);
		// Whitespace is removed so the expected JSON can be compared as one exact string.
		String body = assessed.body.replaceAll("\\s", "");
		// the outcome changes when the income does, written in the form the request uses
		assertTrue(body.contains("{\"@id\":1,\"b_eligible\":{\"value\":true,\"2020-01-01\":false}}"), body);
		// the second case with the same id is not assessed
		assertTrue(body.matches(".*\\{\"@id\":1,\"@errors\":\\[\\{\"@type\":\"case-read-error\".*alreadyused.*"), body);
	}

	/** A wrong-typed value in an attribute's object form is that case's error; the rest of the batch is read as sent. */
	@Test
	void batchCaseWithAWrongTypedChangingValue() throws Exception {
		// The first case has "lots" as its base value in the object form; the second case is valid
		// and must still be assessed.
		DSTestServer.Reply assessed = ds.call("POST", BATCH + "/benefits/assessor", "application/json",
				"{\"outcomes\": [\"b_eligible\"], \"cases\": ["
				+ "{\"@id\": 1, \"a_income\": {\"value\": \"lots\", \"2020-01-01\": 5000}, \"children\": [{\"@id\": \"c1\", \"c_age\": 4}]},"
				+ "{\"@id\": 2, \"a_income\": 500}]}",
				"Authorization", bearer());
		assertEquals(200, assessed.status, assessed.body);
		String first = caseOf(assessed.body, 1);
		// The first case has only errors naming a_income and no outcome.
		assertTrue(first.contains("\"@errors\"") && first.contains("a_income") && !first.contains("b_eligible"), first);
		// Income 500 in the second case gives b_eligible true, showing one bad case does not stop
		// the batch.
		assertTrue(caseOf(assessed.body, 2).contains("\"b_eligible\":true"), assessed.body);
	}
}
