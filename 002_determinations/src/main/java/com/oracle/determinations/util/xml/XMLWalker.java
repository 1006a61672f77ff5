package com.oracle.determinations.util.xml;

import com.oracle.determinations.engine.util.HaleyStack;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

@SuppressWarnings("unchecked")
public final class XMLWalker
{

  /**
   * One-event lookahead. When set, next() returns m_CurrentEvent again without advancing the
   * reader. Only one event can be held back.
   */
  private boolean m_PutBack = false;

  private int m_CurrentEvent;

  private final XMLStreamReader m_Reader;

  // names of the entered elements; elements are left in LIFO order
  private final HaleyStack m_Context = new HaleyStack();

  public XMLWalker(InputStream stream) throws XMLStreamException
  {
    XMLInputFactory factory = createInputFactory();
    m_Reader = factory.createXMLStreamReader(stream);
  }

  public XMLWalker(Reader reader) throws XMLStreamException
  {
    XMLInputFactory factory = createInputFactory();
    m_Reader = factory.createXMLStreamReader(reader);
  }

  private static XMLInputFactory createInputFactory()
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Every reader built here has external entity support turned off.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    return factory;
  }

  public static XMLWalker parse(String xml) throws XMLStreamException {
    return new XMLWalker(new StringReader(xml));
  }

  private int next() throws XMLStreamException
  {
    if (m_PutBack)
    {
      m_PutBack = false;
      return m_CurrentEvent;
    }
    m_CurrentEvent = m_Reader.next();
    return m_CurrentEvent;
  }

  private void putback()
  {
    m_PutBack = true;
  }

  /**
   * Reads the reader's current event, so it is only meaningful right after a START_ELEMENT was
   * consumed, e.g. by enterElement. Matches local names only.
   */
  public String getAttribute(String attributeName, String defaultValue)
  {
    for (int idx = 0; idx < m_Reader.getAttributeCount(); ++idx)
    {
      if (attributeName.equals(m_Reader.getAttributeLocalName(idx)))
        return m_Reader.getAttributeValue(idx);
    }
    return defaultValue;
  }

  public String getAttribute(String attributeName)
  {
    String result = getAttribute(attributeName, null);
    if (result == null)
      throw new RuntimeException("expected attribute " + attributeName
          + " missing");
    return result;
  }

  /**
   * Skips text, comments and PIs. At the end of the parent or the document it returns null and
   * puts that event back for leaveElement.
   */
  public String enterElement() throws XMLStreamException
  {
    for (;;)
    {
      int event = next();
      if (event == XMLStreamConstants.END_DOCUMENT
          || event == XMLStreamConstants.END_ELEMENT)
      {
        putback();
        return null;
      }

      if (event == XMLStreamConstants.START_ELEMENT)
      {
        String elementName = m_Reader.getLocalName();
        m_Context.push(elementName);
        return elementName;
      }
    }
  }

  /**
   * For optional elements. A different start tag or an end tag is put back and false is returned,
   * so the caller can try another name. End of document throws.
   */
  public boolean enterElement(String element) throws XMLStreamException
  {
    for (;;)
    {
      int result = next();
      if (result == XMLStreamConstants.END_DOCUMENT)
      {
        throw new RuntimeException("Unexpected end of document");
      }
      else if (result == XMLStreamConstants.START_ELEMENT)
      {
        if (m_Reader.getLocalName().equals(element))
        {
          m_Context.push(element);
          return true;
        }
        else
        {
          putback();
          return false;
        }
      }
      else if (result == XMLStreamConstants.END_ELEMENT)
      {
        putback();
        return false;
      }
    }
  }

  /**
   * Like enterElement(String), but any other start or end tag throws instead of being put back.
   */
  public void enterRequiredElement(String element) throws XMLStreamException
  {
    for (;;)
    {
      int result = next();
      if (result == XMLStreamConstants.END_DOCUMENT)
      {
        throw new RuntimeException("Expected " + element);
      }
      else if (result == XMLStreamConstants.START_ELEMENT)
      {
        if (m_Reader.getLocalName().equals(element))
        {
          m_Context.push(element);
          return;
        }
        else
        {
          throw new RuntimeException("Expected '" + element + "'");
        }
      }
      else if (result == XMLStreamConstants.END_ELEMENT)
      {
        throw new RuntimeException("Expected '" + element + "'");
      }
    }
  }

  public void leaveElement() throws XMLStreamException
  {
    // The name is popped before scanning, so every call must pair with a successful enter. Text
    // before the end tag is skipped; a nested start tag throws.
    String element = (String) m_Context.pop();
    for (;;)
    {
      int result = next();
      if (result == XMLStreamConstants.END_DOCUMENT)
      {
        throw new RuntimeException("Element '" + element + "' not closed");
      }
      else
      {
        if (result == XMLStreamConstants.START_ELEMENT)
        {
          throw new RuntimeException("unexpected element '"
              + m_Reader.getLocalName() + "'");
        }
        else if (result == XMLStreamConstants.END_ELEMENT)
        {
          String endName = m_Reader.getLocalName();
          if (endName.equals(element))
          {
            return;
          }

          throw new RuntimeException("Mismatched elements");
        }
      }
    }
  }

  /**
   * Collects text of the current element and all nested elements, dropping their tags. The
   * enclosing end tag is put back for leaveElement.
   */
  public String getString() throws XMLStreamException
  {
    HaleyStack elementStack = new HaleyStack();
    String acc = "";

    for (;;)
    {
      int event = next();
      if (event == XMLStreamConstants.END_DOCUMENT)
      {
        putback();
        return acc;
      }
      else if (event == XMLStreamConstants.START_ELEMENT)
      {
        elementStack.push(m_Reader.getLocalName());
      }
      else if (event == XMLStreamConstants.END_ELEMENT)
      {
        if (elementStack.isEmpty())
        {
          putback();
          return acc;
        }
        if (!m_Reader.getLocalName().equals(elementStack.pop()))
          throw new RuntimeException("Mismatched element");
      }

      // Only CHARACTERS events are appended; CDATA and SPACE events are skipped.
      if (event == XMLStreamConstants.CHARACTERS)
      {
        acc += m_Reader.getText();
      }
    }
  }
}
