/*
 * Builds StAX event readers from byte streams or character readers and passes event-navigation
 * calls through to XMLUtilities. Both createReader overloads get their factory from
 * createInputFactory, which turns off external entities and DTD support before any reader is made.
 * XMLStreamUtils also builds its stream readers through that method, so readers from either class
 * share these settings. The remaining methods only delegate, so their results and exceptions are
 * those of XMLUtilities.
 */
package com.oracle.determinations.util.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Helpers for reading XML through a StAX {@link XMLEventReader}. The event helpers are those of
 * {@link XMLUtilities}; readers made here have external entities turned off.
 */
public final class XMLEventUtils
{
  private XMLEventUtils() {}

  /**
   * A new factory is built on each call, so these settings never leak into a factory used
   * elsewhere. The method is package-private so XMLStreamUtils can reuse it.
   */
  static XMLInputFactory createInputFactory()
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Both properties are set here, before this factory creates a reader, so every reader made
    // from it starts with them in force.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    return factory;
  }

  public static XMLEventReader createReader(InputStream stream) throws XMLStreamException
  {
    return createInputFactory().createXMLEventReader(stream);
  }

  public static XMLEventReader createReader(Reader reader) throws XMLStreamException
  {
    return createInputFactory().createXMLEventReader(reader);
  }

  public static XMLEvent getNextSignificantEvent(XMLEventReader reader) throws XMLStreamException
  {
    return XMLUtilities.getNextSignificantEvent(reader);
  }

  public static XMLEvent getNextSignificantEvent(XMLEventReader reader, boolean peek) throws XMLStreamException
  {
    return XMLUtilities.getNextSignificantEvent(reader, peek);
  }

  public static String getAllCharacters(XMLEventReader reader) throws XMLStreamException
  {
    return XMLUtilities.getAllCharacters(reader);
  }

  public static String getAllCharacters(XMLEventReader reader, XMLEvent event) throws XMLStreamException
  {
    return XMLUtilities.getAllCharacters(reader, event);
  }

  public static boolean isStartEventForTag(XMLEvent tagContents, String tag)
  {
    return XMLUtilities.isStartEventForTag(tagContents, tag);
  }

  public static boolean isEndEventForTag(XMLEvent tagContents, String tag)
  {
    return XMLUtilities.isEndEventForTag(tagContents, tag);
  }

  public static void readToStartElement(XMLEventReader reader, String tag) throws XMLStreamException
  {
    XMLUtilities.readToStartElement(reader, tag);
  }

  public static StartElement readToNextStartElement(XMLEventReader reader) throws XMLStreamException
  {
    return XMLUtilities.readToNextStartElement(reader);
  }

  public static String getAttributeValue(StartElement startElement, QName attrQName, String defaultValue)
  {
    return XMLUtilities.getAttributeValue(startElement, attrQName, defaultValue);
  }
}
