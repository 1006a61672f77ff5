/*
 * Checks the input schema of a module contract parsed from CONTRACT. validate walks a JSON value
 * against the schema and reports each object, array, item and leaf value to a JSONVisitor.
 * getSwaggerSchema renders the same schema without its attribute and relationship bindings. Each
 * test rebuilds the schema through input(), so no state is shared between tests. Recorder turns
 * visitor calls into strings, and the tests assert on the order of that list.
 */
package com.oracle.determinations.util.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.util.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JSONSchemaTest {

    /**
     * One interface with an empty name. Its input requires income and binds kids to a relationship
     * whose items hold an integer and a date-formatted string.
     */
    private static final String CONTRACT = "{\"version\": \"2\", \"interfaces\": [{\"name\": \"\","
            + " \"input\": {\"type\": \"object\", \"required\": [\"income\"], \"properties\": {"
            + "   \"income\": {\"type\": \"number\", \"attribute\": \"income\"},"
            + "   \"kids\": {\"type\": \"array\", \"relationship\": \"children\", \"items\": {\"type\": \"object\", \"properties\": {"
            + "       \"age\": {\"type\": \"integer\", \"attribute\": \"child_age\"},"
            + "       \"dob\": {\"type\": \"string\", \"format\": \"date\", \"attribute\": \"child_dob\"}}}},"
            + "   \"ok\": {\"type\": \"boolean\", \"attribute\": \"eligible\"}}},"
            + " \"output\": {\"type\": \"object\", \"properties\": {\"ok\": {\"type\": \"boolean\", \"attribute\": \"eligible\"}}}}]}";

    /** Records the visits as text. */
    private static final class Recorder implements JSONVisitor {
        final List<String> events = new ArrayList<String>();
        public void enterObject(String f, JSONSchemaObject s) { events.add("{" + f); }
        public void leaveObject(String f, JSONSchemaObject s) { events.add("}" + f); }
        /**
         * The relationship is part of the event text, so the expected list shows that kids is
         * bound to children.
         */
        public void enterArray(String f, JSONSchemaArray s) { events.add("[" + f + ":" + s.getRelationship()); }
        public void leaveArray(String f, JSONSchemaArray s) { events.add("]" + f); }
        public void enterArrayItem(JSONSchemaArray s) { events.add("item"); }
        public void leaveArrayItem(JSONSchemaArray s) { events.add("/item"); }
        public void stringValue(String f, String v, JSONSchemaString s) { events.add(s.getAttribute() + "=" + v + "(" + s.getFormat() + ")"); }
        public void numberValue(String f, Number v, JSONSchemaNumber s) { events.add(s.getAttribute() + "=" + v); }
        public void booleanValue(String f, boolean v, JSONSchemaBoolean s) { events.add(s.getAttribute() + "=" + v); }
    }

    private static JSONSchema input() {
        // Parses the whole contract on every call and looks up the interface by the empty name
        // used in CONTRACT.
        return ModuleContract.fromJSON(new JSONObject(CONTRACT)).getInterface("").getInputSchema();
    }

    @Test
    void validateVisitsValuesInSchemaOrder() {
        Recorder r = new Recorder();
        // The input keys arrive out of schema order and include extra, which has no schema entry.
        // The events follow the property order income, kids, ok, and extra gives no event. The
        // outer object and each item object are entered with a null field name.
        input().validate(null, new JSONObject("{\"ok\": true, \"extra\": 1, \"kids\": [{\"age\": 4, \"dob\": \"2020-01-02\"}], \"income\": 12.5}"), r);
        assertEquals(java.util.Arrays.asList("{null", "income=12.5", "[kids:children", "item", "{null", "child_age=4",
                "child_dob=2020-01-02(date)", "}null", "/item", "]kids", "eligible=true", "}null"), r.events);
    }

    @Test
    void missingRequiredWrongTypeAndFractionalIntegerFail() {
        // The first case lacks the required income. The second gives income as a string where a
        // number is expected.
        assertThrows(SchemaValidationException.class, () -> input().validate(null, new JSONObject("{\"ok\": true}"), new Recorder()));
        assertThrows(SchemaValidationException.class, () -> input().validate(null, new JSONObject("{\"income\": \"10\"}"), new Recorder()));
        // A fractional value for an integer inside an array item fails, and the message names only
        // the leaf field age, not its path through kids.
        SchemaValidationException ex = assertThrows(SchemaValidationException.class,
                () -> input().validate(null, new JSONObject("{\"income\": 1, \"kids\": [{\"age\": 4.5}]}"), new Recorder()));
        assertEquals("Invalid value for field \"age\": expected a whole number but found 4.5", ex.getMessage());
    }

    @Test
    void swaggerSchemaLeavesOutBindings() {
        JSONObject swagger = input().getSwaggerSchema();
        JSONObject kids = swagger.getJSONObject("properties").getJSONObject("kids");
        // The relationship binding is dropped, while type information and the required list stay.
        assertFalse(kids.has("relationship"));
        assertEquals("integer", kids.getJSONObject("items").getJSONObject("properties").getJSONObject("age").getString("type"));
        assertEquals("income", swagger.getJSONArray("required").getString(0));
    }
}
