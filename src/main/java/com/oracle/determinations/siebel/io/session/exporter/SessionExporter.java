/*
 * Writes a rule session to an XML stream as a PolicyAutomationSession document, filtered by the
 * SessionInfo it was built with. generate writes the header elements and then hands off to
 * writeToPolicyAutomationSessionEntity. That method writes the global instance and then every
 * instance of each non-global entity. Each instance writes its attributes, chosen by
 * shouldOutputAttribute, and its relationships, chosen by shouldOutputRelationship. Values are
 * rendered by formatValue, which switches on the same type codes as getFormattedAttributeType.
 * Every start element is closed in the same method that opens it, so a thrown XMLStreamException
 * leaves the writer with elements still open.
 */
package com.oracle.determinations.siebel.io.session.exporter;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelBool;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelDate;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelDateTime;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelNumber;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelText;
import com.oracle.determinations.siebel.io.data.conversion.ToSiebelTime;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * An exporter utility for iterating over an existing session instance and 
 * exporting the contents as an OPA session writing to an XML stream.
 */
public final class SessionExporter implements Serializable {

    /**
     * Maps entity names to the attribute names to export. It is consulted only for attributes that
     * are known but not user set.
     */
    private final SessionInfo m_SessionInfo;
    private static final long serialVersionUID = 2831865026075320306L;
    private static final Logger log = Logger.getLogger(SessionExporter.class);
    /**
     * Used only when generate receives a null session ID.
     */
    private Random m_Random = new Random();
    /**
     * Creates a new instance of SessionExporter - provides an attribute filter
     * for exporting a session
     * @param sessionInfo the entities and attributes to export
     */
    public SessionExporter(SessionInfo sessionInfo) {
        // The filter is stored as given and is first read when shouldOutputAttribute reaches an
        // attribute that is not user set.
        m_SessionInfo = sessionInfo;
    }

    /**
     * Generates the xml for a Policy Automation Session
     * @param writer the output stream
     * @param session the session to export
     * @param sessionId the session ID; a random ID is generated when null
     * @param configID the associated configuration
     * @param busObjId the source object ID value, may be null
     * @param userId the user ID written to the session
     */
    public void generate(XMLStreamWriter writer,
                         Session session,
                         String sessionId,
                         String configID,
                         String busObjId,
                         String userId) throws XMLStreamException {
        // Root element, closed by the last writeEndElement in this method after the entity list.
        writer.writeStartElement("PolicyAutomationSession");
        String id;
        // A caller ID is used as given. Otherwise a random long is rendered in hex with an "0x"
        // prefix: 255 gives "0xff", and a negative value prints as its 16-digit two's complement,
        // e.g. -1 gives "0xffffffffffffffff".
        if (sessionId != null) {
        id = sessionId;
    } else {
        long value = m_Random.nextLong();
        id = "0x" + Long.toHexString(value);
    }
        writer.writeStartElement("Id");
        writer.writeCharacters(id);
        writer.writeEndElement();

        writer.writeStartElement("AssociatedConfiguration");
        writer.writeCharacters(configID);
        writer.writeEndElement();
        // SessionID is emitted only for a caller-supplied ID; a generated ID appears only in Id.
        if (sessionId != null) {
            writer.writeStartElement("SessionID");
            writer.writeCharacters(sessionId);
            writer.writeEndElement();
        }

        writer.writeStartElement("SessionStartTime");
        // The start time is the moment of export, not a value read from the session.
        writer.writeCharacters(
                ToSiebelDateTime.INSTANCE.toSiebelFormat(new Date()));
        writer.writeEndElement();

        writer.writeStartElement("SourceObjectIDValue");
        // A null business object ID still produces the element, with empty content.
        if (busObjId == null) {
            writer.writeCharacters("");
        } else {
            writer.writeCharacters(busObjId);
        }
        writer.writeEndElement();

        writer.writeStartElement("UserID");
        writer.writeCharacters(userId);
        writer.writeEndElement();

        // Add entities to list
        writer.writeStartElement("ListOfPolicyAutomationSessionEntity");

        // The entity records are written inside the list element opened just above and closed
        // right after.
        writeToPolicyAutomationSessionEntity(writer, session);

        writer.writeEndElement();

        writer.writeEndElement();
    }

