/*
 * Imports a legacy XML session document into a SessionData in two phases. StAX parsing first
 * builds an intermediate model of entity groups, instances, attribute values and relationship
 * records in m_LegacySessionData, checking names against the Rulebase as it goes. Resolution then
 * gives each parsed instance a parent, from containment relationships and the global instance, and
 * writes instances, attribute values, collected flags and relationship targets into SessionData.
 * The element readers are entered with the reader on a start tag and leave it on the matching end
 * tag, which the caller confirms with checkEndTag. The intermediate model is cleared when
 * readSessionData exits, whether it returns normally or throws.
 */
package com.oracle.determinations.remote.util;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.remote.AttributeInstanceData;
import com.oracle.determinations.remote.EntityInstanceData;
import com.oracle.determinations.remote.EntityInstanceSetData;
import com.oracle.determinations.remote.RelationshipInstanceData;
import com.oracle.determinations.remote.SessionData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Each importer writes into the one SessionData given at construction; readSessionData can be
 * called again because the intermediate model is emptied at its end.
 */
public final class LegacySessionDataXDSImporter {

   /**
    * MessageFormat pattern; {0} receives the local name of the element that was not expected at
    * that position.
    */
   private static final String UNRECOGNISED_ELEMENT_MESSAGE = "Unrecognised XML element {0}.";

   /**
    * Intermediate parse model shared by the read methods, which fill it, and the resolve methods,
    * which consult it; emptied in readSessionData's finally block.
    */
   private final LegacySessionData m_LegacySessionData = new LegacySessionData();

   /**
    * Resolution target: instances are looked up here by name and created only when no match
    * exists.
    */
   private final SessionData m_SessionData;
   /**
    * Source of entity, attribute and relationship definitions; an unknown entity or attribute name
    * in the XML raises XMLStreamException, while an unknown relationship is skipped.
    */
   private final Rulebase m_Rulebase;

   /**
    * Only stores the two references; no reading happens until readSessionData.
    */
   public LegacySessionDataXDSImporter(SessionData sessionData, Rulebase rulebase) {

      m_SessionData = sessionData;
      m_Rulebase = rulebase;
   }

