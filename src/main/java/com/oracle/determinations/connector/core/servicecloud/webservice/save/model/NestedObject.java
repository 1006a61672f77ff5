/*
 * Writes one nested object as an OBJECT GenericFields element wrapping an ObjectValue, optionally
 * typed, that contains its GenericField children. The static open and close helpers are also used
 * by ObjectList and RNFileObject to frame parent objects and action objects. Each open must be
 * paired with closeObjectValue.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;

import java.util.LinkedList;
import java.util.List;

public class NestedObject
{
    protected static final String OBJECT_VALUE = "ObjectValue";

    protected static final String OBJECT       = "OBJECT";

    private String                objectName;

    private String                objectTypeName;

    private boolean               typed;

    private List<GenericField>    fields;

    public NestedObject(String objName, String objTypeName, boolean typed)
    {
        objectName = objName;
        objectTypeName = objTypeName;
        this.typed = typed;
        fields = new LinkedList<GenericField>();
    }

    /**
     * Untyped form: objectTypeName stays null and write uses openObjectValue, so no type name is
     * needed.
     */
    public NestedObject(String objName)
    {
        objectName = objName;
        typed = false;
        fields = new LinkedList<GenericField>();
    }

    /**
     * Opens the object value, then writes the type from the given namespace and type name inside
     * it, before any field.
     */
    protected static void openTypedObjectValue(String objName, String ns,
                                      String typeName,
                                      XMLStringBufferWriter writer)
    {
        openObjectValue(objName, writer);
        RNObject.writeObjectType(ns, typeName, writer);
    }

    /**
     * Leaves three elements open, GenericFields, DataValue and ObjectValue, which closeObjectValue
     * closes in reverse order.
     */
    protected static void openObjectValue(String objName, 
                                          XMLStringBufferWriter writer)
    {
        GenericField.openGenericFields(OBJECT, objName, writer);
        writer.openElement(GenericField.DATA_VALUE);
        writer.openElement(OBJECT_VALUE);
    }

    protected static void closeObjectValue(XMLStringBufferWriter writer)
    {
        writer.closeElement(OBJECT_VALUE);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);
    }

    public void addField(GenericField genericField)
    {
        fields.add(genericField);
    }

    public List<GenericField> getFields()
    {
        return fields;
    }

    /**
     * Fields are written in insertion order between the opening and closing ObjectValue elements.
     */
    public void write(ConnectorContext context, XMLStringBufferWriter writer, SoapWriter.BatchMessageType saveType)
    {
        if (typed)
        {
            openTypedObjectValue(objectName, context.xmlNsObjects(), objectTypeName, writer);
        }
        else
        {
            openObjectValue(objectName, writer);
        }

        for (GenericField field : fields)
        {
            // On an update, fields flagged create-only are skipped. CREATE, DESTROY and a null
            // saveType write every field.
            if (saveType == SoapWriter.BatchMessageType.UPDATE && field.onCreateOnly())
            {
                continue;
            }
            field.write(context, writer);
        }

        closeObjectValue(writer);
    }
}
