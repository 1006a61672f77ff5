/*
 * Runs SiebelDataAdapter against SiebelStandIn, whose static methods let each test put mappings,
 * sessions, metadata and documents in and read saved sessions, reports and documents out. Each
 * test starts from a reset SiebelStandIn, a new interview engine over two copies of one zipped
 * model, and an integration object HTTP service on a fixed port. Case IDs are comma-separated: the
 * first field holds the saved session or object id, the second a user, the third the object being
 * loaded, and the fourth the mapping name. For example, ",pat,1-ABC,CONTACT" names object 1-ABC
 * under mapping CONTACT with no session id.
 */
package com.oracle.determinations.web.siebel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.InterviewEngineFactory;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.PluginException;
import com.oracle.determinations.interview.web.common.eventmodel.events.OnInterviewSessionCreatedEvent;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URI;
import com.siebel.www.standin.SiebelStandIn;
import com.siebel.www.xml.OPAMapping.Attribute;
import com.siebel.www.xml.OPAMapping.Entity;
import com.siebel.www.xml.OPAMapping.Mapping;
import com.siebel.www.xml.OPAMapping.Outcome;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSession;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionEntity;
import com.siebel.www.xml.PolicyAutomationDecisionReportIO.DecisionReportXML;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Siebel data adaptor in interview sessions against the Siebel stand-in: save, list, load and
 * the decision report through the business object services; load and save through the
 * integration object services; preseed when an interview session is created.
 */
public class SiebelDataAdapterTest
{
    /**
     * JUnit makes a new folder for each test and removes it afterwards, so the model zips written
     * in start never carry over.
     */
    @TempDir
    Path tmp;

    /**
     * Created in start and destroyed in stop, so no rulebase or session lives past one test.
     */
    private InterviewEngine engine;
    /**
     * Stopped with no delay after each test, so the fixed port is free again when the next test
     * starts one.
     */
    private HttpServer ioService;

    @BeforeEach
    void start() throws Exception
    {
        // SiebelStandIn is reached only through static methods, so anything an earlier test stored
        // there would otherwise still be seen.
        SiebelStandIn.reset();
        File dir = tmp.toFile();
        byte[] model = zipModel();
        Files.write(new File(dir, "benefits.zip").toPath(), model);
        // The same bytes are written under a second name, giving the rulebases benefits and
        // benefitsio with identical content; the integration object tests open the second.
        Files.write(new File(dir, "benefitsio.zip").toPath(), model);
        EngineConfiguration config = new EngineConfiguration(dir.getAbsolutePath());
        // Points the plugin folder at a path under tmp that is never created; the tests build and
        // call the adapter themselves.
        config.setPluginBaseDirectory(tmp.resolve("no-plugins").toString());
        engine = InterviewEngineFactory.createInstance(config);
        // the port named by the URL of the test siebel-data-adapter.properties
        ioService = SiebelStandIn.startIOService(18765);
    }

    @AfterEach
    void stop()
    {
        ioService.stop(0);
        engine.destroy();
    }

    private static byte[] zipModel() throws Exception
    {
        // Uses the folder that holds rulebase.xml on the test classpath as the model root.
        // Paths.get on the resource URI needs that folder to be on the file system, not inside a
        // jar.
        Path root = Paths.get(SiebelDataAdapterTest.class.getResource("/interview/model/rulebase.xml").toURI()).getParent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(root))
        {
            // Sorting makes the entry order, and so the zip bytes, the same on every run. Names
            // are made relative to root with forward slashes whatever the platform separator is,
            // so a file sub\x.xml on Windows becomes the entry sub/x.xml.
            for (Path p : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
            {
                zip.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
                // Each entry is ended by the next putNextEntry and the last one by closing the
                // stream in the try, which happens before the bytes are taken.
                zip.write(Files.readAllBytes(p));
            }
        }
        return bytes.toByteArray();
    }

    private InterviewSession session(String rulebase, double income)
    {
        InterviewRulebase rb = engine.getRulebaseService().getRulebase(rulebase, (byte) 114);
        InterviewSession session = engine.createSession(rb, "en-US");
        InterviewUserData data = new InterviewUserData();
        data.getGlobalInstance().setValue("t_name", "Pat");
        data.getGlobalInstance().setValue("a_income", income);
        // Sets a name and an income on the global instance; asserting the submit here makes a bad
        // model fail the test at this point rather than inside a later adapter call.
        assertTrue(session.submit(data).isSuccess());
        return session;
    }

