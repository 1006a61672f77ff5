/*
 * Serializes an interview session to JSON for an integration request, shaped by an OperationModel.
 * writeString starts at the global entity instance with the model's request entity and recurses
 * through it. Each instance becomes an object with an "@id" from the EntityInstanceMapping, then
 * one key per mapped property: attributes become typed values, contained entities become arrays of
 * nested objects, and references become arrays of target instance names. writeStream encodes the
 * same text as UTF-8 bytes, and any exception during writing is wrapped in a DataAdapterError.
 */
package com.oracle.determinations.connector.plugin.integration;

import com.oracle.determinations.connector.core.integration.mapping.OperationAttribute;
import com.oracle.determinations.connector.core.integration.mapping.OperationEntity;
import com.oracle.determinations.connector.core.integration.mapping.OperationModel;
import com.oracle.determinations.connector.core.integration.mapping.OperationProperty;
import com.oracle.determinations.connector.core.integration.mapping.OperationReference;
import com.oracle.determinations.connector.core.webservice.mapping.EntityInstanceMapping;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class IntegrationDataWriter
{
    private final OperationModel operationModel;

    public IntegrationDataWriter(OperationModel operationModel)
    {
        this.operationModel = operationModel;
    }

    public InputStream writeStream(InterviewSession interviewSession,
                                   EntityInstanceMapping entityInstanceMapping)
    {
        return new ByteArrayInputStream(writeString(interviewSession, entityInstanceMapping).getBytes(StandardCharsets.UTF_8));
    }

    public String writeString(InterviewSession interviewSession,
                              EntityInstanceMapping entityInstanceMapping)
    {
        StringBuilder builder = new StringBuilder();
        // builder.toString() is evaluated before try-with-resources closes the writer.
        try (JSONWriter jsonWriter = new JSONWriter(builder))
        {
            Session session = interviewSession.getRuleSession();
            TimeZone timeZone = interviewSession.getTimeZone();

            EntityInstance globalInstance = session.getGlobalEntityInstance();
            OperationEntity globalMapping = operationModel.getRequest();

            // writeTimeZone is passed as true here and carried unchanged through every recursion,
            // so date-times written by this class always include a zone offset.
            writeEntityInstance(globalInstance, globalMapping, jsonWriter,
                                entityInstanceMapping, timeZone, true);

            return builder.toString();
        }
        catch (Exception ex)
        {
            // Wraps both the IllegalArgumentExceptions from value conversion and any writer
            // failure.
            throw new DataAdapterError(ex);
        }
    }

    private static void writeEntityInstance(EntityInstance entityInstance,
                                            OperationEntity operationEntity,
                                            JSONWriter jsonWriter,
                                            EntityInstanceMapping entityInstanceMapping,
                                            TimeZone timeZone,
                                            boolean writeTimeZone)
    {
        jsonWriter.object();
        // "@id" is the first key in every object, followed by the mapped properties in model
        // order.
        jsonWriter.key("@id").value(entityInstanceMapping.getMappingInstanceName(entityInstance));

        // Properties of any other type produce no output.
        for (OperationProperty property : operationEntity.getProperties())
        {
            if (property instanceof OperationAttribute)
            {
                writeAttribute(entityInstance, (OperationAttribute) property,
                               jsonWriter, timeZone, writeTimeZone);
            }
            else if (property instanceof OperationEntity)
            {
                writeContainment(entityInstance, (OperationEntity) property,
                                 jsonWriter, entityInstanceMapping, timeZone, writeTimeZone);
            }
            else if (property instanceof OperationReference)
            {
                writeReference(entityInstance, (OperationReference) property,
                               jsonWriter);
            }
        }

        jsonWriter.endObject();
    }

    private static void writeAttribute(EntityInstance sourceInstance,
                                       OperationAttribute operationAttribute,
                                       JSONWriter jsonWriter,
                                       TimeZone timeZone,
                                       boolean writeTimeZone)
    {
        // The JSON key is the operation attribute's name, while the value is looked up by its
        // attribute id.
        jsonWriter.key(operationAttribute.getName());

        byte attributeType = AttributeType.fromString(operationAttribute.getAttributeType());
        Object attributeValue = sourceInstance.getAttributeValue(operationAttribute.getAttributeId());

        jsonWriter.value(toJsonValue(attributeType, attributeValue, timeZone, writeTimeZone));
    }

    private static Object toJsonValue(byte attributeType,
                                      Object value,
                                      TimeZone timeZone,
                                      boolean writeTimeZone)
    {
        // A null value writes JSON null and an uncertain value writes an empty object {}; both are
        // checked before the type checks.
        if (value == null)
            return null;

        if (value == Uncertain.INSTANCE)
            return new JSONObject();

        switch (attributeType)
        {
            case AttributeType.TEXT:
                if (!(value instanceof String))
                    throw new IllegalArgumentException("Expected String value");
                return value;

            // Number and currency values are cast to Double; a value of another class raises
            // ClassCastException, which writeString wraps like the other errors.
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                return (Double) value;

            case AttributeType.BOOLEAN:
                if (!(value instanceof Boolean))
                    throw new IllegalArgumentException("Expected Boolean value");
                return value;

            case AttributeType.DATE:
                if (!(value instanceof YearMonthDay))
                    throw new IllegalArgumentException("Expected YearMonthDay value");
                return YearMonthDayFormatter.ISO_FORMATTER.format((YearMonthDay) value);

            case AttributeType.TIME_OF_DAY:
                if (!(value instanceof TimeOfDay))
                    throw new IllegalArgumentException("Expected TimeOfDay value");
                return ((TimeOfDay) value).toString();

            case AttributeType.DATETIME:
                String format;
                if (value instanceof Date)
                {
                    if (writeTimeZone)
                    {
                        // With the XXX offset, 09:30 in a UTC+10 zone ends in "T09:30:00+10:00";
                        // without it, the same time ends in "T09:30:00". Both are formatted in the
                        // interview's time zone.
                        format = "yyyy-MM-dd'T'HH:mm:ssXXX";
                    }
                    else
                    {
                        format = "yyyy-MM-dd'T'HH:mm:ss";
                    }

                    // Format the date using the interview's time zone
                    return DateTimeFormatter.format(format, timeZone, Locale.US, (Date) value);
                }
                throw new IllegalArgumentException("Expected Date value");
        }

        // Any attribute type without a case above throws here; a DATETIME value that is not a Date
        // has already thrown above.
        throw new IllegalArgumentException("Unsupported data type: " + AttributeType.toString(attributeType));
    }

    private static void writeContainment(EntityInstance sourceInstance,
                                         OperationEntity operationEntity,
                                         JSONWriter jsonWriter,
                                         EntityInstanceMapping entityInstanceMapping,
                                         TimeZone timeZone,
                                         boolean writeTimeZone)
    {
        // Contained instances are written as an array under the relationship name, in the order
        // getKnownTargets returns them, each as a full nested object with its own "@id"; with no
        // known targets the array is [].
        jsonWriter.key(operationEntity.getContainmentRelationshipName());
        jsonWriter.array();
        final Relationship relationship =
            sourceInstance.getEntity().getRelationship(operationEntity.getContainmentRelationshipId());

        // The same OperationEntity names the containment and also describes the properties of each
        // child object.
        for (EntityInstance targetInstance : relationship.getKnownTargets(sourceInstance))
        {
            writeEntityInstance(targetInstance, operationEntity, jsonWriter,
                                entityInstanceMapping, timeZone, writeTimeZone);
        }
        jsonWriter.endArray();
    }

    private static void writeReference(EntityInstance sourceInstance,
                                       OperationReference operationReference,
                                       JSONWriter jsonWriter)
    {
        // References write only each target's instance name, not a nested object, and do not use
        // the EntityInstanceMapping ids.
        jsonWriter.key(operationReference.getName());
        jsonWriter.array();
        final Relationship relationship =
            sourceInstance.getEntity().getRelationship(operationReference.getRelationshipId());
        for (EntityInstance targetInstance : relationship.getKnownTargets(sourceInstance))
        {
            jsonWriter.value(targetInstance.getName());
        }
        jsonWriter.endArray();
    }
}
