/*
 * Walks an output schema depth-first and writes matching JSON from a session's attribute values.
 * writeSession starts at the global entity instance, and writeSchema dispatches each schema node
 * by type. Objects recurse over their fields. Arrays bound to a relationship switch the shared
 * instance field to each known target while the item schema is written, then restore it. Scalar
 * writers read the bound attribute from the current instance; they omit the field when there is no
 * binding or the value is null or uncertain, and throw IllegalArgumentException when the value's
 * Java type does not match the schema.
 */
package com.oracle.determinations.engine.json;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.contract.JSONSchema;
import com.oracle.determinations.util.contract.JSONSchemaArray;
import com.oracle.determinations.util.contract.JSONSchemaBoolean;
import com.oracle.determinations.util.contract.JSONSchemaNumber;
import com.oracle.determinations.util.contract.JSONSchemaObject;
import com.oracle.determinations.util.contract.JSONSchemaString;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.Date;

/**
 * Exports a session to JSON, based on schema
 */
public class JSONSessionExporter
{
    private final JSONWriter writer;
    private final Session session;
    /**
     * The entity instance that scalar fields read from; arrays reassign it for each child and
     * restore it afterwards, so one exporter serves a single walk at a time.
     */
    private EntityInstance instance;

    private JSONSessionExporter(Session session, JSONWriter jw)
    {
        this.writer = jw;
        this.session = session;
        this.instance = session.getGlobalEntityInstance();
    }

    public static void writeSession(JSONWriter jw, Session session, JSONSchema schema)
    {
        JSONSessionExporter exporter = new JSONSessionExporter(session, jw);
        // A null field name means the root schema is written as a bare value with no preceding
        // key.
        exporter.writeSchema(null, schema);
    }

    private void writeSchema(String fieldName, JSONSchema schema)
    {
        if(schema instanceof JSONSchemaObject)
            writeJSONObject(fieldName, (JSONSchemaObject)schema);
        else if(schema instanceof JSONSchemaArray)
            writeJSONArray(fieldName, (JSONSchemaArray)schema);
        else if(schema instanceof JSONSchemaString)
            writeStringValue(fieldName, (JSONSchemaString)schema);
        else if(schema instanceof JSONSchemaNumber)
            writeNumberValue(fieldName, (JSONSchemaNumber)schema);
        else if(schema instanceof JSONSchemaBoolean)
            writeBooleanValue(fieldName, (JSONSchemaBoolean)schema);
        else
            throw new IllegalArgumentException("Unhandled schema item: " + schema.getClass().getCanonicalName());
    }

    private void writeJSONObject(String fieldName, JSONSchemaObject schema)
    {
        if(fieldName != null)
            writer.key(fieldName);

        writer.object();

        // Field names and schemas are parallel arrays, and fields are written in this order; a
        // field whose value is missing writes nothing, so the object can have fewer keys than the
        // schema.
        String[] fieldNames = schema.getFieldNames();
        JSONSchema[] fieldSchemas = schema.getFieldSchemas();

        for(int i = 0; i < fieldNames.length; i++)
            writeSchema(fieldNames[i], fieldSchemas[i]);

        writer.endObject();
    }

    private void writeJSONArray(String fieldName, JSONSchemaArray schema)
    {
        // Only a relationship tells the exporter which instances to iterate, so without one there
        // is nothing to write.
        if(schema.getRelationship() == null)
            return; // arrays not bound to a relationship are not written

        Relationship relationship = session.getRulebase().getRelationship(schema.getRelationship());
        // An unknown relationship omits the key entirely, whereas a known relationship with no
        // targets writes an empty array.
        if(!relationship.isKnown(instance))
            return;

        if(fieldName != null)
            writer.key(fieldName);

        // Saved because the loop overwrites the shared instance; nested arrays inside the item
        // schema save and restore it the same way.
        EntityInstance saveInstance = instance;

        writer.array();
        for(EntityInstance childInstance : relationship.getKnownTargets(instance))
        {
            instance = childInstance;   // set instance for the child object
            writeSchema(null, schema.getItemSchema());
        }
        writer.endArray();

        // Restoring here makes the remaining sibling fields of the enclosing object read from the
        // parent instance rather than from the last child.
        instance = saveInstance;
    }

