/*
 * Tests the JSON path into and out of a rule session. A module contract is built from an input
 * schema and an output schema. The input schema's validate walks a JSON case with a
 * JSONSessionImporter, which loads it into a session, and think runs the rules.
 * JSONSessionExporter then writes attributes back out as the output schema lays them down. One
 * test round-trips a case through two sessions, one reads the outcome JSON that JSONAssess writes,
 * and one expects a value that breaks its schema's format to be rejected as an invalid request.
 */
package com.oracle.determinations.engine.json;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.engine.EngineTestModel;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.contract.ModuleContractInterface;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * Session data in and out as JSON through a module contract, and JSONAssess.
 */
public class JSONSessionDataTest
{
    /**
     * Each property maps a JSON field to an attribute through its attribute key. children is an
     * array whose items become instances of the children relationship, each with its own name and
     * age attributes.
     */
    private static final String CASE_SCHEMA =
        "{\"type\": \"object\", \"properties\": {"
        + "\"income\": {\"type\": \"number\", \"attribute\": \"a_income\"},"
        + "\"name\": {\"type\": \"string\", \"attribute\": \"t_name\"},"
        + "\"children\": {\"type\": \"array\", \"relationship\": \"children\", \"items\": {\"type\": \"object\", \"properties\": {"
        + "   \"name\": {\"type\": \"string\", \"attribute\": \"c_name\"},"
        + "   \"age\": {\"type\": \"number\", \"attribute\": \"c_age\"}}}}}}";

    /**
     * Holds only outcome fields; eligible and bonus are not in the case schema, so their values
     * can only come from the rules.
     */
    private static final String OUTCOME_SCHEMA =
        "{\"type\": \"object\", \"properties\": {"
        + "\"eligible\": {\"type\": \"boolean\", \"attribute\": \"b_eligible\"},"
        + "\"bonus\": {\"type\": \"number\", \"attribute\": \"a_bonus\"}}}";

    /**
     * The two schema strings are spliced into the JSON text as they stand, so each must be one
     * complete JSON object.
     */
    private static ModuleContractInterface contract(String input, String output)
    {
        return ModuleContractInterface.fromJSON(new JSONObject(
            "{\"name\": \"assess\", \"input\": " + input + ", \"output\": " + output + "}"));
    }

    @Test
    public void exportedCaseImportsIntoANewSessionUnchanged() throws Exception
    {
        Rulebase rb = EngineTestModel.load();
        ModuleContractInterface caseContract = contract(CASE_SCHEMA, CASE_SCHEMA);
        JSONObject input = new JSONObject("{\"income\": 1500, \"name\": \"Pat\", \"children\": [{\"name\": \"Ann\", \"age\": 12}, {\"name\": \"Bob\", \"age\": 20}]}");

        Session first = new Session(rb);
        caseContract.getInputSchema().validate(null, input, new JSONSessionImporter(first));
        first.think();
        StringWriter exported = new StringWriter();
        // Using the case schema as output writes the same fields that were read in, so the export
        // can be fed back as input below.
        JSONSessionExporter.writeSession(new JSONWriter(exported), first, caseContract.getOutputSchema());

        Session second = new Session(rb);
        // The export is parsed afresh and loaded into a second session, so nothing reaches the
        // second session except the JSON text.
        caseContract.getInputSchema().validate(null, new JSONObject(exported.toString()), new JSONSessionImporter(second));
        second.think();
        EntityInstance global = second.getGlobalEntityInstance();
        assertEquals(1500.0, ((Number) global.getAttributeValue("a_income")).doubleValue());
        assertEquals("Pat", global.getAttributeValue("t_name"));
        assertEquals(2, second.getEntityInstances(rb.getEntity("child")).size());
        // b_eligible is absent from the input, so this value comes from the rules run by think on
        // the imported data.
        assertEquals(Boolean.TRUE, global.getAttributeValue("b_eligible"));

        StringWriter again = new StringWriter();
        JSONSessionExporter.writeSession(new JSONWriter(again), second, caseContract.getOutputSchema());
        // Both sides are parsed and printed again through JSONObject, so the comparison is of JSON
        // content and not of the writer's spacing. Equal text means a second round trip changes
        // nothing.
        assertEquals(new JSONObject(exported.toString()).toString(), new JSONObject(again.toString()).toString());
    }

    @Test
    public void assessReturnsTheOutcomesOfTheContract() throws Exception
    {
        Rulebase rb = EngineTestModel.load();
        StringWriter out = new StringWriter();
        JSONAssess.assess(new JSONWriter(out), rb, contract(CASE_SCHEMA, OUTCOME_SCHEMA), new JSONObject("{\"income\": 800}"));
        JSONObject result = new JSONObject(out.toString());
        assertFalse(result.getBoolean("eligible"));
        // Only income is given, so there are no children. The test model's rules are expected to
        // give a bonus of 80 for an income of 800, compared within a tiny tolerance because the
        // value is a double.
        assertEquals(80.0, result.getDouble("bonus"), 1e-9);
    }

    @Test
    public void aValueOfTheWrongFormIsAnInvalidRequest() throws Exception
    {
        Rulebase rb = EngineTestModel.load();
        StringWriter out = new StringWriter();
        String dateCase = "{\"type\": \"object\", \"properties\": {\"born\": {\"type\": \"string\", \"format\": \"date\", \"attribute\": \"d_birth\"}}}";
        // The value has the right type, string, but not the date format, so the rejection has to
        // come from the format check.
        InvalidRequestException ex = assertThrows(InvalidRequestException.class, () ->
            JSONAssess.assess(new JSONWriter(out), rb, contract(dateCase, OUTCOME_SCHEMA), new JSONObject("{\"born\": \"not a date\"}")));
        // The message must name the failing field in quotes.
        assertTrue(ex.getMessage().contains("\"born\""), ex.getMessage());
    }
}
