package com.oracle.determinations.engine;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * A static class for static StAX utility methods.
 */
public final class StAXUtilities
{
  /** Byte-Order Mark character. */
  private static final char BOM_CHAR = 0xFEFF;
  
  /** Private constructor to prevent instantiation. */
  private StAXUtilities() { }
  
  /**
   * Returns the next tag in the stream without consuming it,
   * skipping any white-space character events before it.
   * @param reader the reader on the XML streams.
   * @return the next start or end element in the stream.
   * @throws XMLStreamException if the XML cannot be read.
   * @throws IllegalArgumentException if non-white-space character data
   *                                  or another kind of event is encountered.
   */
  public static XMLEvent peekNextTag(XMLEventReader reader) throws XMLStreamException
  {
    // Peeks only, so the returned tag is still unread. Only white-space character events before it
    // are consumed.
    XMLEvent nextEvent = reader.peek();
    
    // Comments, processing instructions and the end-document event are neither start nor end
    // elements, so they reach the throw below.
    while (!nextEvent.isStartElement() && !nextEvent.isEndElement())
    {
      if (nextEvent.isCharacters())
      {
        Characters chars = nextEvent.asCharacters();
        if (chars.isWhiteSpace())
          reader.nextEvent();
        else
          throw new IllegalArgumentException("Character data cannot contain content here");
      }
      else
      {
        throw new IllegalArgumentException("Unexpected XML token encountered");
      }

      nextEvent = reader.peek();
    }
    
    return nextEvent;
  }

  /**
   * This method checks to see if the first event 
   * is a Byte-order Mark character only.  If so,
   * it is read and discarded.
   * @param reader the reader on the stream.
   * @throws XMLStreamException if a problem occurs.
   */
  public static void consumeByteOrderMark(XMLEventReader reader) throws XMLStreamException
  {
    XMLEvent bomEvent = reader.peek();
    // Only an event whose whole data is the single mark is discarded. A mark followed by other
    // text stays in the stream.
    if (bomEvent.isCharacters() && BOM_CHAR == bomEvent.asCharacters().getData().charAt(0) &&
        bomEvent.asCharacters().getData().length() == 1)
      reader.nextEvent();
  }
  
  /**
   * Returns the next tag which must be a start element.
   * White-space character data is skipped.
   * @param reader the XML reader.
   * @return the next start element.
   * @throws XMLStreamException if the XML cannot be read.
   * @throws IllegalArgumentException if the next tag is not a start
   *                                  element or non-white-space character
   *                                  data is encountered.
   */
  public static StartElement nextStartTag(XMLEventReader reader) throws XMLStreamException
  {
    // nextTag itself skips white space, comments and processing instructions, and it throws
    // XMLStreamException on other text. The loop repeats that check for any character event
    // returned anyway.
    XMLEvent curEvent = reader.nextTag();
    while (curEvent.isCharacters())
    {
      Characters chars = curEvent.asCharacters();
      if (chars.isWhiteSpace())
        curEvent = reader.nextTag();
      else
        throw new IllegalArgumentException("Character data cannot contain content here");
    }
    
    if (!curEvent.isStartElement())
      throw new IllegalArgumentException("Start element expected");
    
    return curEvent.asStartElement();
  }

  /**
   * Reads the next tag which must be an end element.
   * @param reader the XML reader.
   * @throws XMLStreamException if the XML cannot be read.
   * @throws IllegalArgumentException if the next tag is not an end element.
   */
  public static void nextEndTag(XMLEventReader reader) throws XMLStreamException
  {
    // Consumes the end element, so the reader is left just past it.
    XMLEvent curEvent = reader.nextTag();
    if (!curEvent.isEndElement())
      throw new IllegalArgumentException("End element expected");
  }
  
  /**
   * This method will read all contiguous character events and
   * return their data as a single string.
   * 
   * If the next event is not character data, null is returned.
   * 
   * @param reader the XML stream to read text data from.
   * @return the text data.
   */
  public static String getTextData(XMLEventReader reader) throws XMLStreamException
  {
    XMLEvent event = reader.peek();
    if (!event.isCharacters())
      return null; // No string data
    
    // Adjacent character events, such as text split around CDATA or entity references, are joined
    // into one string. Null rather than an empty string means the next event was not text, as with
    // an empty element.
    StringBuffer sbuff = new StringBuffer();
    do {
      // The event consumed here is the one already peeked, so appending the held event appends the
      // consumed data.
      reader.nextEvent();
      sbuff.append(((Characters) event).getData());      
      event = reader.peek();
    } while (event.isCharacters());
    
    return sbuff.toString();
  }
  
  /**
   * This method skips to the end of the current
   * tag by skipping events until the correct
   * end element has been reached. Means this
   * must be called when a start element for the
   * code has already been read.
   * 
   * @param xmlr the XML event reader.
   * @throws XMLStreamException thrown in case of any stream errors.
   */
  static void skipToEndElement(XMLEventReader xmlr) throws XMLStreamException
  {
    XMLEvent event;
    int      depth;    // Current "depth" within tag
    
    // Starts at 1 for the start element already read. For example, after <a> the events
    // <b></b></a> take the depth to 2, 1 and then 0. The call returns having consumed the matching
    // </a>.
    depth = 1;
    while (depth > 0)
    {
      event = xmlr.nextEvent();
      if (event.isStartElement())
        depth++;
      else
      if (event.isEndElement())
        depth--;
    }
  }
  
  /**
   * Is this event the start of the specified element?
   * @param event the event to check.
   * @param thisElem the local name of the element.
   * @return whether it is the specified element.
   */
  public static boolean isElement(XMLEvent event, String thisElem)
  {
    // Only the local part is compared, so any namespace prefix or URI is ignored.
    if (event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(thisElem))
      return true;
    else
      return false;
  }
  
}