    private void writeToPolicyAutomationSessionEntity(XMLStreamWriter writer, Session session) throws
            XMLStreamException {

        // The global instance is written first, ahead of all other instances.
        EntityInstance global = session.getGlobalEntityInstance();

        // Add global entity instance
        writeEntityInstance(writer, global);
        // Add non-global entity instances
        for (Iterator entIter = session.getRulebase().getEntities().iterator();
                     entIter.hasNext(); ) {

            Entity ent = (Entity) entIter.next();
            // The global entity is skipped here because its instance was already written above;
            // otherwise it would appear twice.
            if (!(ent.isGlobal())) {

                // Instances are written in the order the rulebase lists its entities, then the
                // order getEntityInstances returns.
                for (Iterator instIter = ent.getEntityInstances(session).iterator();
                             instIter.hasNext(); ) {

                    EntityInstance entInst = (EntityInstance) instIter.next();
                    writeEntityInstance(writer, entInst);
                }
            }

        }

    }

    private void writeEntityInstance(XMLStreamWriter writer, EntityInstance entInst) throws XMLStreamException {

        // Each entity record holds the instance name and entity name, then its attribute list,
        // then its relationship list, in that order.
        writer.writeStartElement("PolicyAutomationSessionEntity");

        writer.writeStartElement("EntityInstanceName");
        writer.writeCharacters(entInst.getName());
        writer.writeEndElement();
        writer.writeStartElement("EntityName");
        writer.writeCharacters(entInst.getEntity().getName());
        writer.writeEndElement();

        writeToListOfPolicyAutomationSessionAttribute(writer, entInst);

        writeToListOfPolicyAutomationSessionRelationship(writer, entInst);

        writer.writeEndElement(); // PolicyAutomationSessionEntity

    }

    private void writeToListOfPolicyAutomationSessionAttribute(XMLStreamWriter writer,
                                                               EntityInstance entInst) throws
            XMLStreamException {
        writer.writeStartElement("ListOfPolicyAutomationSessionAttribute");
        // Every attribute declared on the instance's entity is checked, and only those that pass
        // the filter are written.
        for (Iterator attrIter = entInst.getEntity().getAttributes().iterator(); attrIter.hasNext(); ) {

            Attribute attr = (Attribute) attrIter.next();
            if (shouldOutputAttribute(attr, entInst)) {
                writer.writeStartElement("PolicyAutomationSessionAttribute");

                writer.writeStartElement("AttributeDataType");
                // The data type label comes from the attribute's type code; an unrecognised code
                // throws and aborts the export.
                writer.writeCharacters(getFormattedAttributeType(attr.getValueType()));
                writer.writeEndElement();

                writer.writeStartElement("AttributeName");
                writer.writeCharacters(attr.getName());
                writer.writeEndElement(); // AttributeName

                writer.writeStartElement("AttributeValue");
                // For a temporal attribute this writes only the value at index 0; the full series
                // goes into the changepoint list below.
                writer.writeCharacters(getAttributeFormattedValue(
                        attr.getValueType(),
                        attr.getValue(entInst)));
                writer.writeEndElement();

                writer.writeStartElement("IsInferred");
                // Y is written for every value not set by the user, so IsInferred marks anything
                // that did not come from user input.
                if (attr.isUserSet(entInst)) {
                    writer.writeCharacters("N");
                } else {
                    writer.writeCharacters("Y");
                }
                writer.writeEndElement(); // IsInferred

                // The wrapper element is always written; for a non-temporal value it stays empty.
                writer.writeStartElement("ListOPolicyAutomationSessionChangepoint");
                writeToListOfPolicyAutomationSessionChangepoint(writer, attr, entInst);
                writer.writeEndElement(); // ListOPolicyAutomationSessionChangepoint

                writer.writeEndElement(); // Policy Automation Session Attribute
            }
        }
        writer.writeEndElement(); // ListOfPolicyAutomationSessionAttribute
    }

