/*
 * Exercises a policy-model session from input to output. Each test builds a Session from the
 * shared test model, or from a zipped copy with one file replaced, sets values on the global
 * instance, calls think(), then checks inferred values, a decision report, the next question,
 * listener events or a serialized form. Inferred values are read only after think(), so every test
 * keeps the order set, think, assert. The serialization tests write with one API and then either
 * read the output back into a fresh Session or search its text, so both sides must agree on the
 * format.
 */
package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.engine.exceptions.UnsupportedRulebaseVersionException;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.xds.DecisionReportTarget;
import com.oracle.determinations.util.xds.SessionData;
import com.oracle.determinations.util.xds.SessionIO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Decision report, next question, value checks, enumeration filters, rule scripts and session data
 * export/import on the test policy model.
 */
public class SessionJobsTest
{
    /**
     * Each call builds a new Session, so no entered values carry over between tests.
     */
    private static Session newSession() throws Exception
    {
        return new Session(EngineTestModel.load(), "en-US");
    }

    @Test
    public void decisionReportNamesTheBaseAttributesOfTheRuleUsed() throws Exception
    {
        Session session = newSession();
        EntityInstance global = session.getGlobalEntityInstance();
        global.setAttributeValue("a_income", 1500.0);
        // Setting a value does not infer anything by itself; think() must run before b_eligible or
        // its report can be read.
        session.think();

        Attribute eligible = global.getEntity().getAttribute("b_eligible");
        DecisionReportNode eligibleNode = eligible.getDecisionReport(global);
        assertSame(eligible, eligibleNode.getAttribute());
        // Collects the names of the report node's direct children. With only income set, exactly
        // a_income is expected, so a report that also listed attributes the rule did not use fails
        // here.
        List<String> used = new ArrayList<String>();
        for (DecisionReportNode child : eligibleNode.getChildren())
        {
            used.add(child.getAttribute().getName());
        }
        assertEquals(List.of("a_income"), used);
        assertEquals("The person is eligible.", eligibleNode.getCurrentText());
    }

    @Test
    public void nextQuestionIsTheUnknownBaseAttribute() throws Exception
    {
        Session session = newSession();
        EntityInstance global = session.getGlobalEntityInstance();
        Attribute eligible = global.getEntity().getAttribute("b_eligible");
        // With nothing entered, think() leaves the goal unknown (null), and that is the
        // precondition for asking a question.
        session.think();
        assertNull(global.getAttributeValue("b_eligible"));

        // The question is expected to point at the base attribute the goal still lacks, which in
        // this model is a_income.
        Question question = eligible.getNextQuestion(global);
        assertEquals("a_income", question.getAttribute().getName());
        assertEquals("What is the person's income?", question.getQuestionText());

        // Any known income settles b_eligible, 10.0 included. Asking for the next question on a
        // known goal is expected to throw rather than return null.
        global.setAttributeValue("a_income", 10.0);
        session.think();
        assertThrows(IllegalStateException.class, () -> eligible.getNextQuestion(global), "nothing left to ask once the goal is known");
    }

    @Test
    public void valuesOfTheWrongTypeAreRefused() throws Exception
    {
        Session session = newSession();
        EntityInstance global = session.getGlobalEntityInstance();
        // Each case pairs an attribute with a value of another type: text into a number, a number
        // into text, text into a date, and text into a boolean.
        assertThrows(RuntimeException.class, () -> global.setAttributeValue("a_income", "a lot"));
        assertThrows(RuntimeException.class, () -> global.setAttributeValue("t_name", 12.0));
        assertThrows(RuntimeException.class, () -> global.setAttributeValue("d_birth", "yesterday"));
        assertThrows(RuntimeException.class, () -> global.setAttributeValue("b_eligible", "yes"));
        // A refused set must leave the attribute unknown rather than partly written.
        assertNull(global.getAttributeValue("a_income"));
        assertNull(global.getAttributeValue("t_name"));
    }

    @Test
    public void numbersFormattedWithoutGroupingSeparatorsParseBack() throws Exception
    {
        // Replaces formatter-config.xml with one whose grouping-separators setting is blank. The
        // asserts then expect 1234567.5 to print with no separators and to parse back to the same
        // double within 1e-9.
        Rulebase rb = RulebaseLoader.loadRulebase(EngineTestModel.zip("formatter-config.xml", "<formatter-config grouping-separators=\"\"/>"));
        Formatter formatter = new Session(rb, "en-US").getFormatter();
        String text = formatter.format(AttributeType.NUMBER, 1234567.5, null, null);
        assertEquals("1234567.5", text);
        assertEquals(1234567.5, ((Number) formatter.parse(AttributeType.NUMBER, text, null)).doubleValue(), 1e-9);
    }

