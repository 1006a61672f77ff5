/*
 * Loads saved session data from a StAX XML stream into an existing Session whose global entity
 * instance already exists. readSessionData expects one session-data element and passes control
 * down through root entity, global instance, instance data, child instances and attribute values,
 * each reader leaving the stream on its own end tag for checkEndTag to verify. Relationship
 * targets are only stored as instance-id strings in m_Relationships while reading. After the whole
 * tree is built they are resolved against the session, so a relationship may point to an instance
 * that appears later in the document.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class SessionImporter
{
	public SessionImporter()
	{
		// Empty
	}

	public void readSessionData(XMLStreamReader xmlReader, Session session)
		throws
			XMLStreamException
	{
		try
		{
			int sdEvent = xmlReader.getEventType();

			// Any start element other than session-data ends the read with an error, so only the
			// document root is accepted; whitespace, comments and other events are passed over by
			// next().
			while(sdEvent != XMLStreamConstants.END_DOCUMENT)
			{
				// Only start elements are processed; other events are skipped
				if(sdEvent == XMLStreamConstants.START_ELEMENT)
				{
					if(!xmlReader.getLocalName().equals("session-data")){
						throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", xmlReader.getLocalName()));
					}

					readRootEntity(xmlReader, session);
					checkEndTag(xmlReader, "session-data");

					// Resolution waits until every instance has been created or reused, because
					// target ids are looked up in the session rather than in the XML.
					resolveRelationships(session);
				}

				sdEvent = xmlReader.next();
			}
		}finally{
			// The pending list is shared state on the importer, so it is emptied even when parsing
			// fails; otherwise a later read would also resolve the failed read's relationships.
			m_Relationships.clear();
		}
	}

	/**
	 * Turns each queued RelationshipData into real target instances and sets it on its source, in
	 * the order the known-targets elements were read; an empty target list is still passed to
	 * setInstance.
	 */
	private void resolveRelationships(Session session)
		throws
			XMLStreamException
	{
		final int relationshipCount = m_Relationships.size();
		for (int i = 0; i < relationshipCount; ++i)
		{
			RelationshipData data = (RelationshipData) m_Relationships.get(i);
			Relationship rel = data.getRelationship();
			EntityInstance source = data.getSource();
			Entity targetEntity = rel.getTargetEntity();
			List targets = new ArrayList(data.getTargets().size());
			List dataTargets = data.getTargets();
			int targetsSize = dataTargets.size();
			for(int j=0;j<targetsSize;++j)
			{
				String instanceId = (String)dataTargets.get(j);
				EntityInstance targetEI = null;
				// A global target entity has a single instance per session, so the stored id is
				// ignored and that instance is used.
				if(targetEntity.isGlobal())
				{
					targetEI = targetEntity.getEntityInstance(session);
				}
				else
				{
					targetEI = targetEntity.getEntityInstance(session, instanceId);
				}
				if(targetEI == null)
				{
					throw new XMLStreamException(MessageFormat.format(
						"Cannot find target entity instance {0} in entity {1}", instanceId, targetEntity.getName()));
				}
				targets.add(targetEI);
			}

			rel.setInstance(source, targets);
		}
	}

	/**
	 * Each child of session-data must be an entity element whose id equals the rulebase's global
	 * entity name; nextTag() steps over whitespace between elements.
	 */
	private void readRootEntity(XMLStreamReader xmlReader, Session session)
		throws
			XMLStreamException
	{
		int entityEvent = xmlReader.nextTag();

		Rulebase rb = session.getRulebase();

		while (entityEvent != XMLStreamConstants.END_ELEMENT)
		{
			if (!"entity".equals(xmlReader.getLocalName()))
			{
				throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", xmlReader
					.getLocalName()));
			}
			String rootEntity = xmlReader.getAttributeValue(null, "id");

			Entity ent = rb.getGlobalEntity();
			if (!ent.getName().equals(rootEntity))
			{
				throw new XMLStreamException("The root entity should be the global entity");
			}
			readGlobalEntityInstance(xmlReader, ent, session);
			checkEndTag(xmlReader, "entity");
			entityEvent = xmlReader.nextTag();
		}
	}

	/**
	 * Every instance element here maps onto the session's one global instance, whose name is
	 * replaced by the XML id when they differ, so several instance elements all write into that
	 * same instance.
	 */
	private void readGlobalEntityInstance(XMLStreamReader xmlReader, Entity ent, Session session)
		throws
			XMLStreamException
	{

		int instanceEvent = xmlReader.nextTag();

		while (instanceEvent != XMLStreamConstants.END_ELEMENT)
		{
			if (!"instance".equals(xmlReader.getLocalName()))
			{
				throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", xmlReader
					.getLocalName()));
			}
			String instanceId = xmlReader.getAttributeValue(null, "id");

			EntityInstance ei = session.getGlobalEntityInstance();
			if (!ei.getName().equals(instanceId))
			{
				ei.setName(instanceId);
			}

			readInstanceData(xmlReader, ent, ei);
			// Check end tag is </instance>
			checkEndTag(xmlReader, "instance");
			instanceEvent = xmlReader.nextTag();
		}
	}

	/**
	 * Finds or creates the instance for each instance element under parentEI. For example, an id
	 * that already exists under a different parent is deleted and recreated under parentEI, so
	 * values it held before are not carried over; an unknown id creates a new instance named after
	 * it.
	 */
	private void readChildEntityInstances(XMLStreamReader xmlReader, Entity ent, EntityInstance parentEI)
		throws
			XMLStreamException
	{
		Session session = parentEI.getSession();

		int instanceEvent = xmlReader.nextTag();

		while (instanceEvent != XMLStreamConstants.END_ELEMENT)
		{
			if (!"instance".equals(xmlReader.getLocalName()))
			{
				throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", xmlReader
					.getLocalName()));
			}
			String instanceId = xmlReader.getAttributeValue(null, "id");

			EntityInstance ei = null;

			if (ent.isGlobal())
			{
				ei = ent.getEntityInstance(session);
			}
			else
			{
				ei = ent.getEntityInstance(session, instanceId);
			}

			if (ei == null)
			{
				ei = session.createEntityInstance(ent, parentEI);
				ei.setName(instanceId);
			}
			else if (ei.getContainingEntityInstance() != parentEI)
			{
				session.deleteEntityInstance(ei);
				ei = session.createEntityInstance(ent, parentEI);
				ei.setName(instanceId);
			}

			readInstanceData(xmlReader, ent, ei);

			// Check end tag is </instance>
			checkEndTag(xmlReader, "instance");
			instanceEvent = xmlReader.nextTag();
		}
	}

	/**
	 * Reads the children of one instance element: attribute values, relationships and nested child
	 * entities, in any order and any number.
	 */
	private void readInstanceData(XMLStreamReader xmlReader, Entity ent, EntityInstance ei)
		throws
			XMLStreamException
	{

		// Read instance data
		int instanceDataEvent = xmlReader.nextTag();

		while (instanceDataEvent != XMLStreamConstants.END_ELEMENT)
		{
			if ("attribute".equals(xmlReader.getLocalName()))
			{
				String attrId = xmlReader.getAttributeValue(null, "id");

				String inferred = xmlReader.getAttributeValue(null, "inferred");
				if ("true".equals(inferred))
				{
					// Ignore any attribute inferred values
					skipInnerXML(xmlReader);
				}
				else
				{
					Attribute attr = ent.getAttribute(attrId);
					if (attr == null)
					{
						throw new XMLStreamException(MessageFormat.format(
							"Cannot find attribute {0} in entity {1}", attrId, ent.getName()));
					}
					readAttributeValue(xmlReader, attr, ei);
				}

				// Check end tag is </attribute>
				checkEndTag(xmlReader, "attribute");

			}
			else if ("relationship".equals(xmlReader.getLocalName()))
			{
				String relId = xmlReader.getAttributeValue(null, "id");

				String known = xmlReader.getAttributeValue(null, "known");
				String userSet = xmlReader.getAttributeValue(null, "user-set");
				// A missing known or user-set attribute counts as set; only the exact string
				// "false" in either one causes the relationship to be skipped.
				if ("false".equals(userSet) || "false".equals(known))
				{
					// Ignore any relationship values that aren't set
					skipInnerXML(xmlReader);
				}
				else
				{

					Relationship rel = ent.getRelationship(relId);
					if (rel == null)
					{
						throw new XMLStreamException(MessageFormat.format(
							"Cannot find relationship {0} in entity {1}", relId, ent.getName()));
					}
					readKnownRelationship(xmlReader, rel, ei);
				}

				// Check end tag is </relationship>
				checkEndTag(xmlReader, "relationship");

			}
			else if ("entity".equals(xmlReader.getLocalName()))
			{
				String childId = xmlReader.getAttributeValue(null, "id");
				String complete = xmlReader.getAttributeValue(null, "complete");

				Entity childEnt = ent.getRulebase().getEntity(childId);
				// complete defaults to true: only the exact value "false" marks the containment as
				// incomplete.
				final boolean completeFlag = !"false".equals(complete);

				String inferred = xmlReader.getAttributeValue(null, "inferred");
				if ("true".equals(inferred))
				{
					// Ignore inferred child entity instances
					skipInnerXML(xmlReader);
				}
				else
				{
					// This check comes after the inferred test, so an inferred entity element with
					// an unknown or wrongly parented id is skipped without error.
					if (childEnt == null || childEnt.getParentEntity() != ent)
					{
						throw new XMLStreamException(MessageFormat.format(
							"Invalid child entity {0} for parent entity {1}", childId, ent.getName()));
					}
					readChildEntityInstances(xmlReader, childEnt, ei);
					// Completeness is recorded only after all child instances have been read.
					ei.markContainmentComplete(completeFlag, childEnt);
				}
				// Check end tag is </entity>
				checkEndTag(xmlReader, "entity");
			}
			else
			{
				throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", xmlReader
					.getLocalName()));
			}

			instanceDataEvent = xmlReader.nextTag();
		}
	}

	/**
	 * A plain value element sets the base value, and when several appear the last one is kept;
	 * each change-point adds a dated value. For example, number-val 5 followed by a change-point
	 * holding number-val 7 gives TemporalValue(5.0, [ChangePoint(date, 7.0)]). An attribute
	 * element with no children sets null.
	 */
	private static void readAttributeValue(XMLStreamReader xmlReader, Attribute attr, EntityInstance ei)
		throws
			XMLStreamException
	{
		int attrValueEvent = xmlReader.nextTag();
		List cpList = null;
		Object newValue = null;
		while (attrValueEvent != XMLStreamConstants.END_ELEMENT)
		{
			String localName = xmlReader.getLocalName();
			if (isAttributeValue(localName))
			{
				// Read in value object
				newValue = readObjectXml(xmlReader);
			}
			else if (localName.equals("change-point"))
			{
				String dateString = xmlReader.getAttributeValue(null, "date");
				YearMonthDay d = new YearMonthDay(dateString);
				// Moves from the change-point start tag onto its inner value element, which
				// readObjectXml expects to be on.
				xmlReader.nextTag();
				Object v = readObjectXml(xmlReader);
				if (cpList == null)
				{
					cpList = new ArrayList(3);
				}
				cpList.add(new ChangePoint(d, v));
				// readObjectXml leaves the reader on the value's end tag; this step moves it on to
				// </change-point>.
				xmlReader.nextTag();
				checkEndTag(xmlReader, "change-point");

			}
			else
			{
				throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", localName));
			}
			attrValueEvent = xmlReader.nextTag();
		}

		if (cpList != null)
		{
			attr.setValue(ei, new TemporalValue(newValue, cpList));
		}
		else
		{
			attr.setValue(ei, newValue);
		}
	}

	/**
	 * Known target ids are queued for resolveRelationships instead of being looked up now;
	 * known-not-targets content is discarded.
	 */
	private void readKnownRelationship(XMLStreamReader xmlReader, Relationship rel, EntityInstance ei)
		throws
			XMLStreamException
	{
		int relEvent = xmlReader.nextTag();

		while (relEvent != XMLStreamConstants.END_ELEMENT)
		{
			String localName = xmlReader.getLocalName();
			if ("known-targets".equals(localName))
			{
				List targets = new ArrayList(3);

				relEvent = xmlReader.nextTag();
				while (relEvent != XMLStreamConstants.END_ELEMENT)
				{
					if (!"target".equals(xmlReader.getLocalName()))
					{
						throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", localName));
					}

					String instanceId = xmlReader.getAttributeValue(null, "instance-id");

					targets.add(instanceId);

					// skip to the end element
					skipToEndElement(xmlReader);

					// Check end tag is </target>
					checkEndTag(xmlReader, "target");

					relEvent = xmlReader.nextTag();
				}

				m_Relationships.add(new RelationshipData(rel, ei, targets));

				// Check end tag is </known-targets>
				checkEndTag(xmlReader, "known-targets");
			}
			else if ("known-not-targets".equals(localName))
			{
				skipInnerXML(xmlReader);
			}
			else
			{
				throw new XMLStreamException(MessageFormat.format("Unrecognised XML element {0}.", localName));
			}
			relEvent = xmlReader.nextTag();
		}
	}

	/**
	 * The names listed here must match the branches of readObjectXml, or a value element would be
	 * rejected by readAttributeValue before it is read.
	 */
	private static boolean isAttributeValue(String localName)
	{
		return "unknown-val".equals(localName) || "uncertain-val".equals(localName) || "number-val".equals(localName)
			|| "currency-val".equals(localName) || "boolean-val".equals(localName) || "date-val".equals(localName)
			|| "datetime-val".equals(localName) || "time-val".equals(localName) || "text-val".equals(localName);
	}

	/**
	 * Expects the reader on a value start tag and leaves it on that value's end tag. If the reader
	 * is already on an end tag, as with an empty change-point, the result is null.
	 */
	private static Object readObjectXml(XMLStreamReader xmlReader)
		throws
			XMLStreamException
	{

		Object val = null;

		int valEvent = xmlReader.getEventType();

		if (valEvent == XMLStreamConstants.END_ELEMENT)
		{
			return null;
		}
		String localName = xmlReader.getLocalName();

		if (localName.equals("unknown-val"))
		{
			val = null;
			// unknown-val and uncertain-val carry no text, so a single next() moves onto their end
			// tag when the element is empty.
			xmlReader.next();
		}
		else if (localName.equals("uncertain-val"))
		{
			val = Uncertain.INSTANCE;
			xmlReader.next();
		}
		else if (localName.equals("number-val") || localName.equals("currency-val"))
		{
			// Currency and number values are both stored as Double; text that is not a number
			// makes parseDouble throw NumberFormatException.
			val = new Double(Double.parseDouble(xmlReader.getElementText()));
		}
		else if (localName.equals("boolean-val"))
		{
			boolean boolVal = parseBoolean(xmlReader.getElementText());
			val = boolVal ? Boolean.TRUE : Boolean.FALSE;
		}
		else if (localName.equals("date-val"))
		{
			String dateText = xmlReader.getElementText();
			try
			{
				val = YearMonthDay.fromString(dateText);
			}
			catch (IllegalArgumentException ex)
			{
				throw new XMLStreamException(MessageFormat.format(
					"Failed to parse ''{0}'' as a date in XML", dateText), ex);
			}
		}
		else if (localName.equals("datetime-val"))
		{
			String dateTime = xmlReader.getElementText();
			try
			{
				val = HaleyDateFormat.parse(dateTime);
			}
			catch (IllegalArgumentException ex)
			{
				throw new XMLStreamException(MessageFormat.format(
					"Failed to parse ''{0}'' as a datetime in XML", dateTime), ex);
			}
		}
		else if (localName.equals("time-val"))
		{
			String timeText = xmlReader.getElementText();
			try
			{
				val = HaleyDateFormat.parseTime(timeText);
			}
			catch (IllegalArgumentException ex)
			{
				throw new XMLStreamException(MessageFormat.format(
					"Failed to parse ''{0}'' as a time in XML", timeText), ex);
			}
		}
		else if (localName.equals("text-val"))
		{
			val = xmlReader.getElementText();
		}
		else
		{
			throw new XMLStreamException(MessageFormat.format("Unable to read XML Object of type {0}", localName));
		}

		return val;
	}

	/**
	 * Skips to the end tag that matches the current start element by counting depth. For example,
	 * with <a><b/></a> the level goes 1, 2 at <b>, 1 at </b> and 0 at </a>, stopping on </a> so
	 * that checkEndTag succeeds.
	 */
	private static void skipInnerXML(XMLStreamReader xmlReader)
		throws
			XMLStreamException
	{
		int level = 1;

		while (level > 0)
		{
			int event = xmlReader.next();
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				++level;
			}
			else if (event == XMLStreamConstants.END_ELEMENT)
			{
				--level;
			}
		}
	}

	/**
	 * Called on a target start tag. It returns on that target's end tag, and any nested element
	 * raises an error.
	 */
	private static void skipToEndElement(XMLStreamReader xmlReader)
		throws
			XMLStreamException
	{
		int event = xmlReader.nextTag();
		while (event != XMLStreamConstants.END_ELEMENT)
		{
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				throw new XMLStreamException(MessageFormat.format("Unexpectedly encountered element {0} in XML",
					xmlReader.getLocalName()));
			}
			event = xmlReader.next();
		}
	}

	/**
	 * Enforces the rule that each reader method returns positioned on the end tag of the element
	 * it was given, so that nextTag() in the caller moves to the next sibling.
	 */
	private static void checkEndTag(XMLStreamReader xmlReader, String expectedEndTag)
		throws
			XMLStreamException
	{
		if (xmlReader.getEventType() != XMLStreamConstants.END_ELEMENT)
		{
			throw new XMLStreamException(
				"Failure in XML parser - not correctly positioned at the end of an element");
		}
		if (!xmlReader.getLocalName().equals(expectedEndTag))
		{
			throw new XMLStreamException(MessageFormat.format("Failure in XML parser - not correctly positioned at the end of the ''{0}'' element",
				expectedEndTag));
		}
	}

	private static boolean parseBoolean(String name)
	{
		// Only a case-insensitive "true" gives true; for example "TRUE" is true, while "1" or
		// empty text is false.
		return "true".equalsIgnoreCase(name);
	}

	private static final String UNRECOGNISED_ELEMENT_MESSAGE = "Unrecognised XML element {0}.";

	/**
	 * Relationships read but not yet resolved; filled by readKnownRelationship and emptied by
	 * readSessionData.
	 */
	private final List m_Relationships = new ArrayList();

	/**
	 * Holds one known-targets entry: the relationship, its source instance and the target
	 * instance-id strings as read from the XML.
	 */
	private static final class RelationshipData
	{
		public RelationshipData(Relationship rel, EntityInstance source, List targets)
		{
			this.rel = rel;
			this.source = source;
			this.targets = targets;
		}

		public Relationship getRelationship()
		{
			return this.rel;
		}

		public EntityInstance getSource()
		{
			return this.source;
		}

		public List getTargets()
		{
			return this.targets;
		}

		private final Relationship rel;

		private final EntityInstance source;

		private final List targets;
	}
}