    private void writeToListOfPolicyAutomationSessionRelationship(XMLStreamWriter writer,
                                                                  EntityInstance entInst) throws
            XMLStreamException {
        writer.writeStartElement("ListOfPolicyAutomationSessionRelationship");
        // Only relationships declared on the instance's own entity are considered.
        for (Iterator rbit = entInst.getEntity().getRelationships().iterator();
                     rbit.hasNext(); ) {
            Relationship rel = (Relationship) rbit.next();
            if (shouldOutputRelationship(rel, entInst)) {
                List targets = rel.getKnownTargets(entInst);
                // A relationship that passed the filter with no known targets still produces one
                // record, with an empty target name, instead of none.
                if (targets.size() == 0) {
                    log.debug("empty known relationship " + rel.getName());
                    writer.writeStartElement("PolicyAutomationSessionRelationship");

                    writer.writeStartElement("RelationshipName");
                    writer.writeCharacters(rel.getName());
                    writer.writeEndElement();

                    writer.writeStartElement("RelationshipTargetInstanceName");
                    writer.writeCharacters("");
                    writer.writeEndElement();

                    writer.writeEndElement(); // PolicyAutomationSessionRelationship
                    continue;
                }
                // Each known target gets its own record repeating the relationship name; a
                // relationship with two targets yields two records.
                for (Iterator tit = targets.iterator(); tit.hasNext(); ) {
                    EntityInstance eTarget = (EntityInstance) tit.next();
                    writer.writeStartElement("PolicyAutomationSessionRelationship");

                    writer.writeStartElement("RelationshipName");
                    writer.writeCharacters(rel.getName());
                    writer.writeEndElement();

                    writer.writeStartElement("RelationshipTargetInstanceName");
                    writer.writeCharacters(eTarget.getName());
                    writer.writeEndElement();

                    writer.writeEndElement(); // PolicyAutomationSessionRelationship
                }
            }
        }
        writer.writeEndElement(); // ListOfPolicyAutomationSessionRelationship
    }

    private void writeToListOfPolicyAutomationSessionChangepoint(XMLStreamWriter writer,
                                                                 Attribute attr,
                                                                 EntityInstance entInst) throws
            XMLStreamException {
        // Only a temporal value produces changepoints; any other value writes nothing here.
        Object attrValue = attr.getValue(entInst);
        byte attrType = attr.getValueType();
        if (attrValue instanceof TemporalValue) {
            TemporalValue tv = (TemporalValue) attrValue;
            writer.writeStartElement("ListOfPolicyAutomationSessionChangepoint");
            // Changepoints are written for indexes 0 to size-1. Each has an empty Id, the change
            // date from getDate, and the value formatted with the attribute's type code.
            for (int idx = 0; idx < tv.size(); idx++) {
                tv.getValue(idx);
                writer.writeStartElement("PolicyAutomationSessionChangepoint");

                writer.writeEmptyElement("Id");

                writer.writeStartElement("ChangepointDatetime");
                YearMonthDay changePointDate = tv.getDate(idx);
                writer.writeCharacters(
                        ToSiebelDateTime.INSTANCE.toSiebelFormat(changePointDate.toLocalDate()));
                writer.writeEndElement();

                writer.writeStartElement("ChangepointValue");
                writer.writeCharacters(formatValue(attrType, tv.getValue(idx)));
                writer.writeEndElement();

                writer.writeEndElement(); // PolicyAutomationSessionChangepoint
            }
            writer.writeEndElement(); // ListOfPolicyAutomationSessionChangepoint
        }
    }

