package com.oracle.determinations.util.xml;

import java.io.IOException;

/**
 * Writes XML output element by element.
 */
public interface XMLWriter
{

  /**
   * Applies to element names written afterwards. An implementation may ignore it.
   */
  void setCurrentPrefix(String currentPrefix);

  public XMLWriter writeElement(String elementName, String data) throws IOException;

  /**
   * attributes and values are parallel arrays, matched by index.
   */
  public XMLWriter writeElement(String elementName, String[] attributes,
      String[] values, String data) throws IOException;
  
  public XMLWriter openElement(String elementName) throws IOException;

  public XMLWriter openElement(String elementName, String[] attributes, String[] values) throws IOException;
  
  public XMLWriter closeElement(String elementName) throws IOException;

  public XMLWriter writeProcessingInstruction(String target, String data) throws IOException;
  
  public XMLWriter writeProlog() throws IOException;

  public XMLWriter writeString(String xmlText) throws IOException;
  
  public XMLWriter writeCData(String xmlText) throws IOException;

}