    @Test
    public void aValueTheEnumerationFilterNoLongerAllowsIsReset() throws Exception
    {
        Session session = newSession();
        EntityInstance global = session.getGlobalEntityInstance();
        final List<AttributeValueResetEvent> resets = new ArrayList<AttributeValueResetEvent>();
        // The listener records each reset event, so the test can count them and read the dropped
        // value and the filtering attribute.
        session.addEventListener(new com.oracle.determinations.engine.util.AttributeValueResetListener()
        {
            public void handle(AttributeValueResetEvent e)
            {
                resets.add(e);
            }
        });
        // With colour red, scarlet is an allowed shade, so think() keeps it.
        global.setAttributeValue("t_colour", "red");
        global.setAttributeValue("t_shade", "scarlet");
        session.think();
        assertEquals("scarlet", global.getAttributeValue("t_shade"));

        // Switching to blue makes scarlet disallowed. think() must clear t_shade and fire exactly
        // one event that carries the old value and names t_colour as the filter.
        global.setAttributeValue("t_colour", "blue");
        session.think();
        assertNull(global.getAttributeValue("t_shade"));
        assertEquals(1, resets.size());
        assertEquals("scarlet", resets.get(0).getValue());
        assertEquals("t_colour", resets.get(0).getFilterAttribute().getName());
    }

    @Test
    public void ruleScriptsRunThroughGraalJavaScript() throws Exception
    {
        Session session = newSession();
        EntityInstance global = session.getGlobalEntityInstance();
        // a_bonus comes from a rule script. Income 1500 gives 150 and income 2000 gives 200, which
        // shows the script runs again when its input changes between think() calls.
        global.setAttributeValue("a_income", 1500.0);
        session.think();
        assertEquals(150.0, ((Number) global.getAttributeValue("a_bonus")).doubleValue(), 1e-9);

        global.setAttributeValue("a_income", 2000.0);
        session.think();
        assertEquals(200.0, ((Number) global.getAttributeValue("a_bonus")).doubleValue(), 1e-9);
    }

