package com.oracle.determinations.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Writes XML output element by element.
 */
public interface XMLWriter
{

  /**
   * Applies to element names written afterwards. An implementation may ignore it.
   */
  public XMLWriter setCurrentPrefix(String currentPrefix);

  /**
   * The prefix last set, or null. An implementation that ignores prefixes returns null.
   */
  public default String getCurrentPrefix()
  {
    return null;
  }

  public XMLWriter writeElement(String elementName) throws IOException;

  public XMLWriter writeElement(String elementName, String data) throws IOException;

  /**
   * attributes and values are parallel arrays, matched by index.
   */
  public XMLWriter writeElement(String elementName, String[] attributes,
      String[] values) throws IOException;

  public XMLWriter writeElement(String elementName, String[] attributes,
      String[] values, String data) throws IOException;
  
  public XMLWriter openElement(String elementName) throws IOException;

  public default XMLWriter openElement(String elementName, XMLAttributes attributes) throws IOException
  {
    return openElement(elementName, attributes.getAttrArray(), attributes.getValArray());
  }

  public XMLWriter openElement(String elementName, String[] attributes, String[] values) throws IOException;
  
  public XMLWriter closeElement(String elementName) throws IOException;

  public XMLWriter writeProcessingInstruction(String target, String data) throws IOException;
  
  public XMLWriter writeProlog() throws IOException;

  public XMLWriter writeString(String xmlText) throws IOException;
  
  public XMLWriter writeCData(String xmlText) throws IOException;

  /**
   * Writes the bytes as Base64 text content. Null writes nothing.
   */
  public XMLWriter writeBase64Bytes(byte[] bytes) throws IOException;

  /**
   * Writes the remaining bytes of the buffer as Base64 text content. Null writes nothing.
   */
  public XMLWriter writeBase64Buffer(ByteBuffer buffer) throws IOException;

  /**
   * Reads the stream to its end and writes its bytes as Base64 text content. Null writes nothing.
   */
  public XMLWriter writeBase64Stream(InputStream is) throws IOException;

}
