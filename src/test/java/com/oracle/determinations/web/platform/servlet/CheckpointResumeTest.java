/*
 * Runs the Benefits interview on a test web server with two data connections and checks that a
 * checkpoint resumes. Setup starts a customer web service whose data lacks the income, and a CRM
 * server holding a contact and an incident. It builds two variants of Benefits, one per mapping,
 * each with the income screen marked to checkpoint after submit, and starts the web server with
 * both data services configured. Each test starts an interview through the JSON start endpoint and
 * checks the name that came from the connection. It then submits an income, starts a new session
 * with the resume operation, and expects the next screen with both answers restored.
 */
package com.oracle.determinations.web.platform.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.configuration.FileRuntimeConfigProvider;
import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.configuration.RuntimeDataServices;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.servicecloud.ServiceCloudStandIn;
import standin.webservice.CustomerDataService;

/**
 * Resume from a checkpoint: the Benefits deployment mapped to the customer's web service (the
 * connector's stand-in, which keeps checkpoints), and to the service-cloud CRM for a contact, with a
 * checkpoint saved when the income screen is submitted; the data adaptor comes from the factory
 * that the web interviews register.
 */
public class CheckpointResumeTest
{
    /**
     * Started once by start and shared by both tests; stop shuts them down after the last test.
     */
    private static CustomerDataService customer;
    private static ServiceCloudStandIn crm;
    private static WebTestServer server;

    @BeforeAll
    public static void start() throws Exception
    {
        customer = new CustomerDataService(0);
        // the customer's name is known, the income is asked
        String data = read("src/test/resources/connector/customer-data.xml").replace("<field name=\"income\"><number-val>500</number-val></field>", "");
        customer.loadData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        customer.start();

        // The model variants go in a temporary directory that the web server is given as its model
        // folder.
        File models = Files.createTempDirectory("web-models").toFile();
        Map<String, String> changes = new HashMap<>();
        changes.put("rulebase-mapping.xml", read("src/test/resources/connector/webservice-mapping.xml"));
        // Adding the checkpoint-after-submit property to the Income screen's definition is what
        // makes submitting that screen save a checkpoint.
        changes.put("rulebase.exs", read("src/test/resources/web/Benefits/rulebase.exs").replace("title=\"Income\" entity=\"global\">",
                "title=\"Income\" entity=\"global\"><custom-properties><property name=\"checkpoint-after-submit\">true</property></custom-properties>"));
        // Builds the BenefitsCase variant of Benefits from the files in changes.
        WebTestServer.variant(models, "Benefits", "BenefitsCase", changes);
        // a contact's incident of the CRM, whose income is asked
        crm = new ServiceCloudStandIn(0, "integration", "secret");
        crm.put("Contact", 42, "Name.First", "Ann");
        crm.put("Incident", 7, "PrimaryContact.Contact", "42");
        crm.start();
        // Only the mapping is replaced, and the edited rulebase stays in the map, so the CRM
        // variant also checkpoints after the income screen.
        changes.put("rulebase-mapping.xml", read("src/test/resources/connector/servicecloud-mapping.xml"));
        WebTestServer.variant(models, "Benefits", "BenefitsCrm", changes);

        RuntimeDataService service = RuntimeDataService.builder().setName("customer").setType("WebService").setUrl(customer.getUrl())
                .setVersion("12.2.18").setServiceUser("opa").setServicePassword("pw").build();
        // the hub hands on the CRM's password and shared secret encoded
        RuntimeDataService crmService = RuntimeDataService.builder().setName("crm").setType("RightNow").setUrl(crm.getUrl())
                .setServiceUser("integration").setServicePassword(EncoderFactory.getDecodingEncoderPBE().encodeToString("secret"))
                .setRNSharedSecret(EncoderFactory.getDecodingEncoderPBE().encodeToString("shared-secret")).build();
        // The provider reads the models from the temporary directory and receives both data
        // services, so each variant can reach its own connection.
        server = WebTestServer.start(new FileRuntimeConfigProvider(new RuntimeConfigurationProperties(), new RuntimeACSConfiguration(),
                new RuntimeDataServices(Arrays.asList(service, crmService)), models.getPath()));
    }

