/*
 * Runs the assess API over one case or an array of cases, writing results as JSON to the caller's
 * Writer, and builds a Swagger 2.0 document for a policy model's contract. Assessment failures all
 * leave as SwaggerException: bad JSON or schema failures become InvalidRequestException,
 * SwaggerExceptions pass through, and anything else gets the generic message. getSwaggerJSON
 * derives host and base path from the request, then adds a single and a batch POST path, with
 * matching schema definitions, for each contract interface.
 */
package com.oracle.determinations.server.swagger;

import com.oracle.determinations.engine.json.InvalidRequestException;
import com.oracle.determinations.engine.json.JSONAssess;
import com.oracle.determinations.engine.json.SwaggerException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSRequest;
import com.oracle.determinations.util.contract.ModuleContract;
import com.oracle.determinations.util.contract.ModuleContractInterface;
import com.oracle.determinations.util.contract.SchemaValidationException;
import com.oracle.determinations.util.json.JSONArray;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.w3c.encoding.URLUTF8Encoder;

import java.io.Writer;

/**
 * Runs the assess API and formats the API result.
 *
 */
public class SwaggerAssess {
    public static void assess(Writer writer, InterviewRulebase policyModel, ModuleContractInterface contract, JSONObject input) {
        // The JSONWriter is closed when the block ends, including when assessment throws.
        try (JSONWriter jw = new JSONWriter(writer)) {
            JSONAssess.assess(jw, policyModel.getRulebase(), contract, input);
        } catch (JSONException | SchemaValidationException ex) {
            throw new InvalidRequestException(ex);
        } catch (SwaggerException ex) {
            // Must come before the catch-all so SwaggerExceptions from assessment keep their own
            // status and message.
            throw ex;
        } catch (Exception ex) {
            // Any other failure is wrapped under the generic message, keeping the cause.
            throw new SwaggerException(SwaggerException.GENERIC_ERROR_MESSAGE, ex);
        }
    }

    public static void batchAssess(Writer writer, InterviewRulebase policyModel, ModuleContractInterface contract, JSONArray input) {
        try (JSONWriter jw = new JSONWriter(writer)) {
            // Results go into one JSON array, in input order.
            jw.array();
            for (int i = 0; i < input.length(); ++i) {
                try {
                    // Every case writes into the shared array, so when case 3 fails, cases 1 and 2
                    // have already been passed to the JSONWriter.
                    JSONAssess.assess(jw, policyModel.getRulebase(), contract, input.getJSONObject(i));
                } catch (JSONException | SchemaValidationException | InvalidRequestException ex) {
                    // Case numbers are one-based: index 0 is reported as case #1.
                    // InvalidRequestException is caught here too so its message gains the case
                    // number.
                    throw new InvalidRequestException("Error processing case #" + (i + 1) + ": " + ex.getMessage(), ex);
                } catch (SwaggerException ex) {
                    // Other SwaggerExceptions are rewrapped as a base SwaggerException carrying
                    // the case number, with the original as cause.
                    throw new SwaggerException("Error processing case #" + (i + 1) + ": " + ex.getMessage(), ex);
                }
            }
            jw.endArray();
        } catch (SwaggerException ex) {
            // The case-level exceptions built above leave without the generic wrapping.
            throw ex;
        } catch (Exception ex) {
            throw new SwaggerException(SwaggerException.GENERIC_ERROR_MESSAGE, ex);
        }
    }

