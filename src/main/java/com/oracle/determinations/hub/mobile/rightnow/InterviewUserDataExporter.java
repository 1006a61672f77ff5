package com.oracle.determinations.hub.mobile.rightnow;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.xds.SessionExporter;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A class used to write the active user data in an Interview into an XDS data File.
 *
 */
public class InterviewUserDataExporter {

    /**
     * The exporter writes this namespace as the default for every element. The importer treats any
     * root namespace other than its 12.2.13 one as 12.1, so this output is read with the 12.1
     * attachment format.
     */
    private static final String DEFAULT_NAMESPACE
            = "http://oracle.com/determinations/engine/sessiondata/10.2";

    /**
     * Write an Interview User data into an XDS file.
     *
     * @param writer writer used to write the data into a file
     * @param interviewUserData interview data to be written
     * @param rulebase the rulebase
     * @throws XMLStreamException in an exception occurs during the write
     */
    public void writeInterviewUserData(XMLStreamWriter writer, InterviewUserData interviewUserData, Rulebase rulebase) throws XMLStreamException {
        writer.writeStartDocument();
        // setDefaultNamespace only binds the namespace inside the writer so that element names are
        // written unprefixed. The xmlns declaration itself is emitted by writeNamespace on the
        // root element, so both calls are needed.
        writer.setDefaultNamespace(DEFAULT_NAMESPACE);
        writer.writeStartElement("session-data");
        writer.writeNamespace("", DEFAULT_NAMESPACE);

        // The global instance is always the single root entity. The importer rejects a document
        // whose root entity id differs from the global entity id.
        InterviewEntityInstance globalEI = interviewUserData.getGlobalInstance();
        writer.writeStartElement("entity");
        writer.writeAttribute("id", globalEI.getEntityId());
        writeEntityInstance(writer, globalEI, rulebase, interviewUserData);
        writer.writeEndElement();

        writer.writeEndElement();
        writer.writeEndDocument();
        // The writer is flushed but not closed; the caller owns the underlying stream.
        writer.flush();

    }

    /**
     * Write an Interview User Data instance to an XDS intance.
     *
     * @param writer writer
     * @param instance to write
     * @param rulebase the rulebase
     * @param userData interfaqce user data
     * @throws XMLStreamException in an exception occurs during the write
     */
    public static void writeEntityInstance(XMLStreamWriter writer, InterviewEntityInstance instance, Rulebase rulebase, InterviewUserData userData) throws XMLStreamException {

        //start instance
        writer.writeStartElement("instance");
        writer.writeAttribute("id", instance.getIdentifier().getInstanceName());

        //attributes
        Map<String, Object> attributeValues = instance.getAttributeValues();
        // Keys are copied and sorted so that the same data always produces the same output,
        // whatever the map's iteration order.
        List<String> lis = new ArrayList<String>(attributeValues.keySet());
        Collections.sort(lis); //sort attributes for consistent output

        for (String attrName : lis) {
            Object value = attributeValues.get(attrName);
            // The type comes from the rulebase definition, not from the stored value, so every
            // stored attribute name must exist on this entity in the rulebase.
            Attribute rulebaseAttribute = rulebase.getAttribute(attrName, instance.getEntityId());
            byte type = rulebaseAttribute.getValueType();
            writer.writeStartElement("attribute");
            writer.writeAttribute("id", attrName);
            writer.writeAttribute("type", AttributeType.toString(type));
            // The importer skips most attributes marked inferred, so user data is always written
            // as not inferred in order to be read back.
            writer.writeAttribute("inferred", "false");

            // serialize value to xml and write to stream
            if (value instanceof TemporalValue) {
                // For a temporal value, the value at index 0 is written as the base value and the
                // change points are written after it.
                TemporalValue tv = (TemporalValue) value;
                SessionExporter.writeObjectValue(writer, type, tv.getValue(0), rulebaseAttribute);
                SessionExporter.writeChangePoints(writer, type, tv, rulebaseAttribute);
            } else {
                SessionExporter.writeObjectValue(writer, type, value, rulebaseAttribute);
            }
            writer.writeEndElement();
        }

        //relationships
        Map<String, List<String>> relationshipsById = instance.getRelationshipsById();
        List<String> relIds = new ArrayList<String>(relationshipsById.keySet());
        Collections.sort(relIds); //sort relationships for consistent output

        for (String relationshipId : relIds) {
            Relationship relationship = rulebase.getRelationship(relationshipId, instance.getEntityId());
            writer.writeStartElement("relationship");
            writer.writeAttribute("id", relationshipId);
            // The importer reads targets only when neither known nor user-set is "false", so both
            // are written as "true".
            writer.writeAttribute("known", "true");
            writer.writeAttribute("user-set", "true");
            writer.writeStartElement("known-targets");
            List<String> relationshipTargets = relationshipsById.get(relationshipId);
            for (String targetId : relationshipTargets) {
                writer.writeStartElement("target");
                // The entity id comes from the relationship's target entity in the rulebase, so it
                // is the same for every target of one relationship.
                writer.writeAttribute("entity-id", relationship.getTargetEntity().getName());
                writer.writeAttribute("instance-id", targetId);
                writer.writeEndElement();
            }
            writer.writeEndElement();
            writer.writeEndElement();
        }

        //child entities
        List<Entity> childEntities = rulebase.getEntity(instance.getEntityId()).getChildEntities();
        List<String> childEntityIds = new ArrayList<String>();
        for (Entity childEntity : childEntities) {
            childEntityIds.add(childEntity.getName());
        }
        Collections.sort(childEntityIds);
        for (String childEntityId : childEntityIds) {
            // This test covers instances under any parent. An entity element can therefore still
            // be written with no instance elements when all its instances belong to other parents.
            if (!userData.getInstancesForEntity(childEntityId).isEmpty()) {
                writeChildEntity(writer, childEntityId, instance, rulebase, userData);
            }
        }

        // end instance
        writer.writeEndElement();
    }

    /**
     * Write all child instances of a child entity to an XDS stream writer.
     *
     * @param writer
     * @param entityId
     * @param parentEI
     * @param rulebase
     * @param userData
     * @throws XMLStreamException in an exception occurs during the write
     */
    public static void writeChildEntity(XMLStreamWriter writer, String entityId, InterviewEntityInstance parentEI, Rulebase rulebase, InterviewUserData userData) throws XMLStreamException {
        writer.writeStartElement("entity");
        writer.writeAttribute("id", entityId);

        // an unknown containment state is written as incomplete
        Boolean containmentComplete = userData.isContainmentComplete(parentEI.getIdentifier(), entityId);
        if (containmentComplete == null) {
            writer.writeAttribute("complete", "false");
        } else {
            // Only a known true value is written as "true". On import, any value other than
            // "false" counts as complete.
            writer.writeAttribute("complete", userData.isContainmentComplete(parentEI.getIdentifier(), entityId) ? "true" : "false");
        }

        writer.writeAttribute("inferred", "false");
        List<InterviewEntityInstance> childInstances = userData.getInstancesForEntity(entityId);
        for (InterviewEntityInstance childInstance : childInstances) {
            // getInstancesForEntity returns instances under every parent, so only children of
            // parentEI are written here. This recursion follows the containment tree down to its
            // leaves.
            if (childInstance.getParentIdent().equals(parentEI.getIdentifier())) {
                writeEntityInstance(writer, childInstance, rulebase, userData);
            }
        }
        writer.writeEndElement();
    }
}
