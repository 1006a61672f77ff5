package com.oracle.determinations.util.xml;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public final class XMLUtilities
{

  private XMLUtilities() {}
  
  /**
   * This method escapes the given string by escaping any special markup
   * elements.
   * 
   * @param source the raw source to escape
   * @return a string safe for inclusion in an XML document
   */
  public static String escapeXML(String source)
  {
    // Null input gives null output.
    if (source == null)
      return null;

    // The buffer is created only on the first char that needs escaping. Input with no such char is
    // returned as the same String.
    StringBuffer buffer = null;
    int offset = 0;
    int prevOffset = 0;
    int len = source.length();
    while (offset < len)
    {
      char nextChar = source.charAt(offset);
      switch (nextChar)
      {
        // Only these four chars are replaced. Apostrophes and control chars pass through, so
        // escaped values suit text and double-quoted attributes.
        case '"':
        case '&':
        case '<':
        case '>':
        {
          if (buffer == null)
            buffer = new StringBuffer();
          // Copies the run of plain chars since the last escape. For "a<b", "a" is copied, "&lt;"
          // is added, prevOffset becomes 2, and the tail "b" is copied after the loop, giving
          // "a&lt;b".
          if (prevOffset < offset)
          {
            buffer.append(source.substring(prevOffset, offset));
          }
          
          switch (nextChar)
          {
            case '"':
              buffer.append("&quot;");
              break;

            case '&':
              buffer.append("&amp;");
              break;

            case '<':
              buffer.append("&lt;");
              break;

            case '>':
              buffer.append("&gt;");
              break;

            default:
              throw new IllegalStateException("XML encoder encountered an unexpected character to escape");
          }
          prevOffset = offset + 1;
        }
        break;
      }
      
      ++offset;
    }

    if (buffer == null)
      return source;
    
    if (prevOffset < offset)
    {
      buffer.append(source.substring(prevOffset, offset));
    }
    
    return buffer.toString();
  }

  public static XMLEvent getNextSignificantEvent(XMLEventReader reader) throws XMLStreamException {
    return getNextSignificantEvent(reader,false);
  }
  
  /**
   * Comments and whitespace-only character events are always consumed. When peek is true, the
   * significant event is left unread. Returns null once the reader is exhausted.
   */
  public static XMLEvent getNextSignificantEvent(XMLEventReader reader, boolean peek) throws XMLStreamException
  {
    while (reader.hasNext())
    {
      XMLEvent evt;
      if (peek) {
        evt = reader.peek();
      }
      else {
      evt = reader.nextEvent();
      }
      // comments and whitespace-only characters are skipped
      if (evt.getEventType() != XMLEvent.COMMENT
          && (!evt.isCharacters() || evt.asCharacters().getData().trim().length() > 0))
      {
        return evt;
      }
      // Without consuming here, peek() would return the same skipped event forever.
      if (peek) { // consume the skipped event when peeking
                  // so we don't infinitely loop checking it
        reader.nextEvent();
      }
    }
    return null;
  }
  
  /**
   * Given a reader that has just reported a character event, this method
   * will gather all the character events into the string and leave the
   * reader prepped for the next event.
   * 
   * @param reader The reader to use to get all characters
   * @return The characters reported by the reader
   * 
   * @throws XMLStreamException if something weird happens
   */
  public static String getAllCharacters(XMLEventReader reader) throws XMLStreamException
  {
    StringBuffer sb = new StringBuffer();
    // Stops at the first significant non-character event, which stays unread. Whitespace-only
    // chunks between text chunks are dropped.
    while (getNextSignificantEvent(reader, true).isCharacters()) {
      XMLEvent event2 = getNextSignificantEvent(reader);
      sb.append(event2.asCharacters().getData());
    }
    
    return sb.toString();
  }
  
  /**
   * Given a reader that has just reported a character event, this method
   * will gather all the character events into the string and leave the
   * reader prepped for the next event.
   * 
   * @param reader The reader to use to get all characters
   * @param event The first character event to process
   * 
   * @return The characters reported by the reader
   * 
   * @throws XMLStreamException if something weird happens
   */
  public static String getAllCharacters(XMLEventReader reader, XMLEvent event) throws XMLStreamException
  {
    StringBuffer sb = new StringBuffer();
    // If the given event is not characters, the result is "" and the reader is not advanced.
    if (event.isCharacters()) {
      sb.append(event.asCharacters().getData());
      while (event.isCharacters()) {
        event = XMLUtilities.getNextSignificantEvent(reader, true);
        if (event.isCharacters()) {
          event = XMLUtilities.getNextSignificantEvent(reader);
          sb.append(event.asCharacters().getData());
        }
      }
    }
    return sb.toString();
  }
  
  /**
   * Checks to see if a string needs to be enclosed in a CDATA element.
   * Essentially, if a string has leading or trailing spaces/whitespace, then
   * it must be enclosed in a CDATA block with it.  Otherwise, the leading and
   * trailing spaces will be stripped.
   * 
   * @param text The text to check
   * @return true if the text needs to be added as a CDATA block
   */
  public static boolean needsCDATA(String text)
  {
    if (text == null)
      return false;
    // Uses String.trim, so any leading or trailing char at or below U+0020 counts. " x" and "   "
    // give true; "x" and "" give false.
    if (text.trim().length() != text.length())
      return true;
    return false;
  }

  /**
   * Returns true if the event represents a start element with the given name.
   * 
   * @param tagContents The event to test.
   * @param tag The tag to that the start element must represent.
   * 
   * @return true if the event is a start element with the given name.
   */
  public static boolean isStartEventForTag(XMLEvent tagContents, String tag)
  {
    // Only the local part is compared; the namespace URI is ignored.
    return tagContents.isStartElement() && tagContents.asStartElement().getName().getLocalPart().equals(tag);
  }
  
  public static boolean isEndEventForTag(XMLEvent tagContents, String tag) {
    return tagContents.isEndElement() && tagContents.asEndElement().getName().getLocalPart().equals(tag);
  }
  
  /**
   * Discards every event up to and including the matching start element. If none exists, nextEvent
   * throws NoSuchElementException at end of input.
   */
  public static void readToStartElement(XMLEventReader reader, String tag) throws XMLStreamException {
    XMLEvent evt = reader.nextEvent();
    while (!isStartEventForTag(evt, tag)) {
      evt = reader.nextEvent();
    }
  }
  
  /**
   * Reads the reader until the next start element event
   * @param reader the reader to advance
   * @return the start element that was reached
   */
  public static StartElement readToNextStartElement(XMLEventReader reader) throws XMLStreamException {
    // The returned start element has already been consumed from the reader.
    XMLEvent evt = reader.nextEvent();
    while (!(evt.isStartElement())) {
      evt = reader.nextEvent();
    }
    return evt.asStartElement();
  }

  /**
   * Given a start element, get the value of the attribute that matches that name
   * @param startElement the element to look in
   * @param attrQName the attribute name
   * @param defaultValue the value returned when the attribute is absent
   * @return the attribute value, or the default value
   */
  public static String getAttributeValue(StartElement startElement, QName attrQName, String defaultValue)  {
    String attrValue = defaultValue;
    // Lookup uses the full QName, so the namespace must match. Unprefixed attributes need a QName
    // with no namespace.
    Attribute attr = startElement.getAttributeByName((attrQName));
    if (attr !=null) {
      attrValue = attr.getValue();
    }
    return attrValue;
  }
}
