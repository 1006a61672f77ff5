/*
 * Writes a file attachment from the interview as RN file fields: an add action, then the file
 * name, an optional description and the content encoded in Base64. Each field is a GenericFields
 * element wrapping a DataValue that holds one typed value element.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;

public class RNFileObject extends RNObject
{
    protected static final String DATA_VALUE = "DataValue";

    protected static final String GENERIC_FIELDS = "GenericFields";

    protected static final String GENERIC_FIELD = "GenericField";

    protected static final String NAMED_ID = "NAMED_ID";

    protected static final String OBJECT_VALUE_LIST = "ObjectValueList";

    protected static final String OBJECT_LIST = "OBJECT_LIST";

    protected static final String OBJECT_VALUE = "ObjectValue";

    protected static final String OBJECT = "OBJECT";

    private static final String   ADD_ACTION        = "add";

    private static final String    ACTION_ENUM       = "ActionEnum";

    private static final String    ACTION            = "action";

    private static final String    STRING            = "STRING";

    private static final String    STRING_VALUE      = "StringValue";

    private InterviewAttachment    m_FileAttachment;

    public RNFileObject(InterviewAttachment fileAttachment)
    {
        super();
        m_FileAttachment = fileAttachment;
    }

    /**
     * The write order is fixed: action, FileName, Description when present, then Data. The
     * surrounding ObjectValueList is not opened here.
     */
    @Override
    public void write(ConnectorContext context, XMLStringBufferWriter writer)
    {
        // first let's write out the SaveType
        writeAction(context, writer);

        writeBasicFieldUpdateString("STRING", "FileName", "StringValue", m_FileAttachment.getFileName(), writer);
        
        // A null or empty description is left out entirely rather than written as an empty string.
        if ( m_FileAttachment.getDescription()!= null && !m_FileAttachment.getDescription().isEmpty())
        {
            writeBasicFieldUpdateString("STRING", "Description", "StringValue", m_FileAttachment.getDescription(), writer);
        }
        // The whole attachment buffer is Base64-encoded into a single string in memory before it
        // is written.
        writeBasicFieldUpdateString("BASE64_BINARY", "Data", "Base64BinaryValue", Base64.encodeToString(m_FileAttachment.getContentAsBuffer()), writer);
    }

    /**
     * Writes the add action in the same action-object form that ObjectList uses; no other action
     * is produced here.
     */
    private void writeAction(ConnectorContext context, XMLStringBufferWriter writer)
    {
        String action = ADD_ACTION;

        NestedObject.openTypedObjectValue(ACTION, context.xmlNsBase(), ACTION_ENUM, writer);
        GenericField.openGenericFields(STRING, ACTION_ENUM, writer);
        writer.openElement(GenericField.DATA_VALUE);
        writer.writeElement(STRING_VALUE, action);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);
        NestedObject.closeObjectValue(writer);
    }

    /**
     * Opens GenericFields with the given data type and name, writes the value as the text of the
     * RNDataTypeElement element inside a DataValue, then closes both. Blank values have no special
     * case.
     */
    private void writeBasicFieldUpdateString(String typeName, String subFieldName, String RNDataTypeElement, String value, XMLStringBufferWriter writer)
    {

        GenericField.openGenericFields(typeName, subFieldName, writer);
        writer.openElement(DATA_VALUE);
        writer.writeElement(RNDataTypeElement, value);
        writer.closeElement(DATA_VALUE);
        writer.closeElement(GENERIC_FIELDS);
    }
}
