package com.oracle.determinations.engine.json;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.contract.JSONSchema;
import com.oracle.determinations.util.contract.ModuleContractInterface;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

/**
 * Assesses an Input JSON relative to a contract
 */
public class JSONAssess
{
    /**
     * Loads the Input JSON into a new session, runs the rules and writes the Output JSON
     * @param jw the writer to which any output is sent
     * @param policyModel the rulebase to use for Assessment
     * @param contract the contract to use for Assessment
     * @param input the Input JSON object to be processed into a session
     */
    public static void assess(JSONWriter jw, Rulebase policyModel, ModuleContractInterface contract, JSONObject input)
    {
        // Each call works on its own new session, so nothing carries over between assessments.
        Session session = new Session(policyModel);

        // Parse input JSON into session
        JSONSchema inputSchema = contract.getInputSchema();
        // Validation walks the input and calls the importer for each visited value, so the
        // session's attributes and child instances are filled in as the input is validated.
        inputSchema.validate(null, input, new JSONSessionImporter(session));

        // The rules run only after the whole input is loaded. The exporter then reads the inferred
        // values from the same session.
        session.think();

        // Write output JSON
        JSONSessionExporter.writeSession(jw, session, contract.getOutputSchema());
    }
}
