/*
 * Models one "leaf" value that a flattened hub field stores as a named-ID selector plus a value
 * field, and decides whether that leaf is created, updated or destroyed. The constructor picks the
 * save type from the connector context, resolves the hub field and the OPA attribute value, turns
 * a blank value on an update into a destroy, and converts the value to its RN string form.
 * DeflattenedObjectList later filters these objects by save type and value, then calls write to
 * emit the pair of GenericFields elements.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.conversion.DataTypeConverter;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.AttributeMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;

public class DeflattenedObject
{
    private SoapWriter.BatchMessageType m_SaveType; //Determines update/create/destroy

    /**
     * The value as converted by DataTypeConverter.opaToRN; getValue returns it, and
     * DeflattenedObjectList drops an entry when it is null unless the entry is a destroy.
     */
    private String                      m_Value;

    private HubField                    m_DeflattenedField;

    public DeflattenedObject(SoapWriter writerContext, HubTable parentTable, Entity parentEntity, InterviewEntityInstance parentInstance, AttributeMapping flattenedValueMapping)
    {
        // Entities covered by the identity output mapping take their create-or-update choice from
        // isCreateForIdentity, and every other entity uses isCreateForOutput. A null identity
        // mapping sends all entities down the second branch.
        AdapterMapping identityOutputMapping = writerContext.getContext().getConnectorMapping().getIdentityOutputMapping();
        if (identityOutputMapping != null && identityOutputMapping.containsEntity(flattenedValueMapping.getContainingEntityMapping()))
        {
            // The entity is
            // associated with the output
            // mapping that involves
            // identity
            m_SaveType =
                         writerContext.getContext().isCreateForIdentity() ? SoapWriter.BatchMessageType.CREATE
                                         : SoapWriter.BatchMessageType.UPDATE;
        }
        else
        {
            m_SaveType =
                         writerContext.getContext().isCreateForOutput() ? SoapWriter.BatchMessageType.CREATE
                                         : SoapWriter.BatchMessageType.UPDATE;
        }

        // The hub field named by the mapping supplies the flattened type, the named-ID value, the
        // value field name and the RN field type that write uses.
        m_DeflattenedField = parentTable.getField(flattenedValueMapping.getHubId());

        Attribute opaAttr = parentEntity.getAttribute(flattenedValueMapping.getOPAId());
        // Values are looked up by attribute name, so an attribute with no stored value yields null
        // here.
        Object attrVal = parentInstance.getAttributeValues().get(opaAttr.getName());

        // Null, uncertain and empty-string values all count as blank.
        if (attrVal == null || attrVal == Uncertain.INSTANCE ||
            attrVal.toString().equals(""))
        {
            if (m_SaveType == SoapWriter.BatchMessageType.CREATE)
            {
                m_Value = null;
            }
            else if (m_SaveType == SoapWriter.BatchMessageType.UPDATE)
            {
                // On an update, a cleared value removes the leaf object. For example, an updated
                // instance whose attribute is now uncertain is written as a DESTROY with no value
                // field.
                m_SaveType = SoapWriter.BatchMessageType.DESTROY;
            }
        }

        // The RN string form is computed from the attribute definition, its raw value and the
        // target hub field.
        m_Value = DataTypeConverter.opaToRN(opaAttr, attrVal, m_DeflattenedField);
    }

    public SoapWriter.BatchMessageType getSaveType()
    {
        return m_SaveType;
    }

    public String getValue()
    {
        return m_Value;
    }

    /**
     * Writes a NAMED_ID GenericFields element that selects the leaf by the hub field's flattened
     * value. Unless the save type is DESTROY, it then writes a STRING GenericFields element
     * holding the value under the field's SOAP type name. The caller must already have opened the
     * surrounding ObjectValueList.
     */
    public void write(ConnectorContext context, XMLStringBufferWriter writer)
    {
        // Write out the Named ID value.
        GenericField.openGenericFields(GenericField.NAMED_ID, m_DeflattenedField.getFlattenedType(), writer);
        writer.openElement(GenericField.DATA_VALUE);
        GenericField.writeNamedID(context, m_DeflattenedField.getFlattenedValue(), writer);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);

        // Write out the deflattened("leaf" object) value.
        if (getSaveType() != SoapWriter.BatchMessageType.DESTROY)
        {
            GenericField.openGenericFields("STRING", m_DeflattenedField.getFlattenedValueField(), writer);
            writer.openElement(GenericField.DATA_VALUE);
            writer.writeElement(m_DeflattenedField.getRnFieldType().getTypeNameForSOAP(), getValue());
            writer.closeElement(GenericField.DATA_VALUE);
            writer.closeElement(GenericField.GENERIC_FIELDS);
        }
    }
}
