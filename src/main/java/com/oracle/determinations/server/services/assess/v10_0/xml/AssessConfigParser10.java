/*
 * Reads an optional assess configuration block from a StAX event stream and turns it into an
 * AssessConfig. parse checks for a config start element with hasAssessConfig, then steps through
 * at most five optional flag elements in a fixed order. Each flag's text is read by getBoolean and
 * getNextAsBoolean, and every structural mismatch is reported through handleUnexpectedEvent. The
 * reader is shared by all the methods and only moves forward, so each check depends on where the
 * previous step left it.
 */
package com.oracle.determinations.server.services.assess.v10_0.xml;

import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.assess.AssessConfigParser;
import com.oracle.determinations.server.util.format.AttributeValueFormatUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class AssessConfigParser10 implements AssessConfigParser
{
	@Override public AssessConfig parse(XMLEventReader xmlEventReader)
	{
		// showIrrelevantIfUnknown is set before anything is read, so it is true even when the
		// stream has no config element and the defaults are returned unchanged.
		AssessConfig config = new AssessConfig();
		config.setShowIrrelevantIfUnknown(true);
		try
		{
			XMLEvent event = null;
			// When the next significant event is not a config start element, nothing more is read
			// and the default config is returned.
			if (hasAssessConfig(xmlEventReader))
			{
				// Advances past the event matched by hasAssessConfig, so that the following
				// significant event is the first child of config, or its end tag.
				xmlEventReader.next();
				event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
				
				// Each flag is optional but must follow this order: show-silent, show-invisible,
				// show-properties, show-events, resolve-indecision-relationships. For example,
				// <config><show-events>true</show-events></config> sets only showEvents.
				if (event.isStartElement() && "show-silent".equals(event.asStartElement().getName().getLocalPart()))
				{
					config.setShowSilent(getBoolean(xmlEventReader, event.asStartElement(), "show-silent"));
					event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
					
					// The flag's end tag must come straight after its text; any other event fails
					// here. On success the reader moves on to the next candidate child.
					if (event.isEndElement() && "show-silent".equals(event.asEndElement().getName().getLocalPart()))
					{
						event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
					}
					else
					{
						throw handleUnexpectedEvent(event);
					}
				}
				
				if (event.isStartElement() && "show-invisible".equals(event.asStartElement().getName().getLocalPart()))
				{
					config.setShowInvisible(getBoolean(xmlEventReader, event.asStartElement(), "show-invisible"));
					event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
					
					if (event.isEndElement() && "show-invisible".equals(event.asEndElement().getName().getLocalPart()))
					{
						event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
					}
					else
					{
						throw handleUnexpectedEvent(event);
					}		
				}

				if (event.isStartElement() && "show-properties".equals(event.asStartElement().getName().getLocalPart()))
				{
					config.setShowProperties(getBoolean(xmlEventReader, event.asStartElement(), "show-properties"));
					event = XMLUtilities.getNextSignificantEvent(xmlEventReader);

					if (event.isEndElement() && "show-properties".equals(event.asEndElement().getName().getLocalPart()))
					{
						event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
					}
					else
					{
						throw handleUnexpectedEvent(event);
					}
				}

				if (event.isStartElement() && "show-events".equals(event.asStartElement().getName().getLocalPart()))
				{
					config.setShowEvents(getBoolean(xmlEventReader, event.asStartElement(), "show-events"));
					event = XMLUtilities.getNextSignificantEvent(xmlEventReader);

					if (event.isEndElement() && "show-events".equals(event.asEndElement().getName().getLocalPart()))
					{
						event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
					}
					else
					{
						throw handleUnexpectedEvent(event);
					}
				}

				if (event.isStartElement() && "resolve-indecision-relationships".equals(event.asStartElement().getName().getLocalPart()))
				{
					config.setResolveRelationships(getBoolean(xmlEventReader, event.asStartElement(), "resolve-indecision-relationships"));
					event = XMLUtilities.getNextSignificantEvent(xmlEventReader);

					if (event.isEndElement() && "resolve-indecision-relationships".equals(event.asEndElement().getName().getLocalPart()))
					{
						event = XMLUtilities.getNextSignificantEvent(xmlEventReader);
					}
					else
					{
						throw handleUnexpectedEvent(event);
					}				}

				// After the last optional flag only the config end tag is accepted. A flag out of
				// order, such as show-silent after show-events, reaches here and fails as
				// "unexpected start element show-silent".
				if (event.isEndElement() && "config".equals(event.asEndElement().getName().getLocalPart()))
				{
					// do nothing
				}
				else
				{
					throw handleUnexpectedEvent(event);
				}
			}

			return config;
		}
		catch (XMLStreamException xse)
		{
			// Only stream errors are wrapped here; exceptions built by handleUnexpectedEvent or
			// getNextAsBoolean are thrown as they are.
			throw new DeterminationsServerParseException("Error parsing config", xse);
		}
	}

	/**
	 * Builds the exception instead of throwing it, so callers write "throw
	 * handleUnexpectedEvent(...)" and the compiler sees the branch end. A null event means the
	 * stream ran out.
	 */
	private DeterminationsServerParseException handleUnexpectedEvent(XMLEvent event)
	{
		final DeterminationsServerParseException result;
		if (event == null)
		{
			result = new DeterminationsServerParseException("unexpected end of  XML");
		}
		else if (event.isCharacters())
		{
			String data = event.asCharacters().getData();
			result = new DeterminationsServerParseException("unexpected charactrers " + data);
		}
		else if (event.isStartElement())
		{
			String elementName = event.asStartElement().getName().getLocalPart();
			result = new DeterminationsServerParseException("unexpected start element " + elementName);
		}
		else if (event.isEndElement())
		{
			String elementName = event.asEndElement().getName().getLocalPart();
			result = new DeterminationsServerParseException("unexpected end element " + elementName);
		}
		else
		{
			result = new DeterminationsServerParseException("unexpected event " + event);
		}
		return result;
	}


	/**
	 * Checks the element name again; when called from parse it always matches, because parse has
	 * already tested the name.
	 */
	private boolean getBoolean(XMLEventReader reader, StartElement currentStartElement, String elementName) throws DeterminationsServerParseException, XMLStreamException
	{
		String name = currentStartElement.getName().getLocalPart();
		if (elementName.equals(name))
		{
			return getNextAsBoolean(reader);
		}
		else
		{
			throw handleUnexpectedEvent(currentStartElement);
		}
	}

	/**
	 * The next significant event must be text. An empty element such as <show-silent/> yields an
	 * end element instead and fails as "unexpected end element show-silent". Text that does not
	 * convert becomes a parse error naming the value.
	 */
	private boolean getNextAsBoolean(XMLEventReader reader) throws DeterminationsServerParseException,XMLStreamException
	{
		XMLEvent event = XMLUtilities.getNextSignificantEvent(reader);
		if (event != null && event.isCharacters())
		{
			String data = XMLUtilities.getAllCharacters(reader, event);
			try
			{
				Boolean b = (Boolean)AttributeValueFormatUtils.fromXmlString((byte) 1, data, null);
				return b;
			}
			catch (IllegalArgumentException e)
			{
				throw new DeterminationsServerParseException("value " + data + " was not a boolean");
			}
		}
		else
		{
			throw handleUnexpectedEvent(event);
		}
	}
	

	/**
	 * Returns false at end of stream (null event) as well as for any other event, which makes the
	 * config block optional.
	 */
	private boolean hasAssessConfig(XMLEventReader xmlEventReader) throws XMLStreamException
	{
		XMLEvent event = XMLUtilities.getNextSignificantEvent(xmlEventReader, true);

		return event != null && event.isStartElement() && "config".equals(event.asStartElement().getName().getLocalPart());
	}
}
