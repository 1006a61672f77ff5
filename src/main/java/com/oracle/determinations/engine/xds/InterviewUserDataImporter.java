/*
 * Rebuilds interview user data from session-data XML read through a StAX pull reader, in the
 * layout the exporter writes. readSessionData finds the root, and readRootEntity handles the
 * global entity and any attachments. readInstanceData, readChildEntityInstances and
 * readAttributeValue then descend the tree, creating child instances and setting attribute values
 * as they go. Relationships are not set while reading: readKnownRelationship queues them in
 * m_Relationships, resolveRelationships applies them once the root element has been read, and the
 * queue is then cleared. The readers that loop with nextTag start on an element's start tag and
 * stop on its end tag, which the caller confirms with checkEndTag.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.text.DateTimeFormatter;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.util.datetime.YearMonthDayFormatter;
import com.oracle.determinations.util.xml.XMLStreamUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class InterviewUserDataImporter
{
   /**
    * Walks the top-level events until the end of the document. Any start element there other than
    * session-data raises an XMLStreamException.
    */
   public void readSessionData(
      final XMLStreamReader xmlIn, final InterviewUserData userData
   ) throws XMLStreamException
   {
      try
      {
         int event = xmlIn.getEventType();
         while (event != END_DOCUMENT)
         {
            if (event == START_ELEMENT)
            {
               if (!xmlIn.getLocalName().equals(ELEMENT_SESSION_DATA))
               {
                  throw new XMLStreamException(
                     MessageFormat.format(
                        UNRECOGNISED_ELEMENT_MESSAGE, xmlIn.getLocalName()
                     )
                  );
               }

               readRootEntity(xmlIn, userData);
               XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_SESSION_DATA);
               // Relationships are applied only after the whole session-data element has been
               // read, when every instance in it has been created.
               resolveRelationships();
            }
            event =  xmlIn.next();
         }
      }
      finally
      {
         // Clearing in finally empties the queue after both success and failure, so queued
         // relationships never reach a later call on this importer. The queue belongs to the
         // object, so one importer must not read two documents at once.
         m_Relationships.clear();
      }
   }
   
   /**
    * Sets each queued relationship on its source instance with its list of target instance names,
    * in the order the relationship elements were read.
    */
   protected void resolveRelationships() throws XMLStreamException
   {
      for (final RelationshipData relData : m_Relationships)
      {
         final InterviewEntityInstance source = relData.getSource();
         final String relationshipId = relData.getRelationshipId();
         final List<String> targetIds = relData.getTargets();
   
         source.setRelationship(relationshipId, targetIds);
      }
   }

   /** The root entity should be the Global Context instance
    * 
    * @param xmlIn
    * @param userData
    * @throws XMLStreamException
    */
   protected void readRootEntity(
      final XMLStreamReader xmlIn,
      final InterviewUserData userData
   ) throws XMLStreamException
   {
      // The children of session-data may be entity or attachments elements, in any order and any
      // number of times. Any other name raises an XMLStreamException.
      int event = xmlIn.nextTag();
      while (event != END_ELEMENT)
      {
         if (ELEMENT_ENTITY.equals(xmlIn.getLocalName()))
         {
            final String rootEntity = xmlIn.getAttributeValue(null, ATTRIBUTE_ID);
            final InterviewEntityInstance globalEI = userData.getGlobalInstance();

            // The root entity id must equal the global instance's entity id, so child entities can
            // appear only nested inside instances.
            if (!globalEI.getEntityId().equals(rootEntity))
            {
               throw new XMLStreamException("The root entity should be the global entity");
            }
   
            readGlobalEntityInstance(xmlIn, globalEI, userData);
            XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_ENTITY);
         }
         else if (xmlIn.getLocalName().equals(ELEMENT_ATTACHMENTS))
         {
             readAttachments(xmlIn, userData);
             XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_ATTACHMENTS);
         }
         else
         {
            throw new XMLStreamException(
               MessageFormat.format(
                  UNRECOGNISED_ELEMENT_MESSAGE, xmlIn.getLocalName()
               )
            );
         }

         event = xmlIn.nextTag();
      }
   }

   /**
    * Every instance element directly under the root entity is read into the same global instance.
    * Its id attribute is not consulted, so two such elements both fill the global instance.
    */
   protected void readGlobalEntityInstance(
      final XMLStreamReader xmlIn,
      final InterviewEntityInstance globalEI,
      final InterviewUserData userData
   ) throws XMLStreamException
   {
      int event = xmlIn.nextTag();
      while (event != END_ELEMENT)
      {
          if(!ELEMENT_INSTANCE.equals(xmlIn.getLocalName()))
          {
             throw new XMLStreamException(
                MessageFormat.format(
                   UNRECOGNISED_ELEMENT_MESSAGE, xmlIn.getLocalName()
                )
             );
          }
          readInstanceData(xmlIn, globalEI, userData);
          XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_INSTANCE);

          event = xmlIn.nextTag();
       }
   }

   /**
    * Each instance element creates a new instance of childEntityId, named by its id attribute and
    * parented to parentEI, and then fills it from the element's content.
    */
   protected void readChildEntityInstances(
      final XMLStreamReader xmlIn,
      final InterviewEntityInstance parentEI,
      final String childEntityId,
      final InterviewUserData userData
   ) throws XMLStreamException
   {
      int event = xmlIn.nextTag();
      while (event != END_ELEMENT)
      {
         final String localName = xmlIn.getLocalName();
         if(ELEMENT_INSTANCE.equals(localName) == false)
         {
            throw new XMLStreamException(
               MessageFormat.format(
                  UNRECOGNISED_ELEMENT_MESSAGE, xmlIn.getLocalName()
               )
            );
         }
         
         // The id must be read while the reader is still on the start tag, because
         // readInstanceData moves past it.
         final String instanceId = xmlIn.getAttributeValue(null, ATTRIBUTE_ID);
         final InterviewEntityInstance childEI = 
            userData.createInstance(
               new InterviewInstanceIdentifier(childEntityId, instanceId),
               parentEI.getIdentifier()
            );

         readInstanceData(xmlIn, childEI, userData);
         XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_INSTANCE);
         event = xmlIn.nextTag();
      }
   }

   protected void readInstanceData(
      final XMLStreamReader xmlIn,
      final InterviewEntityInstance entityInstance,
      final InterviewUserData userData
   ) throws XMLStreamException
   {
      // An instance element may hold attribute, relationship and entity elements in any order.
      // Each branch confirms that element's end tag before the next nextTag.
      int event = xmlIn.nextTag();
      while (event != END_ELEMENT)
      {
         if (ELEMENT_ATTRIBUTE.equals(xmlIn.getLocalName()))
         {
            final String attrId = xmlIn.getAttributeValue(null, ATTRIBUTE_ID);
            xmlIn.getAttributeValue(null, ATTRIBUTE_INFERRED);
            readAttributeValue(xmlIn, entityInstance, attrId);
            XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_ATTRIBUTE);
         }
         else if (ELEMENT_RELATIONSHIP.equals(xmlIn.getLocalName()))
         {
            final String relId = xmlIn.getAttributeValue(null, ATTRIBUTE_ID);
            final String known = xmlIn.getAttributeValue(null, ATTRIBUTE_KNOWN);
            final String userSet = xmlIn.getAttributeValue( null, ATTRIBUTE_USER_SET );

            // Relationships marked as not user-set or not known are skipped.
            if(  userSet != null && "false".equals( userSet )
              || known != null && "false".equals( known ) )
            {
               XMLStreamUtils.skipInnerXML(xmlIn);
            }
            else
            {
               readKnownRelationship(xmlIn, entityInstance, relId);
            }
            XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_RELATIONSHIP);
         }
         else if(ELEMENT_ENTITY.equals(xmlIn.getLocalName()))
         {
            final String childId = xmlIn.getAttributeValue(null, ATTRIBUTE_ID);
            final String complete = xmlIn.getAttributeValue(null, ATTRIBUTE_COMPLETE);
            // Any value other than exactly false counts as complete, including a missing
            // attribute. For example, complete="FALSE" is read as complete.
            final boolean completeFlag = !BOOLEAN_FALSE.equals(complete);
            xmlIn.getAttributeValue(null, ATTRIBUTE_INFERRED);

            // The children are read first, and completeness is then recorded against the parent's
            // identifier and the child entity id.
            readChildEntityInstances(xmlIn, entityInstance, childId, userData);
            userData.setContainmentComplete(
               entityInstance.getIdentifier(), childId, completeFlag
            );
            XMLStreamUtils.checkEndTag(xmlIn, ELEMENT_ENTITY);
         }
         else
         {
            throw new XMLStreamException(
               MessageFormat.format(
                  UNRECOGNISED_ELEMENT_MESSAGE, xmlIn.getLocalName()
               )
            );
         }

         event = xmlIn.nextTag();
      }
   }

   /**
    * Reads the children of one attribute element. Value elements set the base value, and the last
    * one read wins. Each change-point adds a dated value. With neither, the attribute is set to
    * null. For example, number-val 5 plus a change point at date d holding number-val 7 stores
    * TemporalValue(5.0, [ChangePoint(d, 7.0)]).
    */
   protected static void readAttributeValue(
      final XMLStreamReader xmlIn,
      final InterviewEntityInstance entityInstance,
      final String attrId
   ) throws XMLStreamException
   {
      int event = xmlIn.nextTag();
      List<ChangePoint> cpList = null;
      Object newValue = null;
      
      while (event != END_ELEMENT)
      {
         final String localName = xmlIn.getLocalName();
         if (isAttributeValue(localName))
         {
            newValue = readObjectXml(xmlIn);
         }
         else if (localName.equals("change-point") )
         {
            // The date must be read before nextTag leaves the change-point start tag. It is parsed
            // with the ISO year-month-day formatter.
            final YearMonthDay d = 
               YearMonthDayFormatter.ISO_FORMATTER.parse(
                  xmlIn.getAttributeValue(null, ATTRIBUTE_DATE)
               );

            // Moves onto the change point's value element. After readObjectXml, the following
            // nextTag must reach the change-point end tag, or checkEndTag fails.
            xmlIn.nextTag();
            final Object v = readObjectXml(xmlIn);
            if (cpList == null)
            {
               // The list is created only on the first change point, so cpList stays null and a
               // plain value is stored when there are none.
               cpList = new ArrayList<ChangePoint>(3);
            }
            cpList.add(new ChangePoint(d, v));
            
            xmlIn.nextTag();
            XMLStreamUtils.checkEndTag(xmlIn, "change-point");
         }
         else
         {
            throw new XMLStreamException
               (
                  MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, localName)
               );
         }
         event = xmlIn.nextTag();
      }
      
      if (cpList != null)
      {
         entityInstance.setAttribute(attrId, new TemporalValue(newValue, cpList));
      }
      else
      {
         entityInstance.setAttribute(attrId, newValue);
      }
   }

   /**
    * Reads the children of a relationship element. known-targets becomes one queued
    * RelationshipData, known-not-targets is skipped, and anything else raises an
    * XMLStreamException.
    */
   protected void readKnownRelationship(
      final XMLStreamReader xmlIn,
      final InterviewEntityInstance entityInstance,
      final String relId
   ) throws XMLStreamException
   {
      int event = xmlIn.nextTag();
      while (event != END_ELEMENT)
      {
         final String localName = xmlIn.getLocalName();
         
         if ("known-targets".equals(localName))
         {
            final List<String> targets = new ArrayList<String>(3);
            // Only the last target's entity-id is kept, and with no targets it keeps its initial
            // value. An empty known-targets still queues the relationship with an empty target
            // list.
            String targetEntityId = "";
            event = xmlIn.nextTag();

            while (event != END_ELEMENT)
            {
               if (!"target".equals(xmlIn.getLocalName()))
               {
                  throw new XMLStreamException(
                     MessageFormat.format(
                        UNRECOGNISED_ELEMENT_MESSAGE, xmlIn.getLocalName()
                     )
                  );
               }
               final String instanceId = xmlIn.getAttributeValue(null, ATTRIBUTE_INSTANCE_ID);
               targetEntityId = xmlIn.getAttributeValue(null, ATTRIBUTE_ENTITY_ID);
               targets.add(instanceId);

               // Any content inside a target element is ignored; only its instance-id and
               // entity-id attributes are used.
               XMLStreamUtils.skipToEndElement(xmlIn, "target");
               
               event = xmlIn.nextTag();
            }
            
            m_Relationships.add(
               new RelationshipData(relId, entityInstance, targetEntityId, targets)
            );
            XMLStreamUtils.checkEndTag(xmlIn, "known-targets");
         }
         /* "known-not-targets" content is skipped. */
         else if ("known-not-targets".equals(localName))
         {
            XMLStreamUtils.skipInnerXML(xmlIn);
         }
         else
         {
            throw new XMLStreamException(
               MessageFormat.format(
                  UNRECOGNISED_ELEMENT_MESSAGE, localName
               )
            );
         }
         
         event = xmlIn.nextTag();
      }
   }
   
   /**
    * Returns true only for the value element names that readObjectXml handles. Keep both lists in
    * step when adding a value type.
    */
   protected static boolean isAttributeValue(final String tagName)
   {
      return VALUE_TYPE_UNKNOWN.equals(tagName)
          || VALUE_TYPE_UNCERTAIN.equals(tagName)
          || VALUE_TYPE_NUMBER.equals(tagName)
          || VALUE_TYPE_CURRENCY.equals(tagName)
          || VALUE_TYPE_BOOLEAN.equals(tagName)
          || VALUE_TYPE_DATE.equals(tagName)
          || VALUE_TYPE_DATETIME.equals(tagName)
          || VALUE_TYPE_TIME.equals(tagName)
          || VALUE_TYPE_TEXT.equals(tagName);
   }

   /**
    * Converts the value element the reader is on into an object: null for unknown-val,
    * Uncertain.INSTANCE for uncertain-val, a Double for both number-val and currency-val, or a
    * Boolean, YearMonthDay, parsed date-time, TimeOfDay or String. If the reader is already on an
    * end tag, nothing is read and null is returned.
    */
   protected static Object readObjectXml(
      final XMLStreamReader xmlIn
   ) throws XMLStreamException
   {
      Object val = null;
      int event = xmlIn.getEventType();
      if (event != END_ELEMENT)
      {
         final String localName = xmlIn.getLocalName();
         
         if (localName.equals(VALUE_TYPE_UNKNOWN))
         {
            val = null;
            // These elements carry no text, so a single next moves off the start tag, reaching the
            // end tag when the element is written empty.
            xmlIn.next();
         }
         else if (localName.equals(VALUE_TYPE_UNCERTAIN))
         {
            val = Uncertain.INSTANCE;
            xmlIn.next();
         }
         else if (localName.equals(VALUE_TYPE_NUMBER))
         {
            val = Double.valueOf(XMLStreamUtils.getElementText(xmlIn));
         }
         else if (localName.equals(VALUE_TYPE_CURRENCY))
         {
            val = Double.valueOf(XMLStreamUtils.getElementText(xmlIn));
         }
         else if(localName.equals(VALUE_TYPE_BOOLEAN))
         {
            final boolean boolVal = parseBoolean(XMLStreamUtils.getElementText(xmlIn));
            val =  boolVal ? Boolean.TRUE : Boolean.FALSE;
         }
         else if(localName.equals(VALUE_TYPE_DATE))
         {
            final String dateText = XMLStreamUtils.getElementText(xmlIn);
            try
            {
               val = YearMonthDay.fromString(dateText);
            }
            catch(final IllegalArgumentException ex)
            {
               // A parse failure is rethrown as an XMLStreamException naming the offending text,
               // with the original exception kept as the cause.
               throw new XMLStreamException(
                  MessageFormat.format(
                     "Failed to parse ''{0}'' as a YearMonthDay in XML", dateText
                  ),
                  ex
               );
            }
         }
         else if (localName.equals(VALUE_TYPE_DATETIME))
         {
            final String dateTime =
                XMLStreamUtils.getElementText(xmlIn);

            try
            {
                val = DateTimeFormatter.parseISOGMT(dateTime);
            }
            catch(Exception ex)
            {
                throw new XMLStreamException(
                   MessageFormat.format(
                      "Failed to parse ''{0}'' as a date-time in XML", dateTime
                   ),
                   ex
                );
            }
         }
         else if(localName.equals(VALUE_TYPE_TIME))
         {
            final String timeText = XMLStreamUtils.getElementText(xmlIn);
            try
            {
               val = TimeOfDay.parse(timeText);
            }
            catch(final IllegalArgumentException ex)
            {
               throw new XMLStreamException(
                  MessageFormat.format(
                     "Failed to parse ''{0}'' as a time in XML", timeText
                  ),
                  ex
               );
            }
         }
         else if(localName.equals(VALUE_TYPE_TEXT))
         {
            val =  XMLStreamUtils.getElementText(xmlIn);
         }
         else
         {
            throw new XMLStreamException(
               MessageFormat.format(
                  "Unable to read XML Object of type {0}", localName
               )
            );
         }
      }

      return val;
   }
   
   /**
    * Reads each attachment element. The Base64 text body is decoded and added as an
    * InterviewAttachment owned by the instance named by owner-entity and owner-entity-instance.
    */
   protected static void readAttachments(final XMLStreamReader xmlIn,
      final InterviewUserData userData) throws XMLStreamException
   {
       int event = xmlIn.nextTag();
      while (event != END_ELEMENT)
      {
         if(!ELEMENT_ATTACHMENT.equals(xmlIn.getLocalName()))
         {
            throw new XMLStreamException(
               MessageFormat.format(
                  UNRECOGNISED_ELEMENT_MESSAGE, xmlIn.getLocalName()
               )
            );
         }

         // All three attributes are read before getElementText, which moves the reader off the
         // start tag.
         final String fileName = xmlIn.getAttributeValue(null, ATTRIBUTE_FILENAME);
         final String ownerEntity = xmlIn.getAttributeValue(null, ATTRIBUTE_OWNER_ENTITY);
         final String ownerEntityInstance = xmlIn.getAttributeValue(null, ATTRIBUTE_OWNER_ENTITY_INSTANCE);
         final String base64AttachmentContent =
            XMLStreamUtils.getElementText(xmlIn);
         try
         {
            final byte[] attachmentContent =
               Base64.decode(base64AttachmentContent);
            final InterviewInstanceIdentifier identifier =  new InterviewInstanceIdentifier(ownerEntity, ownerEntityInstance);
            final InterviewAttachment attachment = new InterviewAttachment(fileName, attachmentContent, identifier);
            userData.addNewAttachment(attachment);
         }
         catch(final InvalidBase64DataException ex)
         {
            // Undecodable content is reported with the attachment's file name.
            throw new XMLStreamException(
               MessageFormat.format(
                  "Invalid base64 encoded data for attachment ''{0}''",
                  fileName
               ),
               ex
            );
         }
         event = xmlIn.nextTag();
      }
   }

   /**
    * Matches "true" ignoring case, so "TRUE" gives true, while "1", "yes", an empty body or null
    * all give false.
    */
   protected static boolean parseBoolean(final String name)
   {
      return "true".equalsIgnoreCase(name);
   }

   /**
    * Holds the relationships found during one readSessionData call. readKnownRelationship fills
    * it, resolveRelationships applies it, and readSessionData's finally block clears it.
    */
   protected final List<RelationshipData> m_Relationships =
      new ArrayList<RelationshipData>();

   /**
    * Carries one relationship until resolveRelationships applies it: its id, source instance,
    * target instance names and the last target's entity id.
    */
   protected static final class RelationshipData
   {
      public RelationshipData(
         final String relId,
         final InterviewEntityInstance source,
         final String targetEntityId,
         final List<String> targets
      )
      {
         this.relId = relId;
         this.source = source;
         this.targets = targets;
         this.targetEntityId = targetEntityId;
      }

      public String getRelationshipId()
      {
         return relId;
      }
      public InterviewEntityInstance getSource()
      {
         return source;
      }
      public List<String> getTargets()
      {
         return targets;
      }
      public String getTargetEntityId()
      {
         return targetEntityId;
      }

      private final String relId;
      private final InterviewEntityInstance source;
      private final List<String> targets;
      private final String targetEntityId;
   }   
   
   /**
    * A MessageFormat pattern whose {0} is the offending element's local name.
    */
   protected static final String UNRECOGNISED_ELEMENT_MESSAGE =
        "Unrecognised XML element {0}.";  

   /**
    * Local aliases of the StAX event codes, compared against the results of getEventType, next and
    * nextTag.
    */
   private static final int START_ELEMENT = XMLStreamConstants.START_ELEMENT;
   private static final int END_ELEMENT = XMLStreamConstants.END_ELEMENT;
   private static final int END_DOCUMENT = XMLStreamConstants.END_DOCUMENT;

   private static final String ELEMENT_SESSION_DATA = "session-data";
   private static final String ELEMENT_ENTITY = "entity";
   private static final String ELEMENT_ATTACHMENTS = "attachments";
   private static final String ELEMENT_ATTACHMENT = "attachment";
   private static final String ELEMENT_INSTANCE = "instance";
   private static final String ELEMENT_ATTRIBUTE = "attribute";
   private static final String ELEMENT_RELATIONSHIP = "relationship";
   private static final String ATTRIBUTE_ID = "id";
   private static final String ATTRIBUTE_INFERRED = "inferred";
   private static final String ATTRIBUTE_KNOWN = "known";
   private static final String ATTRIBUTE_USER_SET = "user-set";
   private static final String ATTRIBUTE_COMPLETE = "complete";
   private static final String ATTRIBUTE_DATE = "date";
   private static final String ATTRIBUTE_INSTANCE_ID = "instance-id";
   private static final String ATTRIBUTE_ENTITY_ID = "entity-id";
   private static final String ATTRIBUTE_FILENAME = "filename";
   private static final String ATTRIBUTE_OWNER_ENTITY = "owner-entity";
   private static final String ATTRIBUTE_OWNER_ENTITY_INSTANCE = "owner-entity-instance";
   private static final String BOOLEAN_FALSE = "false";

   /**
    * Value element names; isAttributeValue and readObjectXml must recognise the same set.
    */
   private static final String VALUE_TYPE_UNKNOWN = "unknown-val";
   private static final String VALUE_TYPE_UNCERTAIN = "uncertain-val";
   private static final String VALUE_TYPE_NUMBER = "number-val";
   private static final String VALUE_TYPE_CURRENCY = "currency-val";
   private static final String VALUE_TYPE_BOOLEAN = "boolean-val";
   private static final String VALUE_TYPE_DATE = "date-val";
   private static final String VALUE_TYPE_DATETIME = "datetime-val";
   private static final String VALUE_TYPE_TIME = "time-val";
   private static final String VALUE_TYPE_TEXT = "text-val";
}
