package com.oracle.determinations.util.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Helpers for reading XML through a StAX {@link XMLStreamReader}.
 */
public final class XMLStreamUtils
{
  private XMLStreamUtils() {}

  /**
   * A reader with external entities turned off.
   */
  public static XMLStreamReader createReader(Reader reader) throws XMLStreamException
  {
    return XMLEventUtils.createInputFactory().createXMLStreamReader(reader);
  }

  public static XMLStreamReader createReader(InputStream stream) throws XMLStreamException
  {
    return XMLEventUtils.createInputFactory().createXMLStreamReader(stream);
  }

  /**
   * Checks that the reader stands on the end tag of the named element (local name). The reader
   * is not moved.
   *
   * @throws XMLStreamException when it stands anywhere else
   */
  public static void checkEndTag(XMLStreamReader reader, String localName) throws XMLStreamException
  {
    if (reader.getEventType() != XMLStreamConstants.END_ELEMENT || !localName.equals(reader.getLocalName()))
    {
      String found = (reader.hasName() ? reader.getLocalName() : "event " + reader.getEventType());
      throw new XMLStreamException("Expected end of element '" + localName + "' but found " + found,
          reader.getLocation());
    }
  }

  /**
   * From a start tag, skips all the element's content and leaves the reader on its end tag.
   */
  public static void skipInnerXML(XMLStreamReader reader) throws XMLStreamException
  {
    if (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
      throw new XMLStreamException("Expected a start element", reader.getLocation());
    int depth = 1;
    while (depth > 0)
    {
      int event = reader.next();
      if (event == XMLStreamConstants.START_ELEMENT)
        depth++;
      else if (event == XMLStreamConstants.END_ELEMENT)
        depth--;
      else if (event == XMLStreamConstants.END_DOCUMENT)
        throw new XMLStreamException("Unexpected end of document", reader.getLocation());
    }
  }

  /**
   * Moves forward to the end tag of the named element, skipping any nested content, and leaves the
   * reader on it. When the reader already stands on that end tag it is not moved.
   */
  public static void skipToEndElement(XMLStreamReader reader, String localName) throws XMLStreamException
  {
    int depth = 0;
    int event = reader.getEventType();
    if (event == XMLStreamConstants.END_ELEMENT && localName.equals(reader.getLocalName()))
      return;
    for (;;)
    {
      event = reader.next();
      if (event == XMLStreamConstants.START_ELEMENT)
      {
        depth++;
      }
      else if (event == XMLStreamConstants.END_ELEMENT)
      {
        if (depth == 0)
        {
          if (!localName.equals(reader.getLocalName()))
            throw new XMLStreamException("Expected end of element '" + localName + "' but found '"
                + reader.getLocalName() + "'", reader.getLocation());
          return;
        }
        depth--;
      }
      else if (event == XMLStreamConstants.END_DOCUMENT)
      {
        throw new XMLStreamException("Unexpected end of document", reader.getLocation());
      }
    }
  }

  /**
   * From a start tag, reads the text-only content and leaves the reader on the end tag.
   * Comments and processing instructions are skipped; a nested element throws.
   */
  public static String getElementText(XMLStreamReader reader) throws XMLStreamException
  {
    return reader.getElementText();
  }
}
