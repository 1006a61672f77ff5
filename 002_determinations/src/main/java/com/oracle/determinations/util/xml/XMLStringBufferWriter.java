/*
 * Builds XML text by appending directly to a caller-owned StringBuffer, which is never cleared, so
 * output follows any existing content. When a current prefix is set, every element name is written
 * as "prefix:name" on both the start and end tags. Text and attribute values pass through
 * XMLUtilities.escapeXML, while CDATA content is appended as is. When formatted, each item goes on
 * its own line, indented two spaces per open element; openElement raises the depth and
 * closeElement lowers it, so the two must pair.
 */
package com.oracle.determinations.util.xml;

import java.io.IOException;

/**
 * This class writes XML text into a {@link StringBuffer}, optionally
 * indented and split into lines.
 */
public class XMLStringBufferWriter implements XMLWriter
{

  /**
   * The platform line separator, used to end lines in formatted output and after processing
   * instructions.
   */
  private static final String NEWLINE = System.getProperty("line.separator");
  private static final String INDENT = "  ";

  // target buffer
  private final StringBuffer xmlBuffer;
  /**
   * Null means no prefix. Once set, it applies to every element written afterwards until it is
   * changed.
   */
  private String currentprefix;

  private boolean formatted = false;
  /**
   * Counts elements opened and not yet closed. It is used only for indentation.
   */
  private int currentDepth = 0;

  /**
   * Creates an unformatted writer over the given buffer.
   * 
   * @param document the buffer to write xml to
   */
  public XMLStringBufferWriter(StringBuffer document)
  {
    this(document, false);
  }
  
  public XMLStringBufferWriter(StringBuffer document, boolean formatted) {
    this.xmlBuffer = document;
    this.formatted = formatted;
  }
  
  public void setCurrentPrefix(String currentPrefix) {
    this.currentprefix = currentPrefix;
  }

  private void writeIndent()
  {
    // For example, a depth of 2 appends four spaces.
    for (int index = 0; index < currentDepth; ++index)
    {
      xmlBuffer.append(INDENT);
    }
  }

  public XMLWriter writeElement(String elementName, String data)
  {
    if (formatted) 
      writeIndent();
    
    // Null or empty data gives a self-closing tag. For example, prefix "p", name "a" and data
    // "x<y" give "<p:a>x&lt;y</p:a>", and null data gives "<p:a/>".
    boolean empty = (data == null || data.length() == 0);
    xmlBuffer.append('<');
    if (currentprefix != null)
      xmlBuffer.append(currentprefix).append(':');
    xmlBuffer.append(elementName);
    
    if (empty)
    {
      xmlBuffer.append("/>");
    }
    else
    {
      xmlBuffer.append('>').append(XMLUtilities.escapeXML(data));
      xmlBuffer.append("</");
      if (currentprefix != null)
        xmlBuffer.append(currentprefix).append(':');
      xmlBuffer.append(elementName).append('>');
    }
    
    if (formatted)
      xmlBuffer.append(NEWLINE);

    return this;
  }

  public XMLWriter writeElement(String elementName, String[] attributes,
      String[] values, String data)
  {
    if (formatted) 
      writeIndent();

    boolean empty = (data == null || data.length() == 0);
    xmlBuffer.append('<');
    if (currentprefix != null)
      xmlBuffer.append(currentprefix).append(':');
    xmlBuffer.append(elementName);

    // Attributes are written only when both arrays are non-null, and values needs at least
    // attributes.length entries. Values are escaped, but attribute names are copied as given.
    if (attributes != null && values != null)
    {
      for (int index = 0; index < attributes.length; ++index)
      {
        xmlBuffer.append(' ').append(attributes[index]).append("=\"").
          append(XMLUtilities.escapeXML(values[index])).append('"');
      }
    }
    
    if (empty)
    {
      xmlBuffer.append("/>");
    }
    else
    {
      xmlBuffer.append('>').append(XMLUtilities.escapeXML(data)).append("</");
      if (currentprefix != null)
        xmlBuffer.append(currentprefix).append(':');
      xmlBuffer.append(elementName).append('>');
    }

    if (formatted)
      xmlBuffer.append(NEWLINE);

    return this;
  }
  
  public XMLWriter openElement(String elementName)
  {
    if (formatted) 
      writeIndent();
    xmlBuffer.append('<');
    if (currentprefix != null)
      xmlBuffer.append(currentprefix).append(':');
    xmlBuffer.append(elementName).append('>');
    if (formatted)
      xmlBuffer.append(NEWLINE);
    // The depth is raised after the start tag is written, so the tag sits at its parent's indent
    // and its children are indented one level deeper.
    currentDepth++;
    return this;
  }

  public XMLWriter openElement(String elementName, String[] attributes, String[] values)
  {
    if (formatted) 
      writeIndent();
    xmlBuffer.append('<');

    if (currentprefix != null)
      xmlBuffer.append(currentprefix).append(':');
    xmlBuffer.append(elementName);

    if (attributes != null && values != null)
    {
      for (int index = 0; index < attributes.length; ++index)
      {
        xmlBuffer.append(' ').append(attributes[index]).append("=\"")
          .append(XMLUtilities.escapeXML(values[index])).append('"');
      }
    }

    xmlBuffer.append('>');
    
    if (formatted)
      xmlBuffer.append(NEWLINE);
    currentDepth++;
    return this;
  }
  
  public XMLWriter closeElement(String elementName)
  {
    // The depth is lowered before indenting, so the end tag lines up with its matching start tag.
    currentDepth--;
    if (formatted) 
      writeIndent();
    xmlBuffer.append("</");
    if (currentprefix != null)
      xmlBuffer.append(currentprefix).append(':');
    xmlBuffer.append(elementName).append('>');
    if (formatted)
      xmlBuffer.append(NEWLINE);
    return this;
  }

  @Override
  public XMLWriter writeProcessingInstruction(String target, String data)
    throws IOException
    {
    // A processing instruction is never indented and always ends with a newline, even when
    // unformatted. For example, target "a" and data "b" give "<?a b ?>", and null data gives "<?a
    // ?>".
    xmlBuffer.append("<?").append(target);
    if (data != null) {
      xmlBuffer.append(' ').append(data);
    }
    xmlBuffer.append(" ?>").append(NEWLINE);
    return this;
    }

  @Override
  public XMLWriter writeProlog() throws IOException
  {
    // The prolog is written as a processing instruction with target xml, followed by a newline.
    return writeProcessingInstruction("xml", "version=\"1.0\"");
  }

  @Override
  public XMLWriter writeString(String xmlText) throws IOException
  {
    if (formatted) 
      writeIndent();
    // The text is escaped, so markup in xmlText appears as entities rather than as raw XML.
    xmlBuffer.append(XMLUtilities.escapeXML(xmlText));
    if (formatted)
      xmlBuffer.append(NEWLINE);
    return this;
  }

  @Override
  public XMLWriter writeCData(String data) throws IOException
  {
    if (formatted) 
      writeIndent();
    // The data is appended without escaping or checking, so the caller must keep it free of "]]>".
    xmlBuffer.append("<![CDATA[");
    xmlBuffer.append(data);
    xmlBuffer.append("]]>");
    if (formatted)
      xmlBuffer.append(NEWLINE);
    return this;
  }
}