    private static String read(String file) throws Exception
    {
        // Reads a test resource as UTF-8 text so that it can be edited with replace.
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    @AfterAll
    public static void stop() throws Exception
    {
        server.stop();
        customer.stop();
        crm.stop();
    }

    /** A contact's sign-in token (id;time;hash) with the shared secret as the admin typed it. */
    private static String token(String contactId) throws Exception
    {
        // Each call stamps the current time, and resumes asks the params supplier again for the
        // second session, so each session gets a fresh token.
        String time = String.valueOf(System.currentTimeMillis());
        // The SHA-256 hash covers the id, the time and the shared secret joined by semicolons. The
        // token carries only the id and the time in the clear, followed by the hash in hex.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((contactId + ";" + time + ";shared-secret").getBytes(StandardCharsets.UTF_8));
        return contactId + ";" + time + ";" + Hex.bytesToHex(hash);
    }

    private static JSONObject start(String operation, String deployment, JSONObject params) throws Exception
    {
        // The endpoint takes an array of requests. This sends one and reads back the first entry
        // of result.
        JSONObject start = new JSONObject().put("operation", operation).put("deploymentName", deployment).put("params", params);
        WebTestServer.Reply reply = server.post("/JSONStartOrResumeSession", new JSONArray().put(start).toString());
        // The reply body is passed as the message, so a non-200 status shows what the server
        // returned.
        assertEquals(200, reply.status, reply.body());
        return new JSONObject(reply.body()).getJSONArray("result").getJSONObject(0);
    }

    private static JSONObject control(JSONObject screen, String id)
    {
        // Finds a control by id in a screen reply, and fails the test with the whole screen if the
        // control is absent.
        JSONArray controls = screen.getJSONObject("screen").getJSONArray("controls");
        for (int i = 0; i < controls.length(); i++)
            if (controls.getJSONObject(i).getString("id").equals(id))
                return controls.getJSONObject(i);
        throw new AssertionError("no control " + id + " in " + screen);
    }

    @Test
    public void checkpointSavedOnSubmitIsResumedInANewSession() throws Exception
    {
        // The customer connection gets the case through the id parameter.
        resumes("BenefitsCase", () -> new JSONObject().put("id", "c1"));
    }

    @Test
    public void serviceCloudContactCheckpointIsResumedInANewSession() throws Exception
    {
        // The CRM variant gets a signed token for contact 42 and incident 7 as initID, matching
        // the records put into the CRM server.
        resumes("BenefitsCrm", () -> new JSONObject().put("user", token("42")).put("initID", "7"));
    }

    /**
     * A supplier whose get may throw, since building a token throws checked exceptions.
     */
    private interface Params { JSONObject get() throws Exception; }

    private static void resumes(String deployment, Params params) throws Exception
    {
        // the connector's data seeds the interview
        JSONObject income = start("start", deployment, params.get());
        // Screen ids contain the screen's name between dollar signs, so the test matches on that
        // part.
        assertTrue(income.getJSONObject("screen").getString("id").contains("$s_income$"), income.toString());
        JSONArray controls = income.getJSONObject("screen").getJSONArray("controls");
        // The second and third controls are the name and the income. Their ids are kept to find
        // the same controls after the resume.
        String nameId = controls.getJSONObject(1).getString("id");
        String incomeId = controls.getJSONObject(2).getString("id");
        // The name shown comes from the connection's data, since no one has answered yet.
        assertEquals("Ann", control(income, nameId).getString("value"), income.toString());

        // submitting the income screen saves a checkpoint at the next screen
        JSONObject submitted = new JSONObject(server.post(income.getString("investigateUrl"), new JSONObject()
                .put("operation", "submitScreen").put("screenId", income.getJSONObject("screen").getString("id"))
                .put("controls", new JSONObject().put(incomeId, 700)).toString()).body());
        // Entering 700 completes the income screen, so the interview moves on to the docs screen.
        assertTrue(submitted.getBoolean("displayNextScreen"), submitted.toString());
        assertTrue(submitted.getJSONObject("screen").getString("id").contains("$s_docs$"));

        // a new interview session resumes the checkpoint: the interview is at the next screen
        CookieHandler.setDefault(new CookieManager());
        JSONObject resumed = start("resume", deployment, params.get());
        // optBoolean makes a reply without the flag fail this check instead of throwing.
        assertTrue(resumed.optBoolean("resumed"), resumed.toString());
        assertTrue(resumed.getJSONObject("screen").getString("id").contains("$s_docs$"), resumed.toString());
        // with the answers back
        JSONObject back = new JSONObject(server.post(resumed.getString("investigateUrl"), new JSONObject().put("operation", "navigate")
                .put("nextUri", income.getString("investigateUrl")).toString()).body());
        // 700 comes back as a number, and the name as before, so both answers came back with the
        // checkpoint.
        assertEquals(700, control(back, incomeId).getInt("value"), back.toString());
        assertEquals("Ann", control(back, nameId).getString("value"));
    }
}