    private void writeStringValue(String field, JSONSchemaString schema)
    {
        String attrName = schema.getAttribute();
        if(attrName == null)
            return;

        Object value = instance.getAttributeValue(attrName);
        // Checked before the key is written, so a missing or uncertain value leaves no dangling
        // key in the output.
        if(value == null || value == Uncertain.INSTANCE)
            return;

        if(field != null)
            writer.key(field);

        // The format picks the expected Java type: "date" needs YearMonthDay, "date-time" a
        // java.util.Date, "time" TimeOfDay, and any other format a String.
        switch(schema.getFormat())
        {
        case "date":
            if(value instanceof YearMonthDay)
                writer.value(value.toString());
            else
                throw new IllegalArgumentException("Contract mismatch: value for attribute \"" + attrName + "\" bound to field \"" + ((field != null) ? field : "<root>") + "\" is expected to be a date value");
            break;

        case "date-time":
            if(value instanceof Date)
                writer.value(DateTimeFormatter.formatISOGMT((Date)value));
            else
                throw new IllegalArgumentException("Contract mismatch: value for attribute \"" + attrName + "\" bound to field \"" + ((field != null) ? field : "<root>") + "\" is expected to be a date time value");
            break;

        case "time":
            if(value instanceof TimeOfDay)
                writer.value(value.toString());
            else
                throw new IllegalArgumentException("Contract mismatch: value for attribute \"" + attrName + "\" bound to field \"" + ((field != null) ? field : "<root>") + "\" is expected to be a time value");
            break;

        default:
            if(value instanceof String)
                writer.value((String)value);
            else
                throw new IllegalArgumentException("Contract mismatch: value for attribute \"" + attrName + "\" bound to field \"" + ((field != null) ? field : "<root>") + "\" is expected to be a string value");
            break;
        }
    }

    /**
     * Unlike the string writer, this and the boolean writer take no format; the value must already
     * be of the one expected type.
     */
    public void writeNumberValue(String field, JSONSchemaNumber schema)
    {
        String attrName = schema.getAttribute();
        if(attrName == null)
            return;

        Object value = instance.getAttributeValue(attrName);
        if(value == null || value == Uncertain.INSTANCE)
            return;

        if(field != null)
            writer.key(field);

        if(value instanceof Double)
        {
            // Integer-only schemas truncate toward zero through intValue, so a stored 3.7 is
            // written as 3 and -2.9 as -2.
            if(schema.isIntegerOnly())
                writer.value(((Double)value).intValue());
            else
                writer.value(value);
        }
        else
        {
            // Any non-Double value fails here, including other Number types; the importer stores
            // every number as a double, which keeps imported values on this path.
            throw new IllegalArgumentException("Contract mismatch: value for attribute \"" + attrName + "\" bound to field \"" + ((field != null) ? field : "<root>") + "\" is expected to be a number value");
        }
    }

    public void writeBooleanValue(String field, JSONSchemaBoolean schema)
    {
        String attrName = schema.getAttribute();
        if(attrName == null)
            return;

        Object value = instance.getAttributeValue(attrName);
        if(value == null || value == Uncertain.INSTANCE)
            return;

        if(field != null)
            writer.key(field);

        // Only a Boolean passes; a string such as "true" held in the attribute is treated as a
        // contract mismatch.
        if(value instanceof Boolean)
            writer.value(value);
        else
            throw new IllegalArgumentException("Contract mismatch: value for attribute \"" + attrName + "\" bound to field \"" + ((field != null) ? field : "<root>") + "\" is expected to be a boolean value");
    }
}
