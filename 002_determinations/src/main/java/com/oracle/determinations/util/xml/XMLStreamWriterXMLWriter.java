/*
 * Adapts XMLWriter calls onto a StAX XMLStreamWriter by forwarding each call to the matching
 * stream-writer method and returning this, so calls can be chained. Every XMLStreamException is
 * rethrown wrapped in an unchecked RuntimeException, so the declared IOException never comes from
 * this class. The stream writer tracks element nesting itself, so openElement and closeElement
 * calls must pair up.
 */
package com.oracle.determinations.util.xml;

import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterXMLWriter implements XMLWriter
{

  /**
   * Receives all output; it is supplied by the caller and is never flushed or closed here.
   */
  private XMLStreamWriter writer;

  public XMLStreamWriterXMLWriter(XMLStreamWriter writer) {
    this.writer = writer;
  }



  @Override
  public XMLWriter closeElement(String elementName) throws IOException
  {
    try
    {
      // The element name is not passed on: writeEndElement closes whichever element is innermost
      // open in the stream writer, so a different name here goes unnoticed.
      writer.writeEndElement();
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
  
  }

  @Override
  public XMLWriter openElement(String elementName, String[] attributes, 
      String[] values) throws IOException
  {
    try
    {
      writer.writeStartElement(elementName);
      // Attributes pair with values by index, so values needs at least attributes.length entries
      // and attributes must not be null.
      for (int idx = 0; idx < attributes.length; ++idx)
      {
        writer.writeAttribute(attributes[idx], values[idx]);
      }
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
  
  }

  @Override
  public XMLWriter openElement(String elementName) throws IOException
  {
    try
    {
      writer.writeStartElement(elementName);
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
  
  }

  /**
   * Prefixes are ignored, and element names are written exactly as given.
   */
  @Override
  public void setCurrentPrefix(String currentPrefix) {
    // no-op
  }

  @Override
  public XMLWriter writeCData(String data) throws IOException
  {
    try
    {
      writer.writeCData(data);
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;

  }

  @Override
  public XMLWriter writeElement(String elementName, String data)
    throws IOException
    {
    try
    {
      // Null or empty data gives a self-closing element through writeEmptyElement. Otherwise
      // writeCharacters escapes the text, so "a<b" is written as "a&lt;b".
      if (data != null && data.length() > 0)
      {
        writer.writeStartElement(elementName);
        writer.writeCharacters(data);
        writer.writeEndElement();
      }
      else
      {
        writer.writeEmptyElement(elementName);
      }
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
  
  }

  @Override
  public XMLWriter writeElement(String elementName, String[] attributes, String[] values, String data) throws IOException
  {
    try
    {
      writer.writeStartElement(elementName);
      for (int idx = 0; idx < attributes.length; ++idx)
      {
        writer.writeAttribute(attributes[idx], values[idx]);
      }
      // Unlike the two-argument form, empty data still produces a start and end tag pair rather
      // than an empty element.
      if (data != null && data.length() > 0)
      {
        writer.writeCharacters(data);
      }
      writer.writeEndElement();
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
  
  }

  @Override
  public XMLWriter writeProcessingInstruction(String target, String data) throws IOException
  {
    try
    {
      writer.writeProcessingInstruction(target, data);
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
 
  }

  @Override
  public XMLWriter writeProlog() throws IOException
  {
    try
    {
      writer.writeStartDocument();
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
 
  }

  @Override
  public XMLWriter writeString(String xmlText) throws IOException
  {
    try
    {
      // Because writeCharacters escapes its input, markup in xmlText appears as entities and not
      // as raw XML.
      writer.writeCharacters(xmlText);
    }
    catch (XMLStreamException ex)
    {
      throw new RuntimeException(ex);
    }
    return this;
  }

}