    @Test
    public void aRuleScriptWritingNullInfersUncertain() throws Exception
    {
        // The header comment declares a_bonus as the script's output and a_income as its input. A
        // negative income assigns null; any other income assigns undefined.
        String script = "// RuleScript(a_bonus) <- (a_income)\n"
            + "function calculateBonus(global) {\n"
            + "    global.a_bonus = global.a_income < 0 ? null : undefined;\n"
            + "}\n";
        // The session runs on the test model with scripts/bonus.js replaced by the script above.
        Session session = new Session(RulebaseLoader.loadRulebase(EngineTestModel.zip("scripts/bonus.js", script)), "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        global.setAttributeValue("a_income", -5.0);
        session.think();
        // Writing null must give the Uncertain singleton, checked by identity. Writing undefined
        // must leave a_bonus unknown (null).
        assertSame(Uncertain.INSTANCE, global.getAttributeValue("a_bonus"));

        global.setAttributeValue("a_income", 5.0);
        session.think();
        assertNull(global.getAttributeValue("a_bonus"));
    }

    @Test
    public void sessionDataExportAndImportRoundTrip() throws Exception
    {
        // Both sessions use one Rulebase, so the copy resolves entity and attribute names against
        // the same model.
        Rulebase rb = EngineTestModel.load();
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        Entity child = rb.getEntity("child");
        global.setAttributeValue("a_income", 1500.0);
        // The name contains XML-special characters, so the export must escape them and the import
        // must restore them exactly.
        global.setAttributeValue("t_name", "Pat <& Co>");
        global.setAttributeValue("d_birth", YearMonthDay.fromString("1990-05-01"));
        EntityInstance ann = session.createEntityInstance(child, global);
        // Child values are set through the Attribute objects with the instance passed in, not
        // through setters that take an attribute name.
        child.getAttribute("c_name").setValue(ann, "Ann");
        child.getAttribute("c_age").setValue(ann, 12.0);
        // Containment of child is marked complete before export, and after import the copy is
        // expected to count exactly one child.
        global.markContainmentComplete(true, child);
        session.think();

        StringWriter xml = new StringWriter();
        XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml);
        session.exportSessionData(writer, false);
        writer.close();

        Session copy = new Session(rb, "en-US");
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml.toString()));
        copy.importSessionData(reader);
        // b_eligible, b_minor and a_child_count are checked after the copy's own think(), so they
        // show the import rebuilt the inputs that inference needs.
        copy.think();

        EntityInstance copyGlobal = copy.getGlobalEntityInstance();
        assertEquals(1500.0, ((Number) copyGlobal.getAttributeValue("a_income")).doubleValue());
        assertEquals("Pat <& Co>", copyGlobal.getAttributeValue("t_name"));
        assertEquals(global.getAttributeValue("d_birth"), copyGlobal.getAttributeValue("d_birth"));
        assertEquals(Boolean.TRUE, copyGlobal.getAttributeValue("b_eligible"));
        List<EntityInstance> children = copy.getEntityInstances(child);
        assertEquals(1, children.size());
        assertEquals("Ann", children.get(0).getAttributeValue("c_name"));
        assertEquals(Boolean.TRUE, children.get(0).getAttributeValue("b_minor"));
        assertEquals(1.0, ((Number) copyGlobal.getAttributeValue("a_child_count")).doubleValue());
    }

    @Test
    public void xdsExportWritesTheUserEnteredValues() throws Exception
    {
        Session session = newSession();
        session.getGlobalEntityInstance().setAttributeValue("a_income", 1500.0);
        session.think();
        StringWriter xds = new StringWriter();
        new SessionIO(session).writeXDS(xds);
        // The XDS text must contain the income element exactly as shown. t_name was never set and
        // must not appear at all; the failure message prints the whole document.
        assertTrue(xds.toString().contains("<attribute id=\"a_income\"><number-val>1500.0</number-val></attribute>"), xds.toString());
        assertFalse(xds.toString().contains("t_name"), xds.toString());
    }

    @Test
    public void jsonExportWritesADateFromACustomFunctionAsADay() throws Exception
    {
        // Edits the model text to declare a date attribute d_review beside a_bonus, and adds a
        // rule that concludes it from a custom function named review.
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"a_bonus\" type=\"number\"/>", "<attribute name=\"a_bonus\" type=\"number\"/><attribute name=\"d_review\" type=\"date\"/>")
            .replace("<rules module=\"main\">", "<rules module=\"main\"><conclude entity-id=\"global\" attr-id=\"d_review\"><value>"
                + "<custom-function return-type=\"date\"><string-value>review</string-value></custom-function></value></conclude>");
        Rulebase rb = RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml));
        // The handler ignores the declaration, the instance and the arguments, and always returns
        // the same fixed java.util.Date.
        rb.setCustomFunctionHandler((decl, instance, args) -> new java.util.Date(1700000000000L));
        Session session = new Session(rb, "en-US");
        session.think();
        StringWriter json = new StringWriter();
        // The rulebase's time zone is passed in, and the JSON is expected to hold d_review as a
        // plain day string with no time part.
        SessionUtils.exportSessionJSON(new com.oracle.determinations.util.json.JSONWriter(json), session, rb.getTimeZone(), true, false);
        assertTrue(json.toString().contains("\"d_review\":\"2023-11-14\""), json.toString());
    }

    @Test
    public void xdsDocumentCarriesARequestedRelationshipReport() throws Exception
    {
        Rulebase rb = EngineTestModel.load();
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        // One child instance gives the children relationship a target to report on.
        session.createEntityInstance(rb.getEntity("child"), global);
        session.think();
        // Requests a single decision report whose target is the children relationship. The first
        // node inside the decision-report element must carry relation="children".
        Document doc = SessionIO.serializeSessionToDocument(session, new SessionData(session),
            new DecisionReportTarget[] {new DecisionReportTarget("children", DecisionReportTarget.RELATIONSHIP_TARGET)});
        Element report = (Element) doc.getElementsByTagName("decision-report").item(0);
        assertEquals("children", ((Element) report.getElementsByTagName("node").item(0)).getAttribute("relation"));
    }

    @Test
    public void aModelOfAnotherProductVersionIsRefused() throws Exception
    {
        // Changes the model's product-version. Loading must then fail, and the message must name
        // the accepted pattern '12.2.*'.
        String older = EngineTestModel.read("rulebase.xml").replace("product-version=\"12.2.17.0\"", "product-version=\"12.1.0.0\"");
        UnsupportedRulebaseVersionException ex = assertThrows(UnsupportedRulebaseVersionException.class,
            () -> RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", older)));
        assertTrue(ex.getMessage().contains("'12.2.*'"), ex.getMessage());
    }

    @Test
    public void legacySessionDataWithNoChildEntityImports() throws Exception
    {
        // Hand-written session data with an income on the global instance and a children relation
        // whose one relationship has state unknown and no child entities. The import must succeed,
        // and at income 1500 the goal still infers true.
        String xml = "<session xmlns=\"http://oracle.com/determinations/engine/relational/session\">"
            + "<entity name=\"global\"><instance label=\"global\"><attribute id=\"a_income\"><number-val>1500</number-val></attribute></instance></entity>"
            + "<relation entity=\"global\" name=\"children\"><relationship source=\"global\" state=\"unknown\"/></relation></session>";
        Session session = new Session(EngineTestModel.load(), "en-US");
        session.importSessionData(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
        session.think();
        assertEquals(Boolean.TRUE, session.getGlobalEntityInstance().getAttributeValue("b_eligible"));
    }

    @Test
    public void aTemporalValueWithANumericChangeSerializesAndReadsBack() throws Exception
    {
        // The base value is 1.0, with one change point to 2.0 at 2020-01-01.
        YearMonthDay date = new YearMonthDay(2020, 1, 1);
        List<ChangePoint> changes = new ArrayList<ChangePoint>();
        changes.add(new ChangePoint(date, 2.0));
        TemporalValue value = new TemporalValue(1.0, changes);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips the value through Java serialization in a byte array. The copy must give 2.0
        // at the change date and be equal to the original.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(value);
        }
        TemporalValue copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
        {
            copy = (TemporalValue) in.readObject();
        }
        assertEquals(2.0, copy.valueAtDate(date));
        assertEquals(value, copy);
    }
}