    public static void getSwaggerJSON(Writer writer, InterviewRulebase policyModel, DSRequest request) {
        ModuleContract contract = policyModel.getContract();

        String host = request.getServerName();
        String scheme = request.getScheme();

        // A port is added only when it differs from the scheme's default: https on 8443 gives
        // host:8443, https on 443 the bare host. Schemes other than http and https never get a
        // port.
        if ((scheme.equals("http") && request.getServerPort() != 80) || (scheme.equals("https") && request.getServerPort() != 443)) {
            host += ":" + request.getServerPort();
        }

        // basePath is the virtual context path, then /v2/, then the URL-encoded rulebase name;
        // schemes lists only the request's own scheme.
        JSONObject swagger = new JSONObject()
            .put("swagger", "2.0")
            .put("info", new JSONObject()
                .put("version", contract.getVersion()))
            .put("host", host)
            .put("basePath", request.getVirtualContextPath() + "/v2/" + URLUTF8Encoder.encode(request.getOPAURI().getRulebase()))
            .append("schemes", scheme)
            .append("consumes", "application/json")
            .append("produces", "application/json");

        // Error schema with required code and message strings, referenced by every operation's
        // default response.
        JSONObject definitions = new JSONObject()
            .put("Error", new JSONObject()
                .append("required", "code")
                .append("required", "message")
                .put("properties", new JSONObject()
                    .put("code", new JSONObject()
                        .put("type", "string"))
                    .put("message", new JSONObject()
                        .put("type", "string"))));

        JSONObject paths = new JSONObject();

        for (ModuleContractInterface iface : contract.getInterfaces()) {
            // An unnamed interface takes its definition prefix from the rulebase name with spaces
            // removed, so "My Rules" yields MyRulesInput, MyRulesOutput and so on.
            String defName = iface.getName().length() > 0 ? iface.getName() : request.getOPAURI().getRulebase().replaceAll(" ", "");

            // Single-case POST: one required body of the Input schema, answered by Output on 200
            // or Error otherwise.
            JSONObject operationSingle = new JSONObject()
                .put("post", new JSONObject()
                    .append("parameters", new JSONObject()
                        .put("in", "body")
                        .put("name", "body")
                        .put("required", true)
                        .put("schema", makeSchemaRef(defName + "Input")))
                    .put("responses", new JSONObject()
                        .put("200", new JSONObject()
                            .put("schema", makeSchemaRef(defName + "Output")))
                        .put("default", new JSONObject()
                            .put("schema", makeSchemaRef("Error")))));

            // Mirrors the single operation using the array-typed BatchInput and BatchOutput
            // definitions.
            JSONObject operationBatch = new JSONObject()
                .put("post", new JSONObject()
                    .append("parameters", new JSONObject()
                        .put("in", "body")
                        .put("name", "body")
                        .put("required", true)
                        .put("schema", makeSchemaRef(defName + "BatchInput")))
                    .put("responses", new JSONObject()
                        .put("200", new JSONObject()
                            .put("schema", makeSchemaRef(defName + "BatchOutput")))
                        .put("default", new JSONObject()
                            .put("schema", makeSchemaRef("Error")))));

            // An interface named "check" gets paths /check and /check/batch; an unnamed one gets /
            // and /batch.
            String batchPath = iface.getName().length() > 0 ? "/" + iface.getName() : "";
            batchPath += "/batch";

            paths
                .put("/" + iface.getName(), operationSingle)
                .put(batchPath, operationBatch);

            // Batch definitions are arrays whose items reference the per-case Input and Output
            // definitions added alongside them.
            definitions
                .put(defName + "Input", iface.getInputSchema().getSwaggerSchema())
                .put(defName + "Output", iface.getOutputSchema().getSwaggerSchema())
                .put(defName + "BatchInput", new JSONObject()
                    .put("type", "array")
                    .put("items", makeSchemaRef(defName + "Input")))
                .put(defName + "BatchOutput", new JSONObject()
                    .put("type", "array")
                    .put("items", makeSchemaRef(defName + "Output")));
        }

        swagger
            .put("paths", paths)
            .put("definitions", definitions);

        // Writes the finished document to the caller's writer with an indent factor of 4.
        swagger.write(writer, 4, 0);
    }

    /**
     * Builds a reference into this document's definitions: "Error" gives {"$ref":
     * "#/definitions/Error"}.
     */
    private static JSONObject makeSchemaRef(String refName) {
        return new JSONObject().put("$ref", "#/definitions/" + refName);
    }
}
