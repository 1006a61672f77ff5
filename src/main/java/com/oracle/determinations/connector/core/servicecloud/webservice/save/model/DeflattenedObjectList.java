/*
 * Collects deflattened leaf objects for one object list and writes them as an OBJECT_LIST, reusing
 * ObjectList's list framing and action writing. Entries are filtered as they are added, and
 * nothing is written when none remain.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save.model;

import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.webservice.save.SoapWriter;

import java.util.LinkedList;
import java.util.List;

public class DeflattenedObjectList extends ObjectList
{
    private List<DeflattenedObject> m_DeflattenedObjects;

    public DeflattenedObjectList(String parentObjName, String parentObjTypeName, String objListName, String objListTypeName)
    {
        // No primary key is passed, so any UPDATE action written for these entries comes out as
        // upsert unless the API version is v1_2 or v1_3.
        super(parentObjName, parentObjTypeName, objListName, objListTypeName, null);
        m_DeflattenedObjects = new LinkedList<DeflattenedObject>();
    }

    public void addObject(DeflattenedObject deflattened)
    {
        // A destroy is kept even without a value, but a create or update whose converted value is
        // null is dropped, so no empty value element is written.
        if (deflattened.getSaveType() == SoapWriter.BatchMessageType.DESTROY ||
            deflattened.getValue() != null)
        {
            m_DeflattenedObjects.add(deflattened);
        }
    }

    @Override
    public void write(ConnectorContext context, XMLStringBufferWriter writer)
    {
        // An empty list writes nothing at all, not even the enclosing OBJECT_LIST element.
        if (m_DeflattenedObjects.size() > 0)
        {
            this.openList(context, writer);

            for (DeflattenedObject object : m_DeflattenedObjects)
            {
                // Each entry gets its own ObjectValueList with an action always written, followed
                // by the entry's named-ID field and value field.
                this.openObjectValueListWithAction(context, writer,
                                                   object.getSaveType(),
                                                   true /* writeAction */);

                object.write(context, writer);

                writer.closeElement(ObjectList.OBJECT_VALUE_LIST);
            }

            this.closeList(writer);
        }
    }
}