   /**
    * Walks events from the reader's current position to END_DOCUMENT, examining only start
    * elements; any start element other than session or session-data ends the read with an
    * exception. Both root names are handled identically: readEntity consumes the content up to the
    * root's end tag, and only then does resolveDataModel apply it. Prolog events, comments and
    * whitespace are passed over by reader.next().
    */
   public void readSessionData(XMLStreamReader reader) throws XMLStreamException {

      try {
         // Starts from the current event instead of calling next(), so a reader already positioned
         // on the root start tag is handled as well.
         int xmlEvent = reader.getEventType();
         while (xmlEvent != XMLStreamConstants.END_DOCUMENT) {

            if (xmlEvent == XMLStreamConstants.START_ELEMENT) {

               if ("session".equals(reader.getLocalName())) {

                  readEntity(reader);
                  // readEntity must leave the reader on the root's end tag; if parsing fell out of
                  // step this throws before anything reaches SessionData.
                  checkEndTag(reader, "session");
                  resolveDataModel();

               } else if ("session-data".equals(reader.getLocalName())) {

                  readEntity(reader);
                  checkEndTag(reader, "session-data");
                  resolveDataModel();

               } else {
                  throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, reader.getLocalName()));
               }
            }

            xmlEvent = reader.next();
         }
      } finally {
         // Runs on success and on failure, so a failed import leaves no stale intermediate data
         // for a later call; this method does not undo changes resolveDataModel has already made
         // to SessionData.
         m_LegacySessionData.clear();
      }
   }

   /**
    * Applies the intermediate model to SessionData in three passes: instances and attribute
    * values, then collected flags on child instance sets, then non-containment relationship
    * targets. Relationship targets are resolved only after the first pass has created the
    * instances they point to.
    */
   private void resolveDataModel() throws XMLStreamException {

      // Must run first: it sets the parent links that resolveEntityInstance(eiData.getParent())
      // relies on below, and groups child instances under their parents for the collected pass.
      resolveContainment();
      // Order matters here: a child's parent EntityInstanceData is found by lookup, and if the
      // parent's entity had not been handled yet the lookup would return null and the child would
      // be created in the root instance set instead.
      List entities = m_Rulebase.getEntitiesSortedByHierarchy();

      for (Object o : entities) {
         Entity e = (Entity)o;

         LegacyEntityData entData = m_LegacySessionData.findEntity(e.getName());
         if (entData != null) {
            for (Object o2 : entData.getInstances()) {
               LegacyEntityInstanceData eiData = (LegacyEntityInstanceData)o2;

               EntityInstanceData ei = resolveEntityInstance(eiData);
               EntityInstanceData parentEI = resolveEntityInstance(eiData.getParent());

               // Existing instances are reused, so an instance of the same name and entity already
               // in SessionData receives the imported attributes instead of being duplicated;
               // global instances match by entity alone, see resolveEntityInstance.
               if (ei == null) {
                  ei = createEntityInstance(eiData, parentEI);
               }
               // Attributes are applied whether the instance was found or just created.
               resolveAttributes(eiData, ei);
            }
         }
      }

      // Second pass: for each parsed instance, every child group marked collected sets the flag on
      // the matching child instance set; groups not marked collected leave the flag as it is.
      for (Object o : entities) {
         Entity e = (Entity)o;

         LegacyEntityData entData = m_LegacySessionData.findEntity(e.getName());
         if (entData != null) {
            for (Object o2 : entData.getInstances()) {
               LegacyEntityInstanceData instanceData = (LegacyEntityInstanceData)o2;

               EntityInstanceData instance = resolveEntityInstance(instanceData);
               for (Object o3 : instanceData.getChildren()) {
                  LegacyEntityData childData = (LegacyEntityData)o3;

                  if (childData.isCollected()) {
                     // A parsed instance that resolves to nothing in SessionData is skipped here
                     // rather than failing the import.
                     if (instance != null) {
                        EntityInstanceSetData childInstanceSet = instance.getChildEntityInstanceSet(childData.getEntity().getName());
                        childInstanceSet.setEntityCollected(true);
                     }
                  }
               }
            }
         }
      }

      // Third pass: only relationships that are neither inferred nor containment are written;
      // containment has already been expressed through parent links and instance creation in the
      // first pass.
      for (Object o : m_LegacySessionData.getRelationships()) {
         LegacyRelationshipData data = (LegacyRelationshipData)o;

         Relationship rel = data.getRelationship();

         if (!rel.isInferred() && !rel.isContainmentRelationship()) {

            LegacyEntityInstanceData sourceData = data.getSource();
            EntityInstanceData sourceEI = resolveEntityInstance(sourceData);
            if (sourceEI == null) {
               throw new XMLStreamException(MessageFormat.format("Cannot find target entity instance {0} in entity {1}", sourceData.getInstanceName(), sourceData.getEntity().getName()));
            }

            // The target entity name comes from the rulebase definition, not from the XML, and the
            // relationship is marked user-set.
            RelationshipInstanceData relData = sourceEI.getRelationshipInstance(rel.getName());
            relData.setTargetEntity(rel.getTargetEntity().getName());
            relData.setInferred(rel.isInferred());
            relData.setContainment(rel.isContainmentRelationship() && rel.isPrimaryDirection());
            relData.setUserSet(true);

            // Only the exact state string unknown yields setUnknown with both targets and known
            // non-targets; any other value, including a missing state attribute (null), is treated
            // as known, and the non-target list is then ignored.
            if ("unknown".equals(data.getState())) {

               // Every target must already exist in SessionData; one that fails to resolve aborts
               // the import, after the flags above have already been set on relData.
               List targets = new ArrayList(data.getTargets().size());
               for (Object o2 : data.getTargets()) {
                  LegacyEntityInstanceData targetData = (LegacyEntityInstanceData)o2;

                  EntityInstanceData targetEI = resolveEntityInstance(targetData);
                  if (targetEI == null) {
                     throw new XMLStreamException(MessageFormat.format("Cannot find target entity instance {0} in entity {1}", targetData.getInstanceName(), targetData.getEntity().getName()));
                  }
                  targets.add(targetEI);
               }

               List notTargets = new ArrayList(data.getNotTargets().size());
               for (Object o2 : data.getNotTargets()) {
                  LegacyEntityInstanceData targetData = (LegacyEntityInstanceData)o2;

                  EntityInstanceData targetEI = resolveEntityInstance(targetData);
                  if (targetEI == null) {
                     throw new XMLStreamException(MessageFormat.format("Cannot find target entity instance {0} in entity {1}", targetData.getInstanceName(), targetData.getEntity().getName()));
                  }
                  notTargets.add(targetEI);
               }

               relData.setUnknown(targets,notTargets);

            } else {

               List targets = new ArrayList(data.getTargets().size());
               for (Object o2 : data.getTargets()) {
                  LegacyEntityInstanceData targetData = (LegacyEntityInstanceData)o2;

                  EntityInstanceData targetEI = resolveEntityInstance(targetData);
                  if (targetEI == null) {
                     throw new XMLStreamException(MessageFormat.format("Cannot find target entity instance {0} in entity {1}", targetData.getInstanceName(), targetData.getEntity().getName()));
                  }
                  targets.add(targetEI);
               }
               relData.setKnown(targets);
            }

         }
      }
   }

   /**
    * Turns the flat parse model into a tree of parent instances and child groups, first from
    * primary-direction containment relationships, then by attaching any still parentless instance
    * of a top-level entity to the first global instance. Only the intermediate model changes here;
    * nothing is written to SessionData.
    */
   private void resolveContainment() throws XMLStreamException {

      for (Object o : m_LegacySessionData.getRelationships()) {
         LegacyRelationshipData relData = (LegacyRelationshipData)o;

         Relationship rel = relData.getRelationship();
         // Only the primary direction is used, so a reverse-direction containment relationship in
         // the XML adds no parent links.
         if (rel.isContainmentRelationship()&& rel.isPrimaryDirection()) {
            LegacyEntityInstanceData source = relData.getSource();
            List targets = relData.getTargets();

            LegacyEntityData targetEnt = m_LegacySessionData.findEntity(rel.getTargetEntity().getName());
            // A child group is collected if the target entity's own entity element said
            // collected=true, or failing that if the relationship state is anything but unknown.
            // Example: collected=false with state unknown gives false, while the same entity with
            // state known or with no state attribute gives true.
            boolean collected = targetEnt != null && targetEnt.isCollected();
            if (!collected) {
               collected = !"unknown".equals(relData.getState());
            }

            LegacyEntityData childData = new LegacyEntityData(rel.getTargetEntity(), collected);
            for (Object o2 : targets) {
               LegacyEntityInstanceData target = (LegacyEntityInstanceData)o2;

               childData.addInstance(target);
               // A target listed under two sources ends up with whichever source is processed last
               // as its parent.
               target.setParent(source);
            }
            source.addChild(childData);
         }
      }

      // now process globals
      LegacyEntityData globalEnt = m_LegacySessionData.findEntity("global");
      // When the global entity has no parsed instance, top-level instances keep a null parent and
      // createEntityInstance later places them in root instance sets.
      List globalInstances = globalEnt.getInstances();
      if (!globalInstances.isEmpty()) {

         // Only the first global instance is used as a parent.
         LegacyEntityInstanceData globalInst = (LegacyEntityInstanceData)globalInstances.get(0);
         for (Object o : m_LegacySessionData.getEntities()) {
            LegacyEntityData ent = (LegacyEntityData)o;
            // Selects top-level entities, which are not global themselves but have a global parent
            // entity; deeper entities get parents only from containment relationships.
            if (!ent.getEntity().isGlobal() && ent.getEntity().getParentEntity().isGlobal()) {

               // Reuses an existing child group for this entity, so instances attached by
               // containment and those attached here share one group; a group created here is
               // marked collected.
               LegacyEntityData childData = globalInst.findChild(ent.getEntity());
               if (childData == null) {
                  childData = new LegacyEntityData(ent.getEntity(), true);
                  globalInst.addChild(childData);
               }

               for (Object o2 : ent.getInstances()) {
                  LegacyEntityInstanceData currInst = (LegacyEntityInstanceData)o2;
                  // Instances that already gained a parent from a containment relationship stay
                  // where they are.
                  if (currInst.getParent() == null) {
                     currInst.setParent(globalInst);
                     childData.addInstance(currInst);
                  }
               }
            }
         }
      }
   }

   /**
    * Maps a parsed instance to its SessionData counterpart without creating anything, returning
    * null when there is none or when data is null. Global instances are matched by entity name
    * only and relabelled to the XML label when it differs, so the global instance found takes the
    * imported name. Other instances are matched by label within their entity. The relabelling
    * repeats on each call, which changes nothing after the first.
    */
   private EntityInstanceData resolveEntityInstance(LegacyEntityInstanceData data) {

      if (data == null) {
         return null;
      }

      EntityInstanceData targetEI;
      Entity targetEntity = data.getEntity();
      if (targetEntity.isGlobal()) {
         targetEI = m_SessionData.findAnyEntityInstanceData(targetEntity.getName());
         if (targetEI != null && !targetEI.getInstanceLabel().equals(data.getInstanceName())) {
            targetEI.setInstanceLabel(data.getInstanceName());
         }
      } else {
         targetEI = m_SessionData.findEntityInstanceData(data.getInstanceName(), targetEntity.getName());
      }

      return targetEI;
   }

   /**
    * Chooses the instance set to use: the entity's root set when there is no parent, otherwise the
    * parent's child set for that entity. The instance is requested under the XML label and then
    * labelled with it.
    */
   private EntityInstanceData createEntityInstance(LegacyEntityInstanceData data, EntityInstanceData parentEI) {

      EntityInstanceSetData eisData;
      if (parentEI == null) {
         eisData = m_SessionData.getRootEntityInstanceSet(data.getEntity().getName());
      } else {
         eisData = parentEI.getChildEntityInstanceSet(data.getEntity().getName());
      }
      EntityInstanceData eiData = eisData.getEntityInstance(data.getInstanceName(), parentEI);
      eiData.setInstanceLabel(data.getInstanceName());

      return eiData;
   }

   /**
    * Copies each parsed value to the instance and sets the value type from the rulebase attribute
    * definition. The value may be null for unknown, Uncertain.INSTANCE, a plain value, or a
    * TemporalValue built in readAttributeValue.
    */
   private void resolveAttributes(LegacyEntityInstanceData data, EntityInstanceData ei) {

      for (Object o : data.getAttributes()) {
         LegacyAttributeData atData = (LegacyAttributeData)o;

         Attribute attr = atData.getAttribute();
         if (attr != null) {
            AttributeInstanceData aiData = ei.getAttributeInstance(attr.getName());
            aiData.setType(attr.getValueType());
            aiData.setValue(atData.getValue());
         }
      }
   }

   /**
    * Reads the children of the root element up to its end tag, adding entity groups and
    * relationship records to the intermediate model in document order. Relationship sources and
    * targets are looked up among the instances read so far, so entity elements must come before
    * the relationships that refer to them.
    */
   private void readEntity(XMLStreamReader reader) throws XMLStreamException {

      int xmlEvent = reader.nextTag();
      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

         // entity and ent-set are two spellings of the same element; they differ only in which
         // attribute holds the entity name, name or entity.
         if ("entity".equals(reader.getLocalName())) {
            String entityName = reader.getAttributeValue(null, "name");
            Entity ent = m_Rulebase.getEntity(entityName);
            if (ent == null) {
               throw new XMLStreamException(MessageFormat.format("Cannot find entity {0}", entityName));
            }

            String collectedString = reader.getAttributeValue(null, "collected");
            // A missing collected attribute means false, and Boolean.parseBoolean also gives false
            // for any text other than true in any letter case, such as yes or 1.
            boolean entityCollected = collectedString != null ? Boolean.parseBoolean(collectedString) : false;

            LegacyEntityData data = new LegacyEntityData(ent, entityCollected);
            m_LegacySessionData.addEntity(data);

            readEntityInstances(reader, ent, data);
            checkEndTag(reader, "entity");

         } else if ("ent-set".equals(reader.getLocalName())) {
            String entityName = reader.getAttributeValue(null, "entity");
            Entity ent = m_Rulebase.getEntity(entityName);
            if (ent == null) {
               throw new XMLStreamException(MessageFormat.format("Cannot find entity {0}", entityName));
            }

            String collectedString = reader.getAttributeValue(null, "collected");
            boolean entityCollected = collectedString != null ? Boolean.parseBoolean(collectedString) : false;

            LegacyEntityData data = new LegacyEntityData(ent, entityCollected);
            m_LegacySessionData.addEntity(data);

            readEntityInstances(reader, ent, data);
            checkEndTag(reader, "ent-set");

         } else if ("relation".equals(reader.getLocalName())) {

            String entityName = reader.getAttributeValue(null, "entity");
            final String relName = reader.getAttributeValue(null, "name");

            final Relationship rel = resolveCanonicalRelationship(entityName, relName);

            // A relationship unknown to the rulebase, even under its alternative name, is skipped
            // with all its content instead of failing the import; skipInnerXML leaves the reader
            // on this element's end tag for the check below.
            if (rel == null) {
               skipInnerXML(reader);
            } else {
               readRelationship(reader, rel);
            }

            checkEndTag(reader, "relation");

         } else if ("rel-set".equals(reader.getLocalName())) {

            String entityName = reader.getAttributeValue(null, "entity");
            // rel-set names the relationship in a relationship attribute, where relation uses
            // name.
            final String relName = reader.getAttributeValue(null, "relationship");

            final Relationship rel = resolveCanonicalRelationship(entityName, relName);

            if (rel == null) {
               skipInnerXML(reader);
            } else {
               readRelationship(reader, rel);
            }

            checkEndTag(reader, "rel-set");

         } else {
            throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, reader.getLocalName()));
         }

         xmlEvent = reader.nextTag();
      }
   }

   /**
    * Looks up the relationship under the given name, then once more under a name with
    * allinstancesof inserted. For a name ending in _rev the text goes after the first underscore:
    * owner_rev becomes owner_allinstancesofrev, and a_b_rev becomes a_allinstancesofb_rev. Any
    * other name is prefixed, so children becomes allinstancesofchildren. Returns null when neither
    * name is found.
    */
   private Relationship resolveCanonicalRelationship(String entityName, String relName) {

      Relationship rel = m_Rulebase.getRelationship(relName, entityName);
      if (rel == null) {

         // the caller may have used a non-canonical form of the relationship name
         // check for that here

         if (relName.endsWith("_rev")) {
            int index = relName.indexOf('_');
            // A name starting with an underscore gives index 0 and gets no second lookup.
            if (index > 0) {

               String test = relName.substring(0,index+1) + "allinstancesof" + relName.substring(index+1);
               rel = m_Rulebase.getRelationship(test, entityName);
            }
         } else {
            String test = "allinstancesof" + relName;
            rel = m_Rulebase.getRelationship(test, entityName);
         }
      }

      return rel;
   }

   /**
    * Reads the instance records of one relationship; relationship and rel-inst are equivalent
    * spellings. Each record's source is looked up by label among the parsed instances of the
    * relationship's source entity, and an unknown source ends the import.
    */
   private void readRelationship(XMLStreamReader reader, final Relationship rel) throws XMLStreamException {

      int xmlEvent = reader.nextTag();
      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

         if ("relationship".equals(reader.getLocalName())) {

            String sourceName = reader.getAttributeValue(null, "source");
            // The state is kept as written, possibly null; resolveContainment and resolveDataModel
            // compare it only with unknown.
            String state = reader.getAttributeValue(null, "state");

            LegacyEntityInstanceData source = m_LegacySessionData.findEntityInstance(rel.getSourceEntity().getName(), sourceName);
            if (source == null) {
               throw new XMLStreamException(MessageFormat.format("Cannot find entity {0} instance {1}", rel.getSourceEntity().getName(), sourceName));
            }

            LegacyRelationshipData relData = new LegacyRelationshipData(rel, source, state);
            m_LegacySessionData.addRelationship(relData);

            readKnownRelationship(reader, rel, relData);
            checkEndTag(reader, "relationship");

         } else if ("rel-inst".equals(reader.getLocalName())) {

            String sourceName = reader.getAttributeValue(null, "source");
            String state = reader.getAttributeValue(null, "state");

            LegacyEntityInstanceData source = m_LegacySessionData.findEntityInstance(rel.getSourceEntity().getName(), sourceName);
            if (source == null) {
               throw new XMLStreamException(MessageFormat.format("Cannot find entity {0} instance {1}", rel.getSourceEntity().getName(), sourceName));
            }

            LegacyRelationshipData relData = new LegacyRelationshipData(rel, source, state);
            m_LegacySessionData.addRelationship(relData);

            readKnownRelationship(reader, rel, relData);
            checkEndTag(reader, "rel-inst");

         } else {
            throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, reader.getLocalName()));
         }

         xmlEvent = reader.nextTag();
      }
   }

   /**
    * Collects the targets of one relationship record. Three child forms are accepted: a
    * known-targets group, a known-not-targets group, and bare target elements, which count as
    * targets. Each target names an instance label in its ref attribute, may hold no child
    * elements, and must refer to an instance already parsed for the relationship's target entity.
    */
   private void readKnownRelationship(XMLStreamReader reader, Relationship rel, LegacyRelationshipData relData) throws XMLStreamException {

      int xmlEvent = reader.nextTag();           							  // ... (known.targets)|(known.not-targets)|target
      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

         final String localName = reader.getLocalName();
         if ("known-targets".equals(localName)) {
            // The target entity needs its own entity element earlier in the document, even when
            // this group turns out to be empty.
            final LegacyEntityData targetEnt = m_LegacySessionData.findEntity(rel.getTargetEntity().getName());
            if (targetEnt == null) {
               throw new XMLStreamException(MessageFormat.format("Cannot find target entity {0}", rel.getTargetEntity().getName()));
            }

            xmlEvent = reader.nextTag();                           // ... target
            while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

               if ("target".equals(reader.getLocalName())) {
                  String instanceId = reader.getAttributeValue(null, "ref");

                  // Looked up by label; when labels are duplicated, the first instance parsed is
                  // the one found.
                  LegacyEntityInstanceData targetData = targetEnt.findInstance(instanceId);
                  if (targetData == null) {
                     throw new XMLStreamException(MessageFormat.format("Unknown target entity instance {0} of entity {1} for relationship {2}", instanceId, targetEnt.getEntity().getName(), rel.getName()));
                  }

                  relData.addTarget(targetData);
                  // Moves from the target's start tag to its end tag and throws if the target
                  // holds child elements.
                  skipToEndElement(reader);        						// consume the rest of this relationship target

                  checkEndTag(reader, "target");					 // check positioned at the end of this target

               } else {
                  throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, localName));
               }

               xmlEvent = reader.nextTag(); 							// ... target
            }
            checkEndTag(reader, "known-targets");					// check consumed all the relationship targets

         } else if ("known-not-targets".equals(localName)) {
            final LegacyEntityData targetEnt = m_LegacySessionData.findEntity(rel.getTargetEntity().getName());
            if (targetEnt == null) {
               throw new XMLStreamException(MessageFormat.format("Cannot find target entity {0}", rel.getTargetEntity().getName()));
            }

            xmlEvent = reader.nextTag();                           // ... target
            while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

               if ("target".equals(reader.getLocalName())) {
                  String instanceId = reader.getAttributeValue(null, "ref");

                  LegacyEntityInstanceData targetData = targetEnt.findInstance(instanceId);
                  if (targetData == null) {
                     throw new XMLStreamException(MessageFormat.format("Unknown target entity instance {0} of entity {1} for relationship {2}", instanceId, targetEnt.getEntity().getName(), rel.getName()));
                  }

                  relData.addNotTarget(targetData);
                  skipToEndElement(reader);        						// consume the rest of this relationship target

                  checkEndTag(reader, "target");					 // check positioned at the end of this target

               } else {
                  throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, localName));
               }

               xmlEvent = reader.nextTag(); 							// ... target
            }
            checkEndTag(reader, "known-not-targets");					// check consumed all the relationship targets

         } else if ("target".equals(localName)) {	                  // target
            String instanceId = reader.getAttributeValue(null, "ref");

            // findEntityInstance returns null both for an unknown label and for a target entity
            // with no entity element, so both cases raise the same error.
            LegacyEntityInstanceData targetData = m_LegacySessionData.findEntityInstance(rel.getTargetEntity().getName(), instanceId);
            if (targetData == null) {
               throw new XMLStreamException(MessageFormat.format("Unknown target entity instance {0} of entity {1} for relationship {2}", instanceId, rel.getTargetEntity().getName(), rel.getName()));
            }

            relData.addTarget(targetData);

            skipToEndElement(reader);        						// consume the rest of this relationship target
            checkEndTag(reader, "target");							// check positioned at the end of this target

         } else {
            throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, localName));
         }

         xmlEvent = reader.nextTag();
      }
   }

   /**
    * Reads the instance elements of one entity; instance and ent-inst are equivalent. The label
    * becomes the instance name used by every later lookup, including relationship refs and
    * SessionData matching; instances with duplicate labels are both kept, but lookups find only
    * the first.
    */
   private void readEntityInstances(XMLStreamReader reader, Entity ent, LegacyEntityData entData) throws XMLStreamException {

      int xmlEvent = reader.nextTag();
      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

         if ("instance".equals(reader.getLocalName())) {

            // the instance name is taken from the label attribute
            String instanceId = reader.getAttributeValue(null, "label");

            LegacyEntityInstanceData ei = new LegacyEntityInstanceData(ent, instanceId);
            entData.addInstance(ei);

            readInstanceData(reader, ent, ei);
            checkEndTag(reader, "instance");

         } else if ("ent-inst".equals(reader.getLocalName())) {

            String instanceId = reader.getAttributeValue(null, "label");

            LegacyEntityInstanceData ei = new LegacyEntityInstanceData(ent, instanceId);
            entData.addInstance(ei);

            readInstanceData(reader, ent, ei);
            checkEndTag(reader, "ent-inst");

         } else {
            throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, reader.getLocalName()));
         }

         xmlEvent = reader.nextTag();
      }
   }

   /**
    * Reads the attribute elements of one instance; attribute and attr-inst are equivalent.
    * Attributes marked inferred are skipped with all their content, and any other attribute id
    * must exist on the entity, or the import fails.
    */
   private void readInstanceData(XMLStreamReader reader, Entity ent, LegacyEntityInstanceData ei) throws XMLStreamException {

      int xmlEvent = reader.nextTag();
      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

         if ("attribute".equals(reader.getLocalName())) {

            final String attrId = reader.getAttributeValue(null, "id");
            final String inferred = reader.getAttributeValue(null, "inferred");
            final String state = reader.getAttributeValue(null, "state");

            // Only the exact text true skips the attribute; inferred set to TRUE, or a missing
            // inferred attribute, means the value is read.
            if ("true".equals(inferred)) {
               skipInnerXML(reader);

            } else {
               final Attribute attr = ent.getAttribute(attrId);
               if (attr == null) {
                  throw new XMLStreamException(MessageFormat.format("Cannot find attribute {0} in entity {1}", attrId, ent.getName()));
               } else {
                  readAttributeValue(reader, attr, ei, state);
               }
            }
            checkEndTag(reader, "attribute");

         } else if ("attr-inst".equals(reader.getLocalName())) {

            final String attrId = reader.getAttributeValue(null, "id");
            final String inferred = reader.getAttributeValue(null, "inferred");
            final String state = reader.getAttributeValue(null, "state");

            if ("true".equals(inferred)) {
               skipInnerXML(reader);

            } else {
               final Attribute attr = ent.getAttribute(attrId);
               if (attr == null) {
                  throw new XMLStreamException(MessageFormat.format("Cannot find attribute {0} in entity {1}", attrId, ent.getName()));
               } else {
                  readAttributeValue(reader, attr, ei, state);
               }
            }
            checkEndTag(reader, "attr-inst");

         } else {
            throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, reader.getLocalName()));
         }

         xmlEvent = reader.nextTag();
      }
   }

   /**
    * Builds one attribute value from the element's children and adds it to the instance. The
    * starting value comes from the state attribute: uncertain gives Uncertain.INSTANCE, anything
    * else gives null, meaning unknown. A value child replaces it, and with several value children
    * the last one wins. change-point children collect dated values; if there are any, the result
    * is a TemporalValue of the plain value and the change points, otherwise the plain value
    * itself.
    */
   private static void readAttributeValue(XMLStreamReader reader, Attribute attr, LegacyEntityInstanceData ei, String state) throws XMLStreamException {
      int xmlEvent = reader.nextTag();
      List cpList = null;
      Object newValue = "uncertain".equals(state) ? Uncertain.INSTANCE : null;

      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {
         final String localName = reader.getLocalName();

         if (isAttributeValue(localName)) {
            newValue = readObjectXml(reader);
         } else if (localName.equals("change-point")) {

            YearMonthDay d = new YearMonthDay(reader.getAttributeValue(null, "date"));
            final String cpState = reader.getAttributeValue(null, "state");

            if (cpList == null) {
               cpList = new ArrayList(3);
            }

            // A change-point state of uncertain or unknown means the element has no value child;
            // any other state, including none, requires exactly one value element inside, or the
            // end-tag check below fails.
            if ("uncertain".equals(cpState)) {
               cpList.add(new ChangePoint(d, Uncertain.INSTANCE));
            } else
               if ("unknown".equals(cpState)) {
                  cpList.add(new ChangePoint(d, null));
               } else {
                  // Puts the reader on the value's start tag, as readObjectXml requires.
                  reader.nextTag();                                 // one of the value elements in the details of the change point
                  Object v = readObjectXml(reader);

                  cpList.add(new ChangePoint(d, v));
               }
            // Advances to the change point's end tag, either from its start tag in the uncertain
            // and unknown cases or from the value's end tag otherwise.
            reader.nextTag();
            checkEndTag(reader, "change-point");
         } else if ("user-data".equals(reader.getLocalName())) {
            // user-data may hold no child elements; skipToEndElement throws on one.
            skipToEndElement(reader);						// consume the rest of the user data

         } else {
            throw new XMLStreamException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, localName));
         }
         xmlEvent = reader.nextTag();
      }

      final LegacyAttributeData aiData;
      if (cpList != null) {
         // The change points keep the order they have in the XML; nothing here sorts them.
         aiData = new LegacyAttributeData(attr, new TemporalValue(newValue, cpList));
      } else {
         aiData = new LegacyAttributeData(attr, newValue);
      }
      ei.addAttribute(aiData);
   }

   /**
    * Must list the same element names readObjectXml handles; a name handled there but missing here
    * would be rejected as unrecognised by readAttributeValue.
    */
   private static boolean isAttributeValue(String localName) {
      return "unknown-val".equals(localName) ||
             "uncertain-val".equals(localName) ||
             "number-val".equals(localName) ||
             "currency-val".equals(localName) ||
             "boolean-val".equals(localName) ||
             "date-val".equals(localName) ||
             "datetime-val".equals(localName) ||
             "time-val".equals(localName) ||
             "text-val".equals(localName);
   }

    /**
     * Converts one value element to a Java object, entered on its start tag and leaving the reader
     * on its end tag; if the reader is already on an end tag, null is returned without reading.
     * Numbers and currencies both become Double, unknown-val becomes null, uncertain-val becomes
     * Uncertain.INSTANCE, and text-val becomes the element text, which may be empty.
     */
    private static Object readObjectXml(XMLStreamReader reader) throws XMLStreamException {
        Object val;

        int xmlEvent = reader.getEventType();
        if( xmlEvent != XMLStreamConstants.END_ELEMENT ) {
            final String localName = reader.getLocalName();

            if (localName.equals("unknown-val")) {
                val = null;
                // For an empty element the next event is its end tag, which is where the caller
                // expects the reader.
                reader.next();      // consume the closing tag 
            } else if (localName.equals("uncertain-val")) {
                val = Uncertain.INSTANCE;
                reader.next();      // consume the closing tag  
            } else if (localName.equals("number-val") || localName.equals("currency-val")) {
                // getElementText reads all the text and leaves the reader on the end tag;
                // parseDouble accepts forms such as 1e3 or -0.5 and throws NumberFormatException
                // for text it cannot parse, and that exception passes through unwrapped.
                String doubleText = reader.getElementText();
                val = new Double(Double.parseDouble(doubleText));
            } else if (localName.equals("boolean-val")) {
                String boolText = reader.getElementText();
                final boolean boolVal = Boolean.parseBoolean(boolText);
                // Boolean.parseBoolean gives true only for true in any letter case; any other
                // text, including empty text, gives false.
                val = boolVal ? Boolean.TRUE : Boolean.FALSE;
            } else if (localName.equals("date-val")) {
                String dateText = reader.getElementText();

                try {
                    val = YearMonthDay.fromString(dateText);
                } catch (RuntimeException ex) {
                    // Any runtime failure from YearMonthDay.fromString is rethrown with the
                    // offending text, so callers see only XMLStreamException.
                    throw new XMLStreamException(MessageFormat.format("Failed to parse ''{0}'' as a date in XML",dateText),ex);
                }
            } else if (localName.equals("datetime-val")) {
                String dateTime = reader.getElementText();

                try {
                    val = HaleyDateFormat.parse(dateTime);
                } catch (IllegalArgumentException ex) {
                    throw new XMLStreamException(MessageFormat.format("Failed to parse ''{0}'' as a datetime in XML",dateTime),ex);
                }
            } else if (localName.equals("time-val")) {
                String timeText = reader.getElementText();

                try {
                    val = HaleyDateFormat.parseTime(timeText);
                } catch (IllegalArgumentException ex) {
                    throw new XMLStreamException(MessageFormat.format("Failed to parse ''{0}'' as a time in XML",timeText),ex);
                }
            } else if (localName.equals("text-val")) {
                val = reader.getElementText();
            } else {
                throw new XMLStreamException(MessageFormat.format("Unable to read XML Object of type {0}",localName));
            }
        } else {
            val = null;
        }

        return val;
    }

    /**
     * Skips all content of the element whose start tag is current, however deeply nested, and
     * stops on its matching end tag. level counts open elements: for an element r holding an empty
     * a and then an element b that holds an empty c, the steps run 2, 1, 2, 3, 2, 1, 0, ending on
     * r's end tag.
     */
    private static void skipInnerXML(XMLStreamReader reader) throws XMLStreamException {

      int level = 1;
      while (level > 0) {

         int xmlEvent = reader.next();
         if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
            ++level;
         } else if (xmlEvent == XMLStreamConstants.END_ELEMENT) {
            --level;
         }
      }
   }

   /**
    * Moves from an element's start tag to its end tag, throwing if the element has a child
    * element; nextTag also skips whitespace and comments and throws on non-whitespace text, so the
    * element may hold only those.
    */
   private static void skipToEndElement(XMLStreamReader reader) throws XMLStreamException {

      int xmlEvent = reader.nextTag();
      while (xmlEvent != XMLStreamConstants.END_ELEMENT) {

         if (xmlEvent == XMLStreamConstants.START_ELEMENT) {
            throw new XMLStreamException(MessageFormat.format("Unexpectedly encountered element {0} in XML", reader.getLocalName()));
         }

         xmlEvent = reader.next();
      }
   }

   /**
    * Confirms the reader is on the end tag of the expected element; each sub-read is followed by
    * this check, so a parsing slip is reported at the element where it happened.
    */
   private static void checkEndTag(XMLStreamReader reader, String expectedEndTag) throws XMLStreamException {

      if (reader.getEventType() != XMLStreamConstants.END_ELEMENT) {
         throw new XMLStreamException("Failure in XML parser - not correctly positioned at the end of an element");
      }

      if (!reader.getLocalName().equals(expectedEndTag)) {
         throw new XMLStreamException(MessageFormat.format("Failure in XML parser - not correctly positioned at the end of the ''{0}'' element", expectedEndTag));
      }
   }

   /**
    * Flat store of every parsed entity group and relationship record in document order. Lookups
    * are linear scans that return the first match, so if the document has two entity elements for
    * the same entity only the first is found by name; the getters return read-only views.
    */
   private static final class LegacySessionData {

      private final List entities = new ArrayList(5);
      private final List relationships = new ArrayList(5);

      public LegacySessionData() {
      }

      public void addEntity(LegacyEntityData data) {
         entities.add(data);
      }

      public List getEntities() {
         return Collections.unmodifiableList(entities);
      }

      public LegacyEntityData findEntity(String entName) {

         for (Object o : entities) {
            LegacyEntityData data = (LegacyEntityData)o;
            if (entName.equals(data.getEntity().getName())) {

               return data;
            }
         }
         return null;
      }

      public LegacyEntityInstanceData findEntityInstance(String entName, String instanceId) {

         LegacyEntityData data = findEntity(entName);
         if (data != null) {
            return data.findInstance(instanceId);
         }
         return null;
      }

      public void addRelationship(LegacyRelationshipData data) {
         relationships.add(data);
      }

      public List getRelationships() {
         return Collections.unmodifiableList(relationships);
      }

      public void clear() {

         entities.clear();
         relationships.clear();

      }
   }

   /**
    * One parsed attribute: the rulebase attribute and its value, which is null,
    * Uncertain.INSTANCE, a plain value or a TemporalValue.
    */
   private static final class LegacyAttributeData {

      private final Attribute attribute;
      private final Object value;

      public LegacyAttributeData(Attribute attr, Object value) {
         attribute = attr;
         this.value = value;
      }

      public Attribute getAttribute() {
         return attribute;
      }

      public Object getValue() {
         return value;
      }

   }

   /**
    * A group of parsed instances of one entity, used both for the top-level entity elements and
    * for child groups under a parent instance, so one instance can belong to two groups at once;
    * the collected flag is fixed at construction.
    */
   private static final class LegacyEntityData {

      private final Entity entity;
      private final List instances;
      private final boolean collected;

      public LegacyEntityData(Entity entity, boolean collected) {
         this.entity = entity;
         this.collected = collected;
         this.instances = new ArrayList(5);
      }

      public Entity getEntity() {
         return entity;
      }

      public boolean isCollected() {
         return collected;
      }

      public void addInstance(LegacyEntityInstanceData instance) {
         instances.add(instance);
      }

      public List getInstances() {
         return Collections.unmodifiableList(instances);
      }

      /**
       * Matches the label with equals and returns the first match, or null.
       */
      public LegacyEntityInstanceData findInstance(String instanceId) {
         for (Object o : instances) {
            LegacyEntityInstanceData data = (LegacyEntityInstanceData)o;
            if (instanceId.equals(data.getInstanceName())) {
               return data;
            }
         }

         return null;
      }

   }

   /**
    * One parsed instance with its label, attribute values, child groups and parent. parent stays
    * null until resolveContainment sets it, and a null parent at resolution time sends the
    * instance to a root instance set.
    */
   private static final class LegacyEntityInstanceData {

      private final Entity entity;
      private final String instanceName;
      private final List attributes;
      private final List children;
      private LegacyEntityInstanceData parent;

      public LegacyEntityInstanceData(Entity ent, String instanceName) {
         this.entity = ent;
         this.instanceName = instanceName;
         attributes = new ArrayList(5);
         children = new ArrayList(5);
      }

      public Entity getEntity() {
         return entity;
      }

      public String getInstanceName() {
         return instanceName;
      }

      public List getAttributes() {
         return Collections.unmodifiableList(attributes);
      }

      public void addAttribute(LegacyAttributeData data) {
         attributes.add(data);
      }

      public List getChildren() {
         return Collections.unmodifiableList(children);
      }

      public void addChild(LegacyEntityData data) {
         children.add(data);
      }

      /**
       * Matches the group's Entity by reference identity, not by name.
       */
      public LegacyEntityData findChild(Entity ent) {

         for (Object o : children) {
            LegacyEntityData data = (LegacyEntityData)o;
            if (data.getEntity() == ent) {
               return data;
            }
         }

         return null;
      }

      public LegacyEntityInstanceData getParent() {
         return parent;
      }

      public void setParent(LegacyEntityInstanceData parent) {
         this.parent = parent;
      }

   }

   /**
    * One parsed relationship record for a single source instance. readKnownRelationship fills the
    * targets and known non-targets, and in resolveDataModel the raw state decides whether both
    * lists are used or only the targets.
    */
   private static final class LegacyRelationshipData {

      private final Relationship relationship;
      private final LegacyEntityInstanceData source;
      private final String state;
      private final List targets;
      private final List notTargets;

      public LegacyRelationshipData(Relationship rel, LegacyEntityInstanceData source, String state) {
         this.relationship = rel;
         this.source = source;
         this.state = state;
         this.targets = new ArrayList(5);
         this.notTargets = new ArrayList(3);
      }

      public Relationship getRelationship() {
         return relationship;
      }

      public LegacyEntityInstanceData getSource() {
         return source;
      }

      public String getState() {
         return state;
      }

      public void addTarget(LegacyEntityInstanceData data) {
         targets.add(data);
      }

      public List getTargets() {
         return Collections.unmodifiableList(targets);
      }

      public void addNotTarget(LegacyEntityInstanceData data) {
         notTargets.add(data);
      }

      public List getNotTargets() {
         return Collections.unmodifiableList(notTargets);
      }
   }
}