    /**
     * Each type code is an AttributeType constant. formatValue switches on the same codes, so keep
     * the two in step. An unknown code aborts the write with XMLStreamException.
     */
    private static String getFormattedAttributeType(byte attributeType) throws
            XMLStreamException {
        switch (attributeType) {
        case AttributeType.BOOLEAN:
            return "Boolean" ;
        case AttributeType.TEXT:
            return "Text";
        case AttributeType.NUMBER:
            return "Number";
        case AttributeType.DATE:
            return "Date";
        case AttributeType.DATETIME:
            return "Datetime";
        case AttributeType.TIME_OF_DAY:
            return "Time of day";
        case AttributeType.CURRENCY:
            return "Currency";
        default:
        throw new XMLStreamException(MessageFormat.format("Cannot save unexpected attribute type ''{0}''",
                      attributeType));
        }
    }

    private static String getAttributeFormattedValue(byte attributeType,
                                                     Object value) throws
            XMLStreamException {
        String formattedValue = "";
        // Temporal values are reduced to their index-0 value, matching the single AttributeValue
        // element written for each attribute.
        if (value instanceof TemporalValue) {
            TemporalValue temporalValue = (TemporalValue) value;
            formattedValue = formatValue(attributeType, temporalValue.getValue(0));
        } else {
            formattedValue = formatValue(attributeType, value);
        }
        return formattedValue;
    }

    private static String formatValue(byte attributeType,
                                      Object value) throws
            XMLStreamException {
        String formattedValue = "";

        // A null or uncertain value returns the empty string before the type switch. An
        // unrecognised type code therefore throws only when a real value is present.
        if ((value != null) && (value != Uncertain.INSTANCE)) {
            switch (attributeType) {
            case AttributeType.BOOLEAN:
                formattedValue =
                        ToSiebelBool.INSTANCE.toOPASessionFormat(value);
                break;
            case AttributeType.DATE:
                formattedValue =
                        ToSiebelDate.INSTANCE.toOPASessionFormat(value);
                break;
            case AttributeType.DATETIME:
                formattedValue =
                        ToSiebelDateTime.INSTANCE.toOPASessionFormat(value);
                break;
            case AttributeType.TIME_OF_DAY:
                formattedValue =
                        ToSiebelTime.INSTANCE.toOPASessionFormat(value);
                break;
            case AttributeType.TEXT:
                formattedValue =
                        ToSiebelText.INSTANCE.toOPASessionFormat(value);
                break;
            // Number and currency values share one converter, so both are formatted the same way.
            case AttributeType.NUMBER:
            case AttributeType.CURRENCY:
                formattedValue =
                        ToSiebelNumber.INSTANCE.toOPASessionFormat(value);
                break;
            default:
                throw new XMLStreamException(MessageFormat.format("Cannot save unexpected attribute type ''{0}''",
                                                                  attributeType));
            }
        }
        return formattedValue;
    }

    /**
     * This is where any filtering changes are done
     * @param attribute the attribute to check
     * @param instance the entity instance holding the attribute
     * @return true if the attribute is known and either user set or listed in the session info
     */
    private boolean shouldOutputAttribute(Attribute attribute,
                                          EntityInstance instance) {
        // The unknown check comes first, so an unknown attribute is dropped even if it is marked
        // as user set.
        if (attribute.isUnknown(instance)) {
            return false;
        }
        // User-set values are always exported, whatever the session info lists.
        if (attribute.isUserSet(instance)) {
            return true;
        }
        // Otherwise the entity must be registered and must list this attribute name. For example,
        // an inferred attribute on an entity that SessionExportBuilder never added is not written.
        SessionEntity entityInfo =
            m_SessionInfo.getEntity(instance.getEntity().getName());
        return (entityInfo != null) &&
            entityInfo.getAttribute(attribute.getName());
    }

    private boolean shouldOutputRelationship(Relationship rel,
                                             EntityInstance instance) {
        // A containment relationship is written only in its primary direction. It also needs at
        // least one known target or a known state; the known-but-empty case leads to the
        // empty-target record in the relationship writer.
        if (rel.isContainmentRelationship()) {
            return rel.isPrimaryDirection() &&
                ((rel.getKnownTargets(instance).size() > 0) ||
                (rel.isKnown(instance)));
        } else {
            // A non-containment relationship must be both set by the user and known.
            return rel.isUserSet(instance) && rel.isKnown(instance);
        }
    }
}