    private static String errors(TransactionResult result)
    {
        // Joins every error message with "; " so that a failed transaction shows its reasons as
        // the assertion message.
        return result.getErrors().stream().map(e -> e.getMessage()).collect(Collectors.joining("; "));
    }

    private static Object value(InterviewSession session, String attr)
    {
        EntityInstance global = session.getRuleSession().getGlobalEntityInstance();
        // Reads the attribute straight from the rule session's global instance; an attribute that
        // was never set comes back as null, which the type mismatch test relies on.
        return global.getEntity().getAttribute(attr).getValue(global);
    }

    private static SiebelDataAdapter adapter(String user)
    {
        // getInstance is called with null and its result cast back; setAuthorizedUser then names
        // the user making the calls, so the tests can build one adapter for pat and another for
        // sam.
        SiebelDataAdapter adapter = (SiebelDataAdapter) new SiebelDataAdapter().getInstance(null);
        adapter.setAuthorizedUser(user);
        return adapter;
    }

    private static Mapping contactMapping()
    {
        // Builds a mapping named CONTACT that binds the global entity to the business component
        // Contact, maps b_eligible to the field Eligible, and lists b_eligible as an outcome with
        // a Full decision report. Decision save type Y goes with the single decision report that
        // the first test expects after a save.
        Outcome eligible = new Outcome();
        eligible.setName("b_eligible");
        eligible.setOutcomeType("Attribute");
        eligible.setDecisionReportStyle("Full");
        Attribute field = new Attribute();
        field.setAttributeName("b_eligible");
        field.setFieldName("Eligible");
        Entity contact = new Entity();
        contact.setEntity2("global");
        contact.setBusinessComponent("Contact");
        contact.setListOfAttribute(new Attribute[] { field });
        contact.setListOfOutcome(new Outcome[] { eligible });
        Mapping mapping = new Mapping();
        mapping.setMappingName("CONTACT");
        mapping.setDecisionSaveType("Y");
        mapping.setListOfEntity(new Entity[] { contact });
        return mapping;
    }

    @Test
    public void savesListsAndLoadsSessionsWithDecisionReport()
    {
        SiebelStandIn.putMapping(contactMapping());
        InterviewSession session = session("benefits", 750.0);
        SiebelDataAdapter adapter = adapter("pat");

        // submitData saves the session and leaves the new case ID on the adapter. Its first field
        // is the session id under which SiebelStandIn recorded pat as the user.
        TransactionResult saved = adapter.submitData(session);
        assertTrue(saved.isSuccess(), errors(saved));
        String caseId = adapter.getCaseID();
        assertNotNull(caseId);
        String sessionId = caseId.split(",")[0];
        assertEquals("pat", SiebelStandIn.getSession(sessionId).getUserID());

        // listCases takes a supplier of the user name, and the saved case ID must be among pat's
        // cases.
        List<String> cases = Arrays.asList(adapter.listCases(() -> "pat", session.getRulebase()));
        assertTrue(cases.contains(caseId), cases + " has no " + caseId);

        // One save gives exactly one report, for the Eligible field, whose XML mentions the
        // outcome attribute.
        List<DecisionReportXML> reports = SiebelStandIn.getDecisionReports();
        assertEquals(1, reports.size());
        assertEquals("Eligible", reports.get(0).getFieldName());
        assertTrue(reports.get(0).getXml().contains("b_eligible"), reports.get(0).getXml());

        InterviewSession loaded = engine.createSession(session.getRulebase(), "en-US");
        // A new adapter and a new session load the case through CASE_ID_PARAM. The income 750.0
        // and b_eligible TRUE must both come back, so outcomes are restored as well as inputs.
        TransactionResult result = adapter("pat").seedData(loaded, Collections.singletonMap(SiebelDataAdapter.CASE_ID_PARAM, caseId));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(750.0, ((Number) value(loaded, "a_income")).doubleValue());
        assertEquals(Boolean.TRUE, value(loaded, "b_eligible"));

        // another user may not load the case
        TransactionResult refused = adapter("sam").seedData(engine.createSession(session.getRulebase(), "en-US"),
            Collections.singletonMap(SiebelDataAdapter.CASE_ID_PARAM, caseId));
        // Pat's case ID given to an adapter authorised as sam must give a failed transaction
        // rather than data.
        assertFalse(refused.isSuccess());
    }

