/*
 * Serializes a SessionData tree to XML through a StAX XMLStreamWriter. writeSession writes the
 * document and the session-data root, then recursion takes over: each entity instance set becomes
 * an entity element holding its instances, and each instance holds its attributes that are neither
 * inferred nor unknown, its user-set non-containment relationships, and then its child sets,
 * nested the same way. Temporal values become a base value followed by change-point elements. The
 * writer is flushed at the end but not closed, so the caller keeps ownership of it.
 */
package com.oracle.determinations.remote.util;

import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.remote.AttributeInstanceData;
import com.oracle.determinations.remote.EntityInstanceData;
import com.oracle.determinations.remote.EntityInstanceSetData;
import com.oracle.determinations.remote.RelationshipInstanceData;
import com.oracle.determinations.remote.SessionData;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.Date;
import java.util.HashSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class SessionDataXDSExporter
{
    private static final String DEFAULT_NAMESPACE = "http://oracle.com/determinations/engine/sessiondata/10.2";

    /**
     * Held by reference and read only when writeSession runs, so the output reflects the session's
     * state at that moment.
     */
    private final SessionData m_SessionData;

    public SessionDataXDSExporter(SessionData sessionData)
    {
        m_SessionData = sessionData;
    }

    public void writeSession(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeStartDocument();
        // setDefaultNamespace only binds the empty prefix inside the writer; the writeNamespace
        // call after the start element is what actually emits the xmlns declaration, and it must
        // follow writeStartElement.
        writer.setDefaultNamespace(DEFAULT_NAMESPACE);
        writer.writeStartElement("session-data");
        writer.writeNamespace("", DEFAULT_NAMESPACE);

        // An empty session produces a session-data root with no children.
        if (!m_SessionData.isEmpty())
        {
            EntityInstanceSetData entInstSet = m_SessionData.getRootEntityInstanceSet();
            writeEntityInstanceSet(entInstSet, writer);
        }

        writer.writeEndElement();
        writer.writeEndDocument();
        writer.flush();
    }

    private void writeEntityInstanceSet(EntityInstanceSetData entInstSet,
        XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeStartElement("entity");
        writer.writeAttribute("id", entInstSet.getEntityName());
        // The complete flag mirrors isEntityCollected on the set.
        writer.writeAttribute("complete", entInstSet.isEntityCollected() ? "true" : "false");

        for (Object o : entInstSet.getEntityInstances())
        {
            EntityInstanceData entInst = (EntityInstanceData)o;
            writeEntityInstance(entInst, writer);
        }

        writer.writeEndElement();
    }

    private void writeEntityInstance(EntityInstanceData entInst, XMLStreamWriter writer)
        throws XMLStreamException
    {
        writer.writeStartElement("instance");
        writer.writeAttribute("id", entInst.getInstanceLabel());

        // attributes
        for (Object o : entInst.getAttributeInstances())
        {
            AttributeInstanceData attrInst = (AttributeInstanceData)o;

            // Same filter as the guard inside writeAttributeInstance.
            if (!attrInst.isInferred() && !attrInst.isUnknown())
            {
                writeAttributeInstance(attrInst, writer);
            }
        }

        // Fixes the child order inside an instance: attributes first, then relationships, then
        // nested entity sets.
        writeRelationships(entInst, writer);

        // Entity instance sets
        for (Object o : entInst.getChildEntityInstanceSets())
        {
            EntityInstanceSetData childInstSet = (EntityInstanceSetData)o;
            writeEntityInstanceSet(childInstSet, writer);
        }

        writer.writeEndElement();
    }

    private void writeAttributeInstance(AttributeInstanceData attrInst, XMLStreamWriter writer)
        throws XMLStreamException
    {
        byte type = attrInst.getType();
        if (attrInst.isUnknown() || attrInst.isInferred())
            return;
        
        writer.writeStartElement("attribute");
        writer.writeAttribute("id", attrInst.getName());
        writer.writeAttribute("type", AttributeType.toString(type));
        // The guard above returns early for inferred attributes, so this always writes "false".
        writer.writeAttribute("inferred", attrInst.isInferred() ? "true" : "false");
        

        Object value = attrInst.getValue();

        // Index 0 of a temporal value is its starting value and goes straight inside the attribute
        // element; later indexes become change-points, so a TemporalValue of size 3 yields one
        // plain value and two change-point elements.
        if (value instanceof TemporalValue)
        {
            TemporalValue tv = (TemporalValue)value;
            writeAttributeValue(tv.getValue(0), type, writer);
            writeChangePoints(tv, type, writer);
        }
        else
            writeAttributeValue(value, type, writer);
        
        writer.writeEndElement();
        
    }

    private void writeAttributeValue(Object obj, byte type, XMLStreamWriter writer) throws XMLStreamException
    {
        // Null maps to unknown-val. Uncertain is matched by identity with its shared INSTANCE, not
        // by equals.
        if (obj == null)
            writer.writeEmptyElement("unknown-val");
        else if (obj == Uncertain.INSTANCE)
            writer.writeEmptyElement("uncertain-val");
        else if (obj instanceof Double)
        {
            // type 8: currency
            if (type == AttributeType.CURRENCY)
                writer.writeStartElement("currency-val");
            else
                writer.writeStartElement("number-val");

            // The declared type, not the Java class, picks currency-val over number-val. The text
            // comes from Double.toString, so 1500.0 is written as "1500.0" and ten million as
            // "1.0E7".
            writer.writeCharacters(obj.toString());
            writer.writeEndElement();
        }
        else if (obj instanceof Boolean)
        {
            writer.writeStartElement("boolean-val");
            writer.writeCharacters(obj.toString());
            writer.writeEndElement();
        }
        else if (obj instanceof Date)
        {
            // A Date is written with the ISO date-time format only when the attribute type is
            // DATETIME; any other type gets the date-only format.
            Date dateVal = (Date)obj;

            // type 64: date-time
            if (type == AttributeType.DATETIME)
            {
                writer.writeStartElement("datetime-val");
                writer.writeCharacters(HaleyDateFormat.formatDateTimeISO(dateVal));
                writer.writeEndElement();
            }
            else
            {
                writer.writeStartElement("date-val");
                writer.writeCharacters(HaleyDateFormat.format(dateVal));
                writer.writeEndElement();
            }

        }
        else if (obj instanceof YearMonthDay)
        {
            // dates of the engine, as yyyy-mm-dd
            writer.writeStartElement("date-val");
            writer.writeCharacters(obj.toString());
            writer.writeEndElement();
        }
        else if (obj instanceof String)
        {
            writer.writeStartElement("text-val");
            // Text that needsCDATA flags goes out as a CDATA section; other text goes through
            // writeCharacters, which escapes markup characters.
            if (XMLUtilities.needsCDATA((String)obj))
                writer.writeCData(obj.toString());
            else
                writer.writeCharacters(obj.toString());
            writer.writeEndElement();
        }
        else if (obj instanceof TimeOfDay)
        {
            TimeOfDay timeOfDay = (TimeOfDay)obj;
            writer.writeStartElement("time-val");
            writer.writeCharacters(HaleyDateFormat.formatTime(timeOfDay));
            writer.writeEndElement();

        }
        else
        {
            // Any other value class aborts the export. Elements already written stay in the writer
            // unclosed. obj cannot be null here because null is handled first.
            throw new RuntimeException("Unable to write xml for " + obj.getClass().toString());
        }
    }

    private void writeChangePoints(TemporalValue tv, byte type, XMLStreamWriter writer)
        throws XMLStreamException
    {
        // Starts at 1 because the caller already wrote index 0, so a single-valued TemporalValue
        // produces no change-point. The date attribute is the change date's toString.
        for (int idx = 1; idx < tv.size(); idx++)
        {
            Object v = tv.getValue(idx);

            writer.writeStartElement("change-point");
            writer.writeAttribute("date", tv.getDate(idx).toString());
            writeAttributeValue(v, type, writer);
            writer.writeEndElement();
        }
    }

    private void writeRelationships(EntityInstanceData entInst, XMLStreamWriter writer)
        throws XMLStreamException
    {
        // Collects distinct relationship names so each name is written once, even if several
        // instances share it. HashSet iteration order is unspecified, so the order of relationship
        // elements can differ between runs.
        HashSet relationships = new HashSet();

        for (Object o : entInst.getRelationshipInstances())
        {
            RelationshipInstanceData relInst = (RelationshipInstanceData)o;

            if (relInst.isUserSet() && !relInst.isContainment())
            {
                if (!relationships.contains(relInst.getRelationshipName()))
                    relationships.add(relInst.getRelationshipName());
            }
        }

        for (Object o : relationships)
        {
            String relationshipName = (String)o;
            writeRelationshipSet(entInst, relationshipName, writer);
        }
    }

    private void writeRelationshipSet(EntityInstanceData entInst, String relationshipName,
        XMLStreamWriter writer) throws XMLStreamException
    {
        // Looks up the instance by name rather than reusing the one seen in the loop, so the
        // result depends on what getRelationshipInstance returns for that name.
        RelationshipInstanceData relInst = entInst.getRelationshipInstance(relationshipName);

        writer.writeStartElement("relationship");
        writer.writeAttribute("id", relationshipName);
        // known is the negation of isUnknown.
        writer.writeAttribute("known", !relInst.isUnknown() ? "true" : "false");
        writer.writeAttribute("user-set", relInst.isUserSet() ? "true" : "false");

        // known-targets is always written, empty if there are no targets. Each target names its
        // entity and its instance label.
        writer.writeStartElement("known-targets");
        for (Object o2 : relInst.getKnownTargets())
        {
            EntityInstanceData  targetEI = (EntityInstanceData)o2;
            writer.writeStartElement("target");
            writer.writeAttribute("entity-id", targetEI.getEntityInstanceSet().getEntityName());
            writer.writeAttribute("instance-id", targetEI.getInstanceLabel());
            writer.writeEndElement();
        }
        writer.writeEndElement();

        // known-not-targets appears only while the relationship is unknown. Its targets carry the
        // label in a ref attribute instead of instance-id.
        if (relInst.isUnknown())
        {
            writer.writeStartElement("known-not-targets");
            for (Object o : relInst.getKnownNotTargets())
            {
                EntityInstanceData  targetEI = (EntityInstanceData)o;
                writer.writeStartElement("target");
                writer.writeAttribute("entity-id", targetEI.getEntityInstanceSet().getEntityName());
                writer.writeAttribute("ref", targetEI.getInstanceLabel());
                writer.writeEndElement();
            }
            writer.writeEndElement();
        }

        writer.writeEndElement();
    }
}
