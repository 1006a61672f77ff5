/*
 * Receives callbacks from a schema-driven walk of the input JSON and copies each bound value into
 * a session. A stack of entity instances tracks position. Entering an array item bound to a
 * relationship creates a child of the current instance and makes it current. An unbound item makes
 * the current instance null, so values inside it are skipped. Leaving the item pops the previous
 * instance back, and leaving a bound array marks the current instance's containment complete for
 * the target entity. Each enterArrayItem must be matched by a leaveArrayItem for the stack to stay
 * balanced.
 */
package com.oracle.determinations.engine.json;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.exceptions.ValidationException;
import com.oracle.determinations.util.contract.JSONSchemaArray;
import com.oracle.determinations.util.contract.JSONSchemaBoolean;
import com.oracle.determinations.util.contract.JSONSchemaNumber;
import com.oracle.determinations.util.contract.JSONSchemaObject;
import com.oracle.determinations.util.contract.JSONSchemaString;
import com.oracle.determinations.util.contract.JSONVisitor;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.util.Stack;
import java.util.TimeZone;

/**
 * A visitor to import an input JSON (during assess) to a session
 */
public class JSONSessionImporter implements JSONVisitor
{
    /** The session to import into */
    private Session session;
    /** The time zone of the rulebase */
    private TimeZone rbTimeZone;
    /** The instance currently being imported; null inside array items not bound to a relationship */
    private EntityInstance instance;
    /** Save instances while within a list */
    private Stack<EntityInstance> savedInstance = new Stack<EntityInstance>();

    /**
     * Constructs the importer
     * @param session the session into which attributes are imported
     */
    public JSONSessionImporter(Session session)
    {
        this.session = session;
        this.rbTimeZone = session.getRulebase().getTimeZone();
        // Top-level fields are imported onto the global instance until an array item replaces it.
        this.instance = session.getGlobalEntityInstance();
    }

    public void enterObject(String field, JSONSchemaObject objSchema)
    {
    }

    public void leaveObject(String field, JSONSchemaObject objSchema)
    {
    }

    public void enterArray(String field, JSONSchemaArray arrSchema)
    {
    }

    public void leaveArray(String field, JSONSchemaArray arrSchema)
    {
        // By the time the array is left, every item has popped its own instance, so instance is
        // again the parent that owns the relationship; containment is marked complete even when
        // the array held no items.
        String relName = arrSchema.getRelationship();
        if(relName != null)
        {
            Relationship rel = instance.getEntity().getRelationship(relName);
            instance.markContainmentComplete(true, rel.getTargetEntity());
        }
    }

    public void stringValue(String field, String v, JSONSchemaString schema)
    {
        // Null inside items of an array with no relationship binding, so their values are dropped
        // without error.
        if(instance == null)
            return;

        String attrName = schema.getAttribute();
        if(attrName == null)
            return;

        Object attrVal;
        String format = schema.getFormat();
        try
        {
            // The format decides the parsed type, matching what the exporter expects back: an RFC
            // 3339 date-time, a date, a time, or else the raw string.
            switch(format)
            {
            case "date-time":
                attrVal = DateTimeFormatter.parseRFC3339DateTime(v);
                break;

            case "date":
                attrVal = YearMonthDay.fromString(v);
                break;

            case "time":
                attrVal = TimeOfDay.parse(v);
                break;

            default:
                // Treat unknown formats as basic strings
                attrVal = v;
            }
        }
        catch(Exception ex)
        {
            // Parse failures become an InvalidRequestException that names the field, or "<root>"
            // when the value is the whole document.
            throw new InvalidRequestException(
                    "Invalid value for field \"" + ((field != null) ? field : "<root>") +
                    "\": " + ex.getMessage(), ex);
        }
        setAttrVal(instance, attrName, attrVal, field);
    }

    public void numberValue(String field, Number v, JSONSchemaNumber schema)
    {
        if(instance == null || schema.getAttribute() == null)
            return;

        // Every number is stored as a double, so an input of 5 becomes 5.0.
        setAttrVal(instance, schema.getAttribute(), v.doubleValue(), field);
    }

    public void booleanValue(String field, boolean v, JSONSchemaBoolean schema)
    {
        if(instance == null || schema.getAttribute() == null)
            return;

        setAttrVal(instance, schema.getAttribute(), Boolean.valueOf(v), field);
    }

    /** Sets an attribute's value from the request, handling exceptions */
    private static void setAttrVal(EntityInstance inst, String attrName, Object v, String field)
    {
        try
        {
            // A ValidationException from the session is reported as an invalid request carrying
            // its message; any other failure becomes a SwaggerException with the generic message
            // and keeps the cause only as the chained exception.
            inst.setAttributeValue(attrName, v);
        }
        catch(ValidationException ex)
        {
            throw new InvalidRequestException(
                    "Invalid value for field \"" + ((field != null) ? field : "<root>") +
                    "\": " + ex.getMessage(), ex);
        }
        catch(Exception ex)
        {
            throw new SwaggerException(SwaggerException.GENERIC_ERROR_MESSAGE, ex);
        }
    }

    public void enterArrayItem(JSONSchemaArray arrSchema)
    {
        String relName = arrSchema.getRelationship();
        // Stays null for an unbound array, which leaves instance null until leaveArrayItem
        // restores it.
        EntityInstance child = null;
        if(relName != null)
        {
            Relationship rel = instance.getEntity().getRelationship(relName);
            // The child is created under the current instance, so items of nested bound arrays
            // attach to their enclosing item's instance.
            child = session.createEntityInstance(rel.getTargetEntity(), instance);
        }

        // Pushed even when child is null, so each leaveArrayItem has exactly one entry to pop.
        savedInstance.push(instance);
        instance = child;
    }

    public void leaveArrayItem(JSONSchemaArray arrSchema)
    {
        instance = savedInstance.pop();
    }
}
