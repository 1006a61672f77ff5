/*
 * Serialises an interview's user data to session-data XML through a StAX writer, starting at the
 * global instance and recursing down the entity tree. writeInterviewUserData opens the document
 * and the global entity element. writeEntityInstance writes one instance's attributes,
 * relationships and child entities, and writeChildEntity writes one child entity's instances under
 * a given parent by calling writeEntityInstance again. The Rulebase supplies value types,
 * relationship target entities and the child entity list, and the InterviewUserData supplies the
 * values. Attributes, relationships and child entities are each written in sorted order, so the
 * same data always yields the same element order.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class InterviewUserDataExporter
{
   public void writeInterviewUserData(
      final XMLStreamWriter xmlOut,
      final InterviewUserData interviewUserData,
      final Rulebase rulebase
   ) throws XMLStreamException
   {
      // The default namespace is bound before the first start element so that every element is
      // unprefixed. writeNamespace then emits the matching xmlns declaration on the root, which
      // setDefaultNamespace does not write by itself.
      xmlOut.writeStartDocument();
      xmlOut.setDefaultNamespace(DEFAULT_NAMESPACE);
      xmlOut.writeStartElement(ELEMENT_SESSION_DATA);
      xmlOut.writeNamespace("", DEFAULT_NAMESPACE);
      
      final InterviewEntityInstance globalEI = interviewUserData.getGlobalInstance();
      xmlOut.writeStartElement(ELEMENT_ENTITY);
      xmlOut.writeAttribute(ATTRIBUTE_ID, globalEI.getEntityId());
      
      writeEntityInstance(xmlOut, globalEI, rulebase, interviewUserData);

      // This closes the global entity element and then the session-data root. flush pushes
      // buffered output without closing the writer.
      xmlOut.writeEndElement();
      
      xmlOut.writeEndElement();
      xmlOut.writeEndDocument();
      xmlOut.flush();
   }

   
   /**
    * Writes one instance element with its attributes, then its relationships, then its child
    * entity elements. The caller owns the surrounding entity element, and the recursion depth
    * follows the depth of the entity tree.
    */
   public static void writeEntityInstance(
      final XMLStreamWriter xmlOut,
      final InterviewEntityInstance instance,
      final Rulebase rulebase,
      final InterviewUserData userData 
   ) throws XMLStreamException
   {
      xmlOut.writeStartElement(ELEMENT_INSTANCE);
      xmlOut.writeAttribute(ATTRIBUTE_ID, instance.getIdentifier().getInstanceName());

      final Map<String, Object> attributeValues = 
         instance.getAttributeValues();

      // Sorting a copy of the keys makes the attribute order independent of the map's iteration
      // order.
      final List<String> sortedAttrNames = new ArrayList<String>(attributeValues.keySet());
      Collections.sort(sortedAttrNames);
      for(final String attrName : sortedAttrNames)
      {
         final Object value = attributeValues.get(attrName);
         // The attribute is looked up by name within the instance's entity. Its value type picks
         // the type label and how SessionExporter formats the value.
         final Attribute rulebaseAttribute = 
            rulebase.getAttribute(
               attrName, 
               instance.getEntityId()
            );

         final byte type = rulebaseAttribute.getValueType();

         xmlOut.writeStartElement(ELEMENT_ATTRIBUTE);
         xmlOut.writeAttribute(ATTRIBUTE_ID, attrName);
         xmlOut.writeAttribute(ATTRIBUTE_TYPE, AttributeType.toString(type));
         xmlOut.writeAttribute(ATTRIBUTE_INFERRED, BOOLEAN_FALSE);

         // For a temporal value, the result of getValue(0) is written as the value, followed by
         // the change points. The importer reads this back as a TemporalValue built from that
         // value and the change-point list.
         if (value instanceof TemporalValue)
         {
            final TemporalValue tv = (TemporalValue)value;
            SessionExporter.writeObjectValue(xmlOut, type, tv.getValue(0), rulebaseAttribute);
            SessionExporter.writeChangePoints(xmlOut, type, tv, rulebaseAttribute);
         }
         else
         {
            SessionExporter.writeObjectValue(xmlOut, type, value, rulebaseAttribute);
         }

         xmlOut.writeEndElement();
      }

      final Map<String,List<String>> relationshipsById = instance.getRelationshipsById();
      final List<String> sortedRelationshipIds = new ArrayList<String>(relationshipsById.keySet());
      Collections.sort(sortedRelationshipIds);
      for(final String relationshipId : sortedRelationshipIds)
      {
         final Relationship relationship = 
            rulebase.getRelationship(
               relationshipId, 
               instance.getEntityId()
            );
         
         xmlOut.writeStartElement(ELEMENT_RELATIONSHIP);
         xmlOut.writeAttribute(ATTRIBUTE_ID, relationshipId);
         
         // Every stored relationship is written as known and user-set, with only known targets
         // listed. The importer skips relationships marked false on either flag, so these values
         // keep the targets on re-import.
         xmlOut.writeAttribute(ATTRIBUTE_KNOWN, BOOLEAN_TRUE);
         xmlOut.writeAttribute(ATTRIBUTE_USER_SET, BOOLEAN_TRUE);

         xmlOut.writeStartElement(ELEMENT_KNOWN_TARGETS);
         final List<String> relationshipTargets = relationshipsById.get(relationshipId);

         for(final String targetId : relationshipTargets)
         {
            xmlOut.writeStartElement(ELEMENT_TARGET);
            // The stored list holds only instance names, so each target's entity name comes from
            // the rulebase relationship.
            xmlOut.writeAttribute(
               ATTRIBUTE_ENTITY_ID, 
               relationship.getTargetEntity().getName()
            );

            xmlOut.writeAttribute(ATTRIBUTE_INSTANCE_ID, targetId);
            xmlOut.writeEndElement();
         }

         xmlOut.writeEndElement();

         xmlOut.writeEndElement();
      }

      final List<Entity> childEntities = 
        rulebase.getEntity(instance.getEntityId()).getChildEntities();

      final List<String> sortedChildEntityIds = new ArrayList<String>();
      for(final Entity childEntity : childEntities)
      {
         sortedChildEntityIds.add(childEntity.getName());
      }
      Collections.sort(sortedChildEntityIds);

      for(final String childEntityId : sortedChildEntityIds)
      {
         // This check counts instances of the child entity under any parent. writeChildEntity then
         // writes only this instance's children, so an entity element can still be written with no
         // instance inside.
         if (!userData.getInstancesForEntity(childEntityId).isEmpty())
         {
            writeChildEntity(xmlOut, childEntityId, instance, rulebase, userData);
         }
      }

      xmlOut.writeEndElement();
   }

   public static void writeChildEntity(
      final XMLStreamWriter xmlOut,
      final String entityId,
      final InterviewEntityInstance parentEI,
      final Rulebase rulebase,
      final InterviewUserData userData
   ) throws XMLStreamException
   {
      xmlOut.writeStartElement(ELEMENT_ENTITY);
      xmlOut.writeAttribute(ATTRIBUTE_ID, entityId);
	  
      // Containment completeness may be unset (null); treat that as incomplete.
      final Boolean containmentComplete = userData.isContainmentComplete(parentEI.getIdentifier(), entityId );	  
      // Unset completeness is written as false. On re-import, only a missing complete attribute
      // would count as true, and this writer always writes the attribute.
      if (containmentComplete == null)
      {
      	 xmlOut.writeAttribute(ATTRIBUTE_COMPLETE, BOOLEAN_FALSE);
      }
      else
      {
         xmlOut.writeAttribute
         (
            ATTRIBUTE_COMPLETE, 
            userData.isContainmentComplete(
               parentEI.getIdentifier(), entityId) ? BOOLEAN_TRUE : BOOLEAN_FALSE
         );
      }

      xmlOut.writeAttribute(ATTRIBUTE_INFERRED, BOOLEAN_FALSE);

      final List<InterviewEntityInstance> childInstances =
         userData.getInstancesForEntity(entityId);

      for(final InterviewEntityInstance childInstance : childInstances)
      {
         // The user data lists instances per entity across all parents, so matching the parent
         // identifier keeps other parents' instances out of this element.
         if (childInstance.getParentIdent().equals(parentEI.getIdentifier()))
         {
            writeEntityInstance(xmlOut, childInstance, rulebase, userData);
         }
      }
      xmlOut.writeEndElement();
   }

   /**
    * This is declared as the default namespace on the root. The importer compares local names
    * only.
    */
   private static final String DEFAULT_NAMESPACE =
      "http://oracle.com/determinations/engine/sessiondata/10.2";

   private static final String ELEMENT_SESSION_DATA = "session-data";
   private static final String ELEMENT_ENTITY = "entity";
   private static final String ELEMENT_INSTANCE = "instance";
   private static final String ELEMENT_ATTRIBUTE = "attribute";
   private static final String ELEMENT_RELATIONSHIP = "relationship";
   private static final String ELEMENT_KNOWN_TARGETS = "known-targets";
   private static final String ELEMENT_TARGET = "target";
   private static final String ATTRIBUTE_ID = "id";
   private static final String ATTRIBUTE_TYPE = "type";
   private static final String ATTRIBUTE_INFERRED = "inferred";
   private static final String ATTRIBUTE_KNOWN = "known";
   private static final String ATTRIBUTE_USER_SET = "user-set";
   private static final String ATTRIBUTE_ENTITY_ID = "entity-id";
   private static final String ATTRIBUTE_INSTANCE_ID = "instance-id";
   private static final String ATTRIBUTE_COMPLETE = "complete";
   private static final String BOOLEAN_TRUE = "true";
   private static final String BOOLEAN_FALSE = "false";
}
