/*
 * Builds the SOAP GenericFields element for one field of an object being saved, in one of three
 * modes chosen by the constructor. The modes are an OPA attribute read from an interview entity
 * instance at write time, a foreign key referenced by ID or by chain variable, and a plain list-ID
 * value. The static helpers, which open GenericFields elements and write NamedIDValue or
 * NamedIDHierarchyValue elements, are shared with the other model classes. write dispatches on the
 * mode. The attribute and list-ID modes go through writeBasicFieldUpdateString, which picks the
 * value element from the hub field's subfield type and type name and writes a nil DataValue for a
 * blank value.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;

public class GenericField
{
    /**
     * Set once by the constructor, it selects the branch that write takes.
     */
    private enum OutputType
    {
        OPA_ATTR, FOREIGN_KEY, LIST_ID
    }

    public static final String DATA_VALUE = "DataValue";

    public static final String GENERIC_FIELDS = "GenericFields";

    protected static final String GENERIC_FIELD = "GenericField";

    public static final String NAMED_ID = "NAMED_ID";

    public static final String DATA_TYPE = "dataType";

    public static final String NAME = "name";

    public static final String NAMED_ID_VALUE = "NamedIDValue";

    private static final String NAMED_ID_HIERARCHY_VALUE = "NamedIDHierarchyValue";

    private static final String NAMED_ID_HIERARCHY = "NAMED_ID_HIERARCHY";

    private OutputType          m_Type;

    private Attribute           m_Attribute;

    private InterviewEntityInstance  m_EntityInstance;

    private HubField            m_Field;

    private String              m_Value;

    /**
     * Holds either the foreign key ID or a chain variable name; m_Chained decides which of the two
     * it is.
     */
    private String              m_ChainedOrForeignKeyValue;

    private boolean             m_Chained;

    /**
     * Attribute mode: the value is not read here but looked up in the instance each time write
     * runs.
     */
    public GenericField(Attribute attr, InterviewEntityInstance inst, HubField field)
    {
        m_Type = OutputType.OPA_ATTR;
        m_Attribute = attr;
        m_EntityInstance = inst;
        m_Field = field;
    }

    /**
     * Foreign key mode: chained selects whether foreignKeyValue is written as a ChainDestinationID
     * variable name or as a literal ID.
     */
    public GenericField(String foreignKeyValue, boolean chained, HubField hubField)
    {
        m_Type = OutputType.FOREIGN_KEY;
        m_ChainedOrForeignKeyValue = foreignKeyValue;
        m_Chained = chained;
        m_Field = hubField;
    }

    /**
     * List-ID mode: fieldValue is already in RN string form and is written as it is.
     */
    public GenericField(HubField field, String fieldValue)
    {
        m_Type = OutputType.LIST_ID;
        m_Field = field;
        m_Value = fieldValue;
    }

    /**
     * Opens, without closing, a GenericFields element with dataType and name attributes. Callers
     * close it with GENERIC_FIELDS after writing the DataValue.
     */
    public static void openGenericFields(String type, String name,
                                         XMLStringBufferWriter writer)
    {
        String[] attrs = { DATA_TYPE, NAME };
        String[] vals = { type, name };
        writer.openElement(GENERIC_FIELDS, attrs, vals);
    }

    /**
     * Writes a literal ID. For example, an idValue of "42" gives an ID element with id="42" and
     * xmlns set to the base namespace, inside NamedIDValue.
     */
    public static void writeNamedID(ConnectorContext context, String idValue, XMLStringBufferWriter writer)
    {
        String[] attrs = { "id", "xmlns" };
        String[] vals = { idValue, context.xmlNsBase() };
        writeNamedID(attrs, vals, writer);
    }

    public static void writeNamedID(String[] attrs, String[] vals,
                                     XMLStringBufferWriter writer)
    {
        writer.openElement(NAMED_ID_VALUE);
        // the ID element is in the namespace, not the prefix
        String prefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(null);
        writer.writeElement("ID", attrs, vals, null);
        writer.setCurrentPrefix(prefix);
        writer.closeElement(NAMED_ID_VALUE);
    }

    public static void writeNamedIDHierarchy(ConnectorContext context, String idValue, XMLStringBufferWriter writer)
    {
        String[] attrs = { "id", "xmlns" };
        String[] vals = { idValue, context.xmlNsBase() };
        writeNamedIDHierarchy(attrs, vals, writer);
    }

    protected static void writeNamedIDHierarchy(String[] attrs, String[] vals,
                                                XMLStringBufferWriter writer)
    {
        writer.openElement(NAMED_ID_HIERARCHY_VALUE);
        // the ID element is in the namespace, not the prefix
        String prefix = writer.getCurrentPrefix();
        writer.setCurrentPrefix(null);
        writer.writeElement("ID", attrs, vals, null);
        writer.setCurrentPrefix(prefix);
        writer.closeElement(NAMED_ID_HIERARCHY_VALUE);
    }

    /**
     * Only attribute-mode fields can be chained, and the call is ignored for the other modes. Once
     * the value is set, writeBasicFieldUpdateString writes a chain reference instead of the
     * attribute value.
     */
    public void setChainedValue(String chainIdentifier)
    {
        if (m_Type != OutputType.OPA_ATTR)
        {
            return;
        }
        m_Chained = true;
        m_ChainedOrForeignKeyValue = chainIdentifier;
    }

    public HubField getHubField()
    {
        return m_Field;
    }

    public void write(ConnectorContext context, XMLStringBufferWriter writer)
    {
        switch (m_Type)
        {
            case OPA_ATTR:
                // The attribute value is read at write time, so changes made to the instance after
                // construction are written.
                Object attrVal =
                                 m_EntityInstance.getAttributeValues().get(m_Attribute.getName());

                String value =
                               DataTypeConverter.opaToRN(m_Attribute, attrVal,
                                                         m_Field);
                writeBasicFieldUpdateString(context, value, writer);
                break;
            case FOREIGN_KEY:
                // Standard fields are named by their own name, while custom fields and
                // nested-object fields are addressed by their subfield name.
                String fieldName =
                                   !m_Field.isCustomField() && !m_Field.isNestedObjectField() ? m_Field.getName()
                                                   : m_Field.getSubFieldName();

                // A subfield type of NAMED_ID_HIERARCHY, in any case, switches both the dataType
                // attribute and the value wrapper to the hierarchy form.
                boolean isHierarchy =
                                      m_Field.getSubFieldTypeName().equalsIgnoreCase(NAMED_ID_HIERARCHY);

                openGenericFields(isHierarchy ? NAMED_ID_HIERARCHY : NAMED_ID, fieldName, writer);
                writer.openElement(DATA_VALUE);
                String[] attrs, vals;

                // A chained key is written as a typed ChainDestinationID reference that names a
                // variable, rather than as an id attribute.
                if (m_Chained)
                {
                    attrs = new String[] { "xmlns", "xsi:type", "variableName" };
                    vals = new String[] { context.xmlNsBase(),
                            "ChainDestinationID",
                            m_ChainedOrForeignKeyValue };
                }
                else
                {
                    attrs = new String[] { "id", "xmlns" };
                    vals = new String[] { m_ChainedOrForeignKeyValue,
                            context.xmlNsBase() };
                }

                if (isHierarchy)
                {
                    writeNamedIDHierarchy(attrs, vals, writer);
                }
                else
                {
                    writeNamedID(attrs, vals, writer);
                }
                writer.closeElement(DATA_VALUE);
                writer.closeElement(GENERIC_FIELDS);
                break;
            case LIST_ID:
                writeBasicFieldUpdateString(context, m_Value, writer);
                break;
        }
    }

    /**
     * True only when a hub field is set and it is flagged create-only; NestedObject and ObjectList
     * use this to skip the field on updates.
     */
    public boolean onCreateOnly()
    {
        return m_Field != null && m_Field.onCreateOnly();
    }

    private void writeBasicFieldUpdateString(ConnectorContext context, String opaValueAsRNString,
                                             XMLStringBufferWriter writer)
    {
        openGenericFields(m_Field.getSubFieldTypeName(), m_Field.getSubFieldName(), writer);

        // A chain only counts when a variable name was supplied, so setChainedValue(null) falls
        // back to the plain value path.
        boolean chainValue = m_Chained && m_ChainedOrForeignKeyValue != null;
        
        // A null or empty value without a chain is written as an explicit nil, rather than the
        // field being left out. For example, an empty string gives a DataValue with xsi:nil="1".
        if (!chainValue && (opaValueAsRNString == null || opaValueAsRNString.length() == 0))
        {
            // we set the value as a NULL value
            String[] attrs = new String[] { "xsi:nil" };
            String[] vals = new String[] { "1" };
            writer.writeElement(DATA_VALUE, attrs, vals, null);
        }
        else
        {
            writer.openElement(DATA_VALUE);
            if (chainValue)
            {
                String[] attrs = new String[] { "xmlns", "xsi:type",
                        "variableName" };
                String[] vals = new String[] { context.xmlNsBase(),
                        "ChainDestinationID", m_ChainedOrForeignKeyValue };
                // The value element is chosen in this order: named-ID subfield type, named-ID
                // hierarchy subfield type, a field of type id, then the SOAP type name of the RN
                // field type. The same order is used for plain values below.
                if (m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id"))
                {
                    writeNamedID(attrs, vals, writer);
                }
                else if (m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id_hierarchy"))
                {
                    writeNamedIDHierarchy(attrs, vals, writer);
                }
                else if(m_Field.getTypeName().equalsIgnoreCase("id"))
                {
                    writer.writeElement("IDValue", attrs, vals, null);
                }
                else
                {
                    writer.writeElement(m_Field.getRnFieldType().getTypeNameForSOAP(), attrs, vals);
                }
            }
            else if (m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id"))
            {
                writeNamedID(context, opaValueAsRNString, writer);
            }
            else if (m_Field.getSubFieldTypeName().equalsIgnoreCase("named_id_hierarchy"))
            {
                writeNamedIDHierarchy(context, opaValueAsRNString, writer);
            }
            else if (m_Field.getTypeName().equalsIgnoreCase("id"))
            {
                // ID-typed fields carry the value as an id attribute on IDValue instead of as
                // element text.
                writer.writeElement("IDValue", new String[] { "id" }, new String[] { opaValueAsRNString }, null);
            }
            else
            {
                writer.writeElement(m_Field.getRnFieldType().getTypeNameForSOAP(), opaValueAsRNString);
            }
            writer.closeElement(DATA_VALUE);
        }
        writer.closeElement(GENERIC_FIELDS);
    }
}