    @Test
    public void aSessionOfAnotherMappingIsNotLoadedAndItsMappingNotSaved()
    {
        SiebelStandIn.putMapping(contactMapping());
        Mapping other = contactMapping();
        other.setMappingName("OTHER");
        SiebelStandIn.putMapping(other);
        PolicyAutomationSession foreign = new PolicyAutomationSession();
        foreign.setUserID("pat");
        foreign.setAssociatedConfiguration("OTHER");
        foreign.setListOfPolicyAutomationSessionEntity(new PolicyAutomationSessionEntity[0]);
        // A session for pat under the mapping OTHER, with an empty entity list; saveSessions
        // returns the id used in the case ID below.
        String foreignId = SiebelStandIn.saveSessions(new PolicyAutomationSession[] { foreign }, null);
        SiebelDataAdapter adapter = adapter("pat");
        InterviewSession session = session("benefits", 750.0);

        // Loading that session through a case ID that names CONTACT throws. The message says the
        // session was not created for the rulebase, so the session's own mapping is checked
        // against the one requested.
        PluginException refused = assertThrows(PluginException.class, () -> adapter.load(() -> "pat", foreignId + ",pat,,CONTACT", session.getRulebase()));
        assertTrue(refused.getMessage().contains("was not created for rulebase"), refused.getMessage());
        adapter.save(() -> "pat", ",pat,1-ABC,CONTACT", session);
        // reset emptied the report list, so get(0) is this save's report, and it is recorded under
        // CONTACT even though OTHER is also present.
        assertEquals("CONTACT", SiebelStandIn.getDecisionReports().get(0).getConfigurationName());
    }

    private static String resource(String name) throws Exception
    {
        try (InputStream in = SiebelDataAdapterTest.class.getResourceAsStream(name))
        {
            // Drops the first XML declaration from the resource text and keeps the rest unchanged.
            // A missing resource leaves in null, and readAllBytes then throws a
            // NullPointerException.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("<\\?xml[^>]*\\?>", "");
        }
    }

    @Test
    public void loadsAndSavesThroughIntegrationObjects() throws Exception
    {
        SiebelStandIn.putIOMetadata("CONTACTIO", resource("/siebel/contact-io-metadata.xml"), true);
        // Object 1-ABC holds one contact with a name, an income of 1500 and a single child;
        // loading it should give a_income 1500 and a_children 1.
        SiebelStandIn.putIODocument("1-ABC", "<ListOfOPAContactIO xmlns=\"http://www.siebel.com/xml/OPA Contact IO\"><Contact>"
            + "<Name>Pat</Name><Income>1500</Income><ListOfChild><Child><ChildName>Ann</ChildName><Age>12</Age></Child>"
            + "</ListOfChild></Contact></ListOfOPAContactIO>");
        SiebelDataAdapter adapter = adapter("pat");
        InterviewRulebase rb = engine.getRulebaseService().getRulebase("benefitsio", (byte) 114);
        InterviewSession session = engine.createSession(rb, "en-US");

        // The case ID leaves the session field empty and names object 1-ABC under CONTACTIO, so
        // the data comes from the integration object document set above.
        TransactionResult result = adapter.seedData(session, Collections.singletonMap(SiebelDataAdapter.CASE_ID_PARAM, ",pat,1-ABC,CONTACTIO"));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(1500.0, ((Number) value(session, "a_income")).doubleValue());
        assertEquals(1.0, ((Number) value(session, "a_children")).doubleValue());

        TransactionResult saved = adapter.submitData(session);
        assertTrue(saved.isSuccess(), errors(saved));
        // The first field of the new case ID is the object id under which the written document and
        // the session data are stored. The income, the child's name and the attribute name
        // a_income must all be found there.
        String objectId = adapter.getCaseID().split(",")[0];
        String document = SiebelStandIn.getIODocument(objectId);
        assertTrue(document.contains("<Income>1500</Income>") && document.contains("<ChildName>Ann</ChildName>"), document);
        assertTrue(SiebelStandIn.getIOSessionData(objectId).contains("<AttributeName>a_income</AttributeName>"));

        // the service's error for an unknown object fails the load
        PluginException failed = assertThrows(PluginException.class, () -> adapter("pat").load(() -> "pat", ",pat,1-NONE,CONTACTIO", rb));
        // The service's message is carried by the cause, so the check looks at getCause rather
        // than the PluginException's own message.
        assertTrue(String.valueOf(failed.getCause()).contains("No object with id 1-NONE"), String.valueOf(failed.getCause()));
        // another user may not load the case
        assertThrows(PluginException.class, () -> adapter("sam").load(() -> "sam", ",pat,1-ABC,CONTACTIO", rb));
    }

