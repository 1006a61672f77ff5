package com.oracle.determinations.util.xml;

import com.oracle.determinations.engine.util.HaleyStack;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Walks an XML document element by element. Parse failures and missing required elements or
 * attributes are thrown as the unchecked {@link XMLWalkerException}.
 */
@SuppressWarnings("unchecked")
public final class XMLWalker implements AutoCloseable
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

  public XMLWalker(InputStream stream)
  {
    XMLInputFactory factory = createInputFactory();
    try
    {
      m_Reader = factory.createXMLStreamReader(stream);
    }
    catch (XMLStreamException ex)
    {
      throw new XMLWalkerException(ex);
    }
  }

  public XMLWalker(Reader reader)
  {
    XMLInputFactory factory = createInputFactory();
    try
    {
      m_Reader = factory.createXMLStreamReader(reader);
    }
    catch (XMLStreamException ex)
    {
      throw new XMLWalkerException(ex);
    }
  }

  /**
   * Walks the XML text itself (not a file name).
   */
  public XMLWalker(String xml)
  {
    this(new StringReader(xml));
  }

  /**
   * Walks on from the reader's current position.
   */
  public XMLWalker(XMLStreamReader reader)
  {
    m_Reader = reader;
  }

  private static XMLInputFactory createInputFactory()
  {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Every reader built here has external entity support turned off.
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    return factory;
  }

  public static XMLWalker parse(String xml) {
    return new XMLWalker(new StringReader(xml));
  }

  private int next()
  {
    if (m_PutBack)
    {
      m_PutBack = false;
      return m_CurrentEvent;
    }
    try
    {
      m_CurrentEvent = m_Reader.next();
    }
    catch (XMLStreamException ex)
    {
      throw new XMLWalkerException(ex);
    }
    return m_CurrentEvent;
  }

  /**
   * Closes the reader. The underlying stream or reader is not closed.
   */
  public void close()
  {
    try
    {
      m_Reader.close();
    }
    catch (XMLStreamException ex)
    {
      throw new XMLWalkerException(ex);
    }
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
      throw new XMLWalkerException("expected attribute " + attributeName
          + " missing");
    return result;
  }

  /**
   * Local names of the attributes of the element just entered, in document order.
   */
  public List<String> getAttributeNames()
  {
    List<String> names = new ArrayList<String>(m_Reader.getAttributeCount());
    for (int idx = 0; idx < m_Reader.getAttributeCount(); ++idx)
    {
      names.add(m_Reader.getAttributeLocalName(idx));
    }
    return names;
  }

  /**
   * Skips text, comments and PIs. At the end of the parent or the document it returns null and
   * puts that event back for leaveElement.
   */
  public String enterElement()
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
  public boolean enterElement(String element)
  {
    for (;;)
    {
      int result = next();
      if (result == XMLStreamConstants.END_DOCUMENT)
      {
        throw new XMLWalkerException("Unexpected end of document");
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
  public void enterRequiredElement(String element)
  {
    for (;;)
    {
      int result = next();
      if (result == XMLStreamConstants.END_DOCUMENT)
      {
        throw new XMLWalkerException("Expected " + element);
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
          throw new XMLWalkerException("Expected '" + element + "'");
        }
      }
      else if (result == XMLStreamConstants.END_ELEMENT)
      {
        throw new XMLWalkerException("Expected '" + element + "'");
      }
    }
  }

  /**
   * Like enterElement(), but gives the element's namespace and local name. The local name is
   * what leaveElement matches.
   */
  public QName enterNamespaceElement()
  {
    String localName = enterElement();
    if (localName == null)
      return null;
    String ns = m_Reader.getNamespaceURI();
    return new QName(ns == null ? "" : ns, localName);
  }

  public void leaveElement()
  {
    // The name is popped before scanning, so every call must pair with a successful enter. Text
    // before the end tag is skipped; a nested start tag throws.
    String element = (String) m_Context.pop();
    for (;;)
    {
      int result = next();
      if (result == XMLStreamConstants.END_DOCUMENT)
      {
        throw new XMLWalkerException("Element '" + element + "' not closed");
      }
      else
      {
        if (result == XMLStreamConstants.START_ELEMENT)
        {
          throw new XMLWalkerException("unexpected element '"
              + m_Reader.getLocalName() + "'");
        }
        else if (result == XMLStreamConstants.END_ELEMENT)
        {
          String endName = m_Reader.getLocalName();
          if (endName.equals(element))
          {
            return;
          }

          throw new XMLWalkerException("Mismatched elements");
        }
      }
    }
  }

  /**
   * Collects text of the current element and all nested elements, dropping their tags. The
   * enclosing end tag is put back for leaveElement.
   */
  public String getString()
  {
    StringBuilder acc = new StringBuilder();
    readContent(acc);
    return acc.toString();
  }

  /**
   * Skips the content of the current element, nested elements included. The enclosing end tag is
   * put back for leaveElement.
   */
  public void skip()
  {
    readContent(null);
  }

  /**
   * Decodes the text of the current element as Base64; line breaks and other whitespace in it are
   * ignored, any other character that is not Base64 fails. The enclosing end tag is put back for
   * leaveElement.
   */
  public byte[] getBase64Bytes()
  {
    StringBuilder acc = new StringBuilder();
    readContent(acc);
    try
    {
      return Base64.getDecoder().decode(acc.toString().replaceAll("\\s+", ""));
    }
    catch (IllegalArgumentException ex)
    {
      throw new XMLWalkerException("Invalid base64 data: " + ex.getMessage(), ex);
    }
  }

  public ByteBuffer getBase64Buffer()
  {
    return ByteBuffer.wrap(getBase64Bytes());
  }

  /**
   * Reads up to the end tag of the current element and puts it back. When acc is not null, the
   * character data is appended to it.
   */
  private void readContent(StringBuilder acc)
  {
    HaleyStack elementStack = new HaleyStack();

    for (;;)
    {
      int event = next();
      if (event == XMLStreamConstants.END_DOCUMENT)
      {
        putback();
        return;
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
          return;
        }
        if (!m_Reader.getLocalName().equals(elementStack.pop()))
          throw new XMLWalkerException("Mismatched element");
      }

      // CHARACTERS and CDATA events are appended; SPACE events are skipped.
      if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
          && acc != null)
      {
        acc.append(m_Reader.getText());
      }
    }
  }
}
