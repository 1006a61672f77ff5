/*
 * Writes a session's data as one XML document through a StAX writer: a session-data root in a
 * fixed default namespace holds the global entity, whose instance carries its attributes,
 * non-containment relationships and child entities, recursing through each child instance. The
 * SessionExportFilter chosen at construction decides, per instance, which attributes,
 * relationships and child entities are written; it is the only state and is shared by every call.
 * Each value goes out as a typed element, unknown-val or uncertain-val, and a temporal value as
 * its first value followed by change-point elements.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.util.xml.XMLUtilities;

import com.oracle.determinations.util.datetime.YearMonthDay;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public final class SessionExporter
{
	private static final String DEFAULT_NAMESPACE = "http://oracle.com/determinations/engine/sessiondata/10.2";

	/**
	 * Set by every constructor and never null, so accept calls need no check.
	 */
	private final SessionExportFilter m_Filter;

	public SessionExporter()
	{
		m_Filter = DefaultExportFilter.INSTANCE;
	}

	/**
	 * True selects the verbose filter; false gives the same filter as the no-argument constructor.
	 */
	public SessionExporter(boolean verbose)
	{
		if (verbose)
			m_Filter = VerboseExportFilter.INSTANCE;
		else
			m_Filter = DefaultExportFilter.INSTANCE;
	}

	public SessionExporter(SessionExportFilter filter)
	{
		if (filter == null)
			throw new NullPointerException("Filter cannot be null");

		m_Filter = filter;
	}

	/**
	 * Starts and ends the document and flushes the writer, so each call produces a complete
	 * document and the writer should not already have one open.
	 */
	public void writeSessionData(XMLStreamWriter writer, Session session) throws XMLStreamException
	{
		writer.writeStartDocument();

		writer.setDefaultNamespace(DEFAULT_NAMESPACE);
		writer.writeStartElement("session-data");

		// setDefaultNamespace only binds the prefix inside the writer; this call is what puts the
		// xmlns declaration on session-data, and it must follow writeStartElement because
		// namespace declarations attach to the open element.
		writer.writeNamespace("", DEFAULT_NAMESPACE);

		EntityInstance globalEI = session.getGlobalEntityInstance();
		Entity global = globalEI.getEntity();
		// The global entity element gets only an id, not the complete and inferred attributes that
		// writeChildEntity adds to child entities.
		writer.writeStartElement("entity");
		writer.writeAttribute("id", global.getName());
		writeEntityInstance(writer, global, globalEI);
		writer.writeEndElement();

		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
	}

	/**
	 * Writes attributes, then relationships, then child entities inside one instance element;
	 * writeChildEntity calls back here for each child instance, so the XML nesting follows the
	 * containment tree.
	 */
	private void writeEntityInstance(XMLStreamWriter writer, Entity entity, EntityInstance instance) throws XMLStreamException
	{
		writer.writeStartElement("instance");
		writer.writeAttribute("id", instance.getName());

		List attributes = entity.getAttributes();
		int attributesSize = attributes.size();
		for (int i = 0; i < attributesSize; i++)
		{
			Attribute attr = (Attribute) attributes.get(i);

			// An attribute the filter rejects leaves no element at all, not even unknown-val.
			if (m_Filter.accept(instance, attr))
			{
				Object value = attr.getValue(instance);
				byte type = attr.getValueType();

				writer.writeStartElement("attribute");
				writer.writeAttribute("id", attr.getName());

				writer.writeAttribute("type", AttributeType.toString(type));
				writer.writeAttribute("inferred", attr.isInferred(instance) ? "true" : "false");

				// A temporal value of three values is written as its value at index 0 plus two
				// change-point elements for indexes 1 and 2.
				if (value instanceof TemporalValue)
				{
					TemporalValue tv = (TemporalValue) value;

					writeObjectValue(writer, type, tv.getValue(0));
					writeChangePoints(writer, type, tv);
				}
				else
					writeObjectValue(writer, type, value);

				writer.writeEndElement();
			}
		}

		List relationships = entity.getRelationships();
		int relationshipsSize = relationships.size();
		for (int i = 0; i < relationshipsSize; i++)
		{
			Relationship rel = (Relationship) relationships.get(i);

			// Containment relationships are skipped here because their instances are written as
			// nested entities by the child-entity loop below.
			if (!rel.isContainmentRelationship() && m_Filter.accept(instance, rel))
			{
				writer.writeStartElement("relationship");
				writer.writeAttribute("id", rel.getName());

				writer.writeAttribute("known", rel.isKnown(instance) ? "true" : "false");
				writer.writeAttribute("user-set", rel.isUserSet(instance) ? "true" : "false");

				writer.writeStartElement("known-targets");
				List knownTargets = rel.getKnownTargets(instance);
				int knownTargetsSize = knownTargets.size();
				for (int j = 0; j < knownTargetsSize; j++)
				{
					EntityInstance targetEI = (EntityInstance) knownTargets.get(j);

					writer.writeStartElement("target");

					// The entity id comes from the relationship's target entity, so it is the same
					// for every target of this relationship.
					writer.writeAttribute("entity-id", rel.getTargetEntity().getName());
					writer.writeAttribute("instance-id", targetEI.getName());

					writer.writeEndElement();
				}
				writer.writeEndElement();

				// Known-not-targets are written only while the relationship is not known; a known
				// relationship carries its known-targets alone.
				if (!rel.isKnown(instance))
				{
					writer.writeStartElement("known-not-targets");
					List knownNotTargets = rel.getKnownNotTargets(instance);
					int knownNotTargetsSize = knownNotTargets.size();
					for (int j = 0; j < knownNotTargetsSize; j++)
					{
						EntityInstance targetEI = (EntityInstance) knownNotTargets.get(j);

						writer.writeStartElement("target");

						writer.writeAttribute("entity-id", rel.getTargetEntity().getName());
						writer.writeAttribute("instance-id", targetEI.getName());

						writer.writeEndElement();
					}
					writer.writeEndElement();
				}

				writer.writeEndElement();
			}
		}

		List childEntities = entity.getChildEntities();
		int childEntitiesSize = childEntities.size();
		for (int i = 0; i < childEntitiesSize; i++)
		{
			Entity childEnt = (Entity) childEntities.get(i);

			if (m_Filter.accept(instance, childEnt))
				writeChildEntity(writer, childEnt, instance);
		}

		writer.writeEndElement();
	}

	private void writeChildEntity(XMLStreamWriter writer, Entity ent, EntityInstance parentEI) throws XMLStreamException
	{
		writer.writeStartElement("entity");
		writer.writeAttribute("id", ent.getName());
		// Completeness is asked of the parent instance for this entity, while inferred comes from
		// the entity itself.
		writer.writeAttribute("complete", parentEI.isContainmentComplete(ent) ? "true" : "false");
		writer.writeAttribute("inferred", ent.isInferred() ? "true" : "false");

		List children = parentEI.getChildren(ent);
		int childrenSize = children.size();
		for (int i = 0; i < childrenSize; i++)
		{
			EntityInstance childEI = (EntityInstance) children.get(i);

			writeEntityInstance(writer, ent, childEI);
		}

		writer.writeEndElement();
	}

	/**
	 * Writes the change points of a temporal value of the attribute (its value type decides the
	 * element names).
	 */
	public static void writeChangePoints(XMLStreamWriter writer, byte type, TemporalValue tv, Attribute attribute) throws XMLStreamException
	{
		writeChangePoints(writer, type, tv);
	}

	/**
	 * Writes one value of the attribute as its typed element (number-val, text-val, date-val ...).
	 */
	public static void writeObjectValue(XMLStreamWriter writer, byte type, Object obj, Attribute attribute) throws XMLStreamException
	{
		writeObjectValue(writer, type, obj);
	}

	/**
	 * The value at index 0 is written by the caller, which is why the loop starts at 1.
	 */
	private static void writeChangePoints(XMLStreamWriter writer, byte type, TemporalValue tv) throws XMLStreamException
	{
		// the value at index 0 is written as the initial value, so change points start at 1
		for (int i = 1; i < tv.size(); i++)
		{
			writer.writeStartElement("change-point");
			writer.writeAttribute("date", tv.getDate(i).toString());

			writeObjectValue(writer, type, tv.getValue(i));

			writer.writeEndElement();
		}
	}

	/**
	 * Branch order matters: null and Uncertain are tested first, Double before the general Number
	 * case, and any class not listed ends in a RuntimeException naming it.
	 */
	private static void writeObjectValue(XMLStreamWriter writer, byte type, Object obj) throws XMLStreamException
	{
		if (obj == null)
			writer.writeEmptyElement("unknown-val");
		else if (obj == Uncertain.INSTANCE)
			writer.writeEmptyElement("uncertain-val");
		else if (obj instanceof Double)
		{
			// Only CURRENCY gives currency-val; NUMBER and NUMBER_OR_CURRENCY both give
			// number-val.
			if (type == AttributeType.CURRENCY)
				writer.writeStartElement("currency-val");
			else
				writer.writeStartElement("number-val");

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
			Date dateVal = (Date) obj;

			// A Date is written with date and time only for DATETIME attributes; for any other
			// type it is written as a date.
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
			writer.writeStartElement("date-val");
			writer.writeCharacters(obj.toString());
			writer.writeEndElement();
		}
		else if (obj instanceof Number)
		{
			// A Number other than Double is converted to double first, so an Integer 5 is written
			// as "5.0", the same text as the Double 5.0.
			writer.writeStartElement(type == AttributeType.CURRENCY ? "currency-val" : "number-val");
			writer.writeCharacters(Double.toString(((Number) obj).doubleValue()));
			writer.writeEndElement();
		}
		else if (obj instanceof String)
		{
			writer.writeStartElement("text-val");

			// XMLUtilities decides whether the text goes in a CDATA section or as escaped
			// characters; either way the element content reads back as the same string.
			if (XMLUtilities.needsCDATA((String) obj))
				writer.writeCData(obj.toString());
			else
				writer.writeCharacters(obj.toString());

			writer.writeEndElement();
		}
		else if (obj instanceof TimeOfDay)
		{
			TimeOfDay timeOfDay = (TimeOfDay) obj;

			// Times are formatted by HaleyDateFormat rather than by TimeOfDay's own toString.
			writer.writeStartElement("time-val");
			writer.writeCharacters(HaleyDateFormat.formatTime(timeOfDay));
			writer.writeEndElement();
		}
		else
			throw new RuntimeException("Unable to write xml for " + obj.getClass().toString());
	}
}