    @Test
    public void integrationObjectFieldOfAnotherTypeIsNotLoaded() throws Exception
    {
        // the Siebel field Name holds a number; the attribute t_name is text
        SiebelStandIn.putIOMetadata("CONTACTIO", resource("/siebel/contact-io-metadata.xml").replace(
            "DTYPE_TEXT</ExternalDataType><Name>Name<", "DTYPE_NUMBER</ExternalDataType><Name>Name<"), true);
        SiebelStandIn.putIODocument("1-ABC", "<ListOfOPAContactIO xmlns=\"http://www.siebel.com/xml/OPA Contact IO\"><Contact>"
            + "<Name>42</Name><Income>1500</Income></Contact></ListOfOPAContactIO>");
        InterviewSession session = engine.createSession(engine.getRulebaseService().getRulebase("benefitsio", (byte) 114), "en-US");

        TransactionResult result = adapter("pat").seedData(session, Collections.singletonMap(SiebelDataAdapter.CASE_ID_PARAM, ",pat,1-ABC,CONTACTIO"));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(1500.0, ((Number) value(session, "a_income")).doubleValue());
        // A field whose type does not match is left out without failing the load: the income is
        // still set and t_name stays null.
        assertNull(value(session, "t_name"));
    }

    @Test
    public void preseedsANewInterviewSessionFromTheUrlParameter()
    {
        SiebelStandIn.putMapping(contactMapping());
        InterviewSession source = session("benefits", 750.0);
        // a session saved for the Siebel object 1-ABC
        adapter("pat").save(() -> "pat", ",pat,1-ABC,CONTACT", source);
        String objectId = "1-ABC";

        InterviewSession created = engine.createSession(source.getRulebase(), "en-US");
        // A dynamic proxy stands for SessionContext: getAuthorizedUser answers pat and every other
        // method returns null.
        SessionContext context = (SessionContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SessionContext.class },
            (proxy, method, args) -> method.getName().equals("getAuthorizedUser") ? "pat" : null);
        // Fires the creation event with a start URI carrying preseedId=1-ABC; the income check
        // shows the handler loaded the saved data into created.
        new PreseedOnSessionCreatedHandler().handleEvent(this,
            new OnInterviewSessionCreatedEvent(context, new URI("startsession/benefits/en-US?preseedId=" + objectId), created));
        assertEquals(750.0, ((Number) value(created, "a_income")).doubleValue());
    }

    @Test
    public void seedsANewInterviewSessionFromThePreseedParameter()
    {
        SiebelStandIn.putMapping(contactMapping());
        InterviewSession source = session("benefits", 750.0);
        adapter("pat").save(() -> "pat", ",pat,1-ABC,CONTACT", source);

        InterviewSession created = engine.createSession(source.getRulebase(), "en-US");
        // This call passes the key preseedID with the bare object id instead of CASE_ID_PARAM with
        // a full case ID.
        TransactionResult result = adapter("pat").seedData(created, Collections.singletonMap("preseedID", "1-ABC"));
        assertTrue(result.isSuccess(), errors(result));
        // Unlike the earlier checks, the value is not converted through Number, so the loaded
        // income must be a Double equal to 750.0.
        assertEquals(750.0, value(created, "a_income"));
    }
}
