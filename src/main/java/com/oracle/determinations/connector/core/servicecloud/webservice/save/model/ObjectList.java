/*
 * Writes a list of RN objects as an OBJECT_LIST GenericFields element, with one ObjectValueList
 * per object, optionally nested inside a typed parent object value. Each entry carries an action
 * derived from the object's save type, the primary-key ID field for updates and destroys, and the
 * object's own fields unless it is destroyed. openList and closeList must bracket the entries.
 * Subclasses such as DeflattenedObjectList reuse them along with openObjectValueListWithAction.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubField;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ObjectList
{
    protected static final String  OBJECT_VALUE_LIST = "ObjectValueList";

    protected static final String  OBJECT_LIST       = "OBJECT_LIST";

    private static final String    ADD_ACTION        = "add";

    private static final String    UPDATE_ACTION     = "update";

    private static final String    UPSERT_ACTION     = "upsert";

    private static final String    REMOVE_ACTION     = "remove";

    private static final String    ACTION_ENUM       = "ActionEnum";

    private static final String    ACTION            = "action";

    private static final String    STRING            = "STRING";

    private static final String    STRING_VALUE      = "StringValue";

    /**
     * True only when both the parent name and the parent type name are given; it decides whether
     * openList and closeList also open and close the parent object value.
     */
    private final boolean          m_IsNestedObjectList;

    private String                 m_ParentObjectName;

    private String                 m_ParentObjectTypeName;

    private String                 m_ObjectListName;

    private String                 m_ObjectListTypeName;

    /**
     * Hub field for the object's ID, used to build the ID field on updates and destroys. When it
     * is null, updates use the upsert action on API versions other than v1_2 and v1_3.
     */
    private HubField               m_PrimaryKey;

    private List<RNObject> m_Objects;

    public ObjectList(String parentObjName, String parentObjTypeName,
                      String objListName, String objListTypeName,
                      HubField primaryKey)
    {
        // if the parent object is null, then this isn't a nested list, and we
        // don't have to worry about
        // closing the parent element
        m_IsNestedObjectList = parentObjName != null && parentObjTypeName != null;
        if (m_IsNestedObjectList)
        {
            m_ParentObjectName = parentObjName;
            m_ParentObjectTypeName = parentObjTypeName;
        }
        m_ObjectListName = objListName;
        m_ObjectListTypeName = objListTypeName;
        m_PrimaryKey = primaryKey;
        m_Objects = new LinkedList<RNObject>();
    }

    /**
     * Leaves the ObjectValueList element open; callers close it with OBJECT_VALUE_LIST after the
     * entry's content.
     */
    protected static void openObjectValueList(String ns, String typeName,
                                              XMLStringBufferWriter writer)
    {
        writer.openElement(OBJECT_VALUE_LIST);
        RNObject.writeObjectType(ns, typeName, writer);
    }

    public void addObject(RNObject object)
    {
        m_Objects.add(object);
    }

    /**
     * Returns a new list holding only the flattened objects, in insertion order.
     */
    public List<RNObject> getFlattenedObjects()
    {
        List<RNObject> flattenedObjects = new ArrayList<RNObject>();
        
        for (RNObject obj : m_Objects)
        {
            if (obj.isFlattenedObject())
            {
                flattenedObjects.add(obj);
            }
        }
        return flattenedObjects;
    }

    public void write(ConnectorContext context, XMLStringBufferWriter writer)
    {
        // With no objects nothing is written, so neither an empty OBJECT_LIST nor its parent
        // element appears.
        if (m_Objects.size() > 0)
        {
            this.openList(context, writer);

            for (RNObject object : m_Objects)
            {
                writeObjectList(context, writer, object);
            }
            this.closeList(writer);
        }
    }

    
    /**
     * Opens, in order, the parent object value when the list is nested, then the OBJECT_LIST
     * GenericFields element and its DataValue. closeList closes them in reverse.
     */
    protected void openList(ConnectorContext context, XMLStringBufferWriter writer)
    {
        if (m_IsNestedObjectList)
        {
            NestedObject.openTypedObjectValue(m_ParentObjectName, context.xmlNsObjects(), m_ParentObjectTypeName, writer);
        }
        GenericField.openGenericFields(OBJECT_LIST, m_ObjectListName, writer);
        writer.openElement(GenericField.DATA_VALUE);
    }

    protected void closeList(XMLStringBufferWriter writer)
    {
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);

        if (m_IsNestedObjectList)
        {
            NestedObject.closeObjectValue(writer);
        }
    }

    
    protected void openObjectValueListWithAction(ConnectorContext context, XMLStringBufferWriter writer, SoapWriter.BatchMessageType saveType, boolean writeAction)
    {
        openObjectValueList(context.xmlNsObjects(), m_ObjectListTypeName, writer);
        if (writeAction)
        {
            writeAction(context, writer, saveType);
        }
    }

    private void writeObjectList(ConnectorContext context, XMLStringBufferWriter writer, RNObject object)
    {
        boolean writeActionPrimaryFields = true;
        // An update with no fields to change still gets an ObjectValueList, but without an action
        // or ID, so the entry carries only what object.write emits.
        if (object.getSaveType() == SoapWriter.BatchMessageType.UPDATE)
        {
            writeActionPrimaryFields = object.hasFieldsToUpdate();
        }
        this.openObjectValueListWithAction(context, writer, object.getSaveType(), writeActionPrimaryFields);
        if ((object.getSaveType() == SoapWriter.BatchMessageType.UPDATE || object.getSaveType() == SoapWriter.BatchMessageType.DESTROY) && writeActionPrimaryFields)
        {
            // The ID field is in list-ID mode, with the object's database ID as its value.
            GenericField idField = new GenericField(m_PrimaryKey, object.getDatabaseID());
            // A create-only primary key is left out on updates, while for destroys the ID is
            // always written. For example, a DESTROY with ID "17" writes the remove action and the
            // ID field, and then skips the object's own fields.
            if (object.getSaveType() != SoapWriter.BatchMessageType.UPDATE || !idField.onCreateOnly())
            {
                idField.write(context, writer);
            }
        }

        if (object.getSaveType() != SoapWriter.BatchMessageType.DESTROY)
        {
            object.write(context, writer);
        }
        writer.closeElement(OBJECT_VALUE_LIST);
    }

    private void writeAction(ConnectorContext context, XMLStringBufferWriter writer, SoapWriter.BatchMessageType saveType)
    {
        // A null save type writes no action element at all.
        if (saveType == null)
        {
            return;
        }
        String action = null;
        switch (saveType)
        {
            case CREATE:
                action = ADD_ACTION;
                break;
            case UPDATE:
                // Upsert is chosen only when there is no primary key and the API version is
                // neither v1_2 nor v1_3. Otherwise an update is sent as update.
                action = m_PrimaryKey == null && !context.getApiVersion().equals("v1_2") && !context.getApiVersion().equals("v1_3") ? UPSERT_ACTION : UPDATE_ACTION;
                break;
            case DESTROY:
                action = REMOVE_ACTION;
                break;
        }

        // The action is written as a nested typed object holding one STRING field named ActionEnum
        // that contains the action text.
        NestedObject.openTypedObjectValue(ACTION, context.xmlNsBase(), ACTION_ENUM, writer);
        GenericField.openGenericFields(STRING, ACTION_ENUM, writer);
        writer.openElement(GenericField.DATA_VALUE);
        writer.writeElement(STRING_VALUE, action);
        writer.closeElement(GenericField.DATA_VALUE);
        writer.closeElement(GenericField.GENERIC_FIELDS);
        NestedObject.closeObjectValue(writer);
    }
}
