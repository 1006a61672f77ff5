/*
 * Checks that session-data XML applied through one manager changes the same engine session across
 * calls, and that the update the manager writes back carries the inferred results. A rulebase is
 * built by zipping the test model folder in memory and loading it. update builds a session
 * document with an income and one child instance per age, and result serialises the manager's
 * current update through a StAX writer. The first test applies its documents in order to one
 * session and manager, so each step depends on the state the previous one left.
 */
package com.oracle.determinations.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;

/**
 * Session data XML applied to a session that lives on between updates, as the debugger does it:
 * changed values, removed and added instances reach the engine, and the results come back.
 */
public class SessionEngineXmlManagerTest {

    /**
     * Finds the folder holding rulebase.xml on the test classpath, zips every regular file beneath
     * it, and loads the rulebase from the in-memory bytes.
     */
    private static Rulebase rulebase() throws Exception {
        Path dir = Paths.get(SessionEngineXmlManagerTest.class.getResource("/batch/model/rulebase.xml").toURI()).getParent();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The zip stream is closed by the try block before toByteArray is read at the return,
        // because closing writes the archive's central directory; reading earlier would give an
        // incomplete zip.
        try (Stream<Path> walk = Files.walk(dir); ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative to the model folder, and the platform separator is
                // swapped for '/' so names come out the same on every operating system.
                out.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
            }
        }
        return Rulebase.getRulebase(new java.io.ByteArrayInputStream(bytes.toByteArray()));
    }

    /**
     * Builds a document for session "s1" with the global income and a child entity holding one
     * instance per age. For example, update("900", "20") yields a single instance c1 aged 20. The
     * first test relies on a child missing from this list being deleted from the session.
     */
    private static String update(String income, String... childAges) {
        StringBuilder xml = new StringBuilder("<session-data id=\"s1\"><entity id=\"global\"><instance id=\"global\">"
                + "<attribute id=\"a_income\" type=\"number\"><number-val>" + income + "</number-val></attribute>"
                + "<entity id=\"child\" collected=\"true\">");
        // Instance ids are numbered from 1 by position, so the same child keeps the id c1 across
        // updates.
        for (int i = 0; i < childAges.length; i++) {
            xml.append("<instance id=\"c").append(i + 1).append("\"><attribute id=\"c_age\" type=\"number\"><number-val>")
               .append(childAges[i]).append("</number-val></attribute></instance>");
        }
        return xml.append("</entity></instance></entity></session-data>").toString();
    }

    /**
     * The writer is closed before the text is read, so the string holds the whole update element.
     */
    private static String result(SessionEngineXmlManager mgr) throws Exception {
        StringWriter text = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(text);
        mgr.writeSessionUpdateXml(writer);
        writer.close();
        return text.toString();
    }

    @Test
    public void updatesReachTheLivingSessionAndRemovedInstancesAreDeleted() throws Exception {
        // Each test builds a fresh session, so no state carries over between tests.
        Session session = new Session(rulebase());
        SessionEngineXmlManager mgr = new SessionEngineXmlManager(session, SessionSentenceText.EXCLUDE);

        // The first update gives income 1500 and children aged 10 and 30; the expected child count
        // is 2.0 and b_eligible is true.
        mgr.applySessionUpdateXml(new StringReader(update("1500", "10", "30")), new RuleEngineUpdater(session));
        String first = result(mgr);
        assertTrue(first.contains("<attribute id=\"a_child_count\" type=\"number\" inferred=\"true\" changed=\"true\"><number-val>2.0</number-val>"), first);
        assertTrue(first.contains("<attribute id=\"b_eligible\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>true</boolean-val>"), first);
        // Checks the engine itself, not only the written XML, holds both child instances.
        assertEquals(2, session.getRulebase().getEntity("child").getEntityInstances(session).size());

        // the second child is left out, the income changes and the first child turns 20
        mgr.applySessionUpdateXml(new StringReader(update("900", "20")), new RuleEngineUpdater(session));
        // c2 is absent from the second document, so the session should now hold one child.
        String second = result(mgr);
        assertEquals(1, session.getRulebase().getEntity("child").getEntityInstances(session).size());
        assertTrue(second.contains("<number-val>1.0</number-val>"), second);
        assertTrue(second.contains("<attribute id=\"b_eligible\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>false</boolean-val>"), second);
        // The per-instance result is written inside instance c1: at age 20, b_minor turns false.
        assertTrue(second.contains("<instance id=\"c1\"><attribute id=\"b_minor\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>false</boolean-val>"), second);
        // The update must have succeeded with nothing recorded in the manager's error list.
        assertTrue(mgr.getErrors().isEmpty(), mgr.getErrors().toString());

        // an update made for another session document is refused
        assertThrows(SessionDataUuidException.class,
                     () -> mgr.applySessionUpdateXml(new StringReader("<session-data id=\"s2\"/>"), new RuleEngineUpdater(session)));
    }

    @Test
    public void anEntityTheRulebaseDoesNotKnowIsSkipped() throws Exception {
        Session session = new Session(rulebase());
        SessionEngineXmlManager mgr = new SessionEngineXmlManager(session, SessionSentenceText.EXCLUDE);

        // Inserts a "pet" entity, which the rulebase lacks, inside the global instance after the
        // child entity. The known data must still apply, giving b_eligible true as with income
        // 1500 above.
        mgr.applySessionUpdateXml(new StringReader(update("1500", "10").replace("</entity></instance>",
                "</entity><entity id=\"pet\"><instance id=\"p1\"></instance></entity></instance>")), new RuleEngineUpdater(session));
        String result = result(mgr);
        assertTrue(result.contains("<attribute id=\"b_eligible\" type=\"boolean\" inferred=\"true\" changed=\"true\"><boolean-val>true</boolean-val>"), result);
    }

    @Test
    public void clientSessionDataReadsErrorDetailsAndCanBeSerialised() throws Exception {
        // Client-side data only, with no engine session involved.
        SessionData data = new SessionData();
        SessionDataXmlManager client = new SessionDataXmlManager(data, false);
        // The error set holds two errors; only the first has a detail element, so the reader must
        // accept an error with or without one.
        client.applySessionDataUpdateXml(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
                "<session-data id=\"s1\"><entity id=\"global\"><instance id=\"global\"></instance></entity>"
                + "<error-set><error message=\"first\"><detail>why</detail></error><error message=\"second\"></error></error-set></session-data>")));
        assertEquals(2, data.getErrorCount());
        assertEquals("why", ((ErrorData) data.getErrors().get(0)).getDetail());
        assertEquals("second", ((ErrorData) data.getErrors().get(1)).getMessage());

        // an instance numbered by the session, as the debugger adds one
        EntityInstanceData global = data.findEntityInstanceData("global", "global");
        // Adds a child instance that the data model numbers itself, the way the debugger adds one.
        global.getChildEntityInstanceSet("child").createEntityInstance(global);
        // The object is written to a discarded buffer; the test passes only if no exception is
        // thrown, since ObjectOutputStream throws when any reachable object is not serialisable.
        try (ObjectOutputStream out = new ObjectOutputStream(new ByteArrayOutputStream())) {
            out.writeObject(data);
        }
    }
}
