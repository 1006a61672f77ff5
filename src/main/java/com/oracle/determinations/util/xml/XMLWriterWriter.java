/*
 * Writes XML markup straight into a caller-supplied Writer as each call is made, keeping no buffer
 * and adding no indentation. Every write method returns this, so calls can be chained. No stack of
 * open elements is kept, so the caller must pair each openElement with a closeElement for the same
 * name, under the same prefix. The current prefix is the only mutable state, and writeName reads
 * it for every start and end tag. Failures of the Writer pass through as IOException.
 */
package com.oracle.determinations.util.xml;

import java.io.ByteArrayOutputStream;
import java.io.Flushable;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * {@link XMLWriter} that writes straight to a {@link Writer}, with the same markup as
 * {@link XMLStringBufferWriter} unformatted: element text and attribute values are escaped, a null
 * attribute value is left out, and null or empty data gives an empty element.
 */
public class XMLWriterWriter implements XMLWriter, Flushable, Closeable
{
  /**
   * The platform line separator, written only after a processing instruction.
   */
  private static final String NEWLINE = System.getProperty("line.separator");

  private final Writer out;
  /**
   * Null means names are written without a prefix; a change applies only to tags written
   * afterwards.
   */
  private String currentPrefix;

  public XMLWriterWriter(Writer out)
  {
    this.out = out;
  }

  public Writer getWriter()
  {
    return out;
  }

  public XMLWriter setCurrentPrefix(String currentPrefix)
  {
    this.currentPrefix = currentPrefix;
    return this;
  }

  public String getCurrentPrefix()
  {
    return currentPrefix;
  }

  /**
   * For example, prefix "opa" and name "inst" give "opa:inst"; attribute names never get the
   * prefix.
   */
  private void writeName(String elementName) throws IOException
  {
    if (currentPrefix != null)
      out.write(currentPrefix + ':');
    out.write(elementName);
  }

  private void writeAttributes(String[] attributes, String[] values) throws IOException
  {
    if (attributes == null || values == null)
      return;
    // Extra values beyond the attribute count are ignored. When values are too few, this throws
    // after '<' and the element name have already been written.
    if (values.length < attributes.length)
      throw new XMLWriterException("The number of specified xml attributes does not match the number of values.");
    for (int i = 0; i < attributes.length; i++)
    {
      // An attribute whose value is null is left out entirely; names are written unescaped.
      if (values[i] != null)
      {
        out.write(' ');
        out.write(attributes[i]);
        out.write("=\"");
        out.write(XMLStringUtils.escapeXML(values[i]));
        out.write('"');
      }
    }
  }

  public XMLWriter writeElement(String elementName) throws IOException
  {
    return writeElement(elementName, null, null, null);
  }

  public XMLWriter writeElement(String elementName, String data) throws IOException
  {
    return writeElement(elementName, null, null, data);
  }

  public XMLWriter writeElement(String elementName, String[] attributes, String[] values) throws IOException
  {
    return writeElement(elementName, attributes, values, null);
  }

  public XMLWriter writeElement(String elementName, String[] attributes, String[] values, String data)
      throws IOException
  {
    out.write('<');
    writeName(elementName);
    writeAttributes(attributes, values);
    // Empty data gives a self-closing tag: ("a", "") writes <a/>, never <a></a>.
    if (data == null || data.length() == 0)
    {
      out.write("/>");
    }
    else
    {
      out.write('>');
      out.write(XMLStringUtils.escapeXML(data));
      out.write("</");
      // The end tag reuses writeName, so it carries the same prefix as the start tag only if the
      // prefix is unchanged in between.
      writeName(elementName);
      out.write('>');
    }
    return this;
  }

  public XMLWriter openElement(String elementName) throws IOException
  {
    return openElement(elementName, null, null);
  }

  public XMLWriter openElement(String elementName, String[] attributes, String[] values) throws IOException
  {
    out.write('<');
    writeName(elementName);
    writeAttributes(attributes, values);
    out.write('>');
    return this;
  }

  public XMLWriter closeElement(String elementName) throws IOException
  {
    out.write("</");
    writeName(elementName);
    out.write('>');
    return this;
  }

  public XMLWriter writeProcessingInstruction(String target, String data) throws IOException
  {
    out.write("<?");
    out.write(target);
    if (data != null)
    {
      out.write(' ');
      // Instruction data is written unescaped.
      out.write(data);
    }
    // The prolog therefore comes out as <?xml version="1.0" ?> followed by NEWLINE.
    out.write(" ?>");
    out.write(NEWLINE);
    return this;
  }

  public XMLWriter writeProlog() throws IOException
  {
    return writeProcessingInstruction("xml", "version=\"1.0\"");
  }

  public XMLWriter writeString(String xmlText) throws IOException
  {
    if (xmlText != null)
      out.write(XMLStringUtils.escapeXML(xmlText));
    return this;
  }

  public XMLWriter writeCData(String xmlText) throws IOException
  {
    // An empty section is still written when the text is null; the text itself is not escaped.
    out.write("<![CDATA[");
    if (xmlText != null)
      out.write(xmlText);
    out.write("]]>");
    return this;
  }

  /**
   * Appended as-is, with no escaping or prefix.
   */
  public XMLWriter rawWrite(String s) throws IOException
  {
    out.write(s);
    return this;
  }

  public XMLWriter writeBase64Bytes(byte[] bytes) throws IOException
  {
    if (bytes != null && bytes.length > 0)
      out.write(Base64.getEncoder().encodeToString(bytes));
    return this;
  }

  public XMLWriter writeBase64Buffer(ByteBuffer buffer) throws IOException
  {
    if (buffer != null && buffer.remaining() > 0)
    {
      // Encodes a duplicate, so the caller's position does not move.
      ByteBuffer encoded = Base64.getEncoder().encode(buffer.duplicate());
      // Base64 output is pure ASCII, so the encoder's backing array is decoded from its offset and
      // position as US-ASCII.
      out.write(new String(encoded.array(), encoded.arrayOffset() + encoded.position(), encoded.remaining(),
          java.nio.charset.StandardCharsets.US_ASCII));
    }
    return this;
  }

  public XMLWriter writeBase64Stream(InputStream is) throws IOException
  {
    if (is != null)
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      int n;
      // The whole stream is buffered before encoding, so it becomes one Base64 string with padding
      // only at the end. The stream is read to its end but not closed.
      while ((n = is.read(chunk)) > 0)
        bytes.write(chunk, 0, n);
      writeBase64Bytes(bytes.toByteArray());
    }
    return this;
  }

  public void flush() throws IOException
  {
    out.flush();
  }

  public void close() throws IOException
  {
    // Closing this writer also closes the Writer passed to the constructor.
    out.close();
  }
}
