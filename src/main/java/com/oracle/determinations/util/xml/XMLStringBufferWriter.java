package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Implementation of {@link XMLWriter} interface that outputs the XML encoded data into a {@link StringBuffer}.
 * This implementation uses the {@link XMLStringUtils} class with its escape method.
 *
 */
public class XMLStringBufferWriter implements XMLWriter
	{
		/**
		 * Platform line separator, so formatted output differs between platforms. Processing
		 * instructions end with it even when output is not formatted.
		 */
		private static final String NEWLINE = System.getProperty("line.separator");
		private static final String INDENT = "    ";

		/**
		 * May be supplied by the caller. Existing content is kept and all output is appended after
		 * it.
		 */
		protected final StringBuffer xmlBuffer;
		private String currentprefix;

		private boolean formatted = false;
		/**
		 * Number of elements opened and not yet closed. It is used only for indentation, so
		 * unbalanced calls change the layout but not the tags.
		 */
		private int currentDepth = 0;


		/**
		 * Constructor allowing to specify the {@link StringBuffer} to use, e.g. a buffer preloaded with some header data.
		 *
		 * @param buffer is the {@link StringBuffer} to use for encoded data.
		 */
		public XMLStringBufferWriter(StringBuffer buffer)
			{
				this(buffer, false);
			}


		/**
		 * Constructor allowing to specify the {@link StringBuffer} to use, e.g. a buffer preloaded with some header data.
		 * In addition, the formatting flag decides if formatted output is desired, default <code>false</code> e.g. no formatting.
		 *
		 * @param buffer is the {@link StringBuffer} to use for encoded data.
		 * @param formatted that if <code>true</code> generates formatted XML data. default <code>false</code>.
		 */
		public XMLStringBufferWriter(StringBuffer buffer, boolean formatted)
			{
				this.xmlBuffer = buffer;
				this.formatted = formatted;
			}


		/**
		 * Default constructor allocates a {@link StringBuffer} to use.
		 */
		public XMLStringBufferWriter()
			{
				this(new StringBuffer(), false);
			}


		/**
		 * Constructor allowing to specify if formatted output is desired.
		 *
		 * @param formatted that if <code>true</code> generates formatted XML data. default <code>false</code>.
		 */
		public XMLStringBufferWriter(boolean formatted)
			{
				this(new StringBuffer(), formatted);
			}

		/**
		 * Applied to every element name written afterwards, in opening and closing tags alike.
		 * closeElement uses the prefix in force when it is called, so it must be the one used by
		 * the matching openElement.
		 */
		public XMLWriter setCurrentPrefix(String currentprefix)
			{
				this.currentprefix = currentprefix;
				return this;
			}

		public String getCurrentPrefix()
			{
				return currentprefix;
			}


		private void writeIndent()
			{
				for (int i = 0; i < currentDepth; i++)
					xmlBuffer.append(INDENT);
			}

		public XMLWriter writeElement(String elementName, XMLAttributes attributes)
			{
				return writeElement(elementName, attributes, null);
			}


		public XMLWriter writeElement(String elementName, List<String> attrs, List<String> vals)
			{
				return writeElement(elementName, attrs, vals, null);
			}

		public XMLWriter writeElement(String elementName, String[] attributes, String[] values)
			{
				return writeElement(elementName, attributes, values, null);
			}

		public XMLWriter writeElement(String elementName)
			{
				return writeElement(elementName, (String)null);
			}

		public XMLWriter writeElement(String elementName, String data)
			{
				if (formatted)
					writeIndent();

				// Null and empty data are treated alike: both give "<name/>". An element with
				// empty text is never written as an open/close pair.
				boolean empty = data == null || data.length() == 0;

				xmlBuffer.append('<');

				if (currentprefix != null)
					xmlBuffer.append(currentprefix).append(':');

				xmlBuffer.append(elementName);

				if (empty)
					xmlBuffer.append("/>");
				else
					{
						xmlBuffer.append('>').append(XMLStringUtils.escapeXML(data));
						xmlBuffer.append("</");

						if (currentprefix != null)
							xmlBuffer.append(currentprefix).append(':');

						xmlBuffer.append(elementName).append('>');
					}

				if (formatted)
					xmlBuffer.append(NEWLINE);

				return this;
			}

		public XMLWriter writeElement(String elementName, XMLAttributes attributes, String data)
			{
				// Reads the live lists from XMLAttributes without copying them. The list overload
				// copies them into arrays.
				return writeElement(elementName, attributes.getAttrs(), attributes.getVals(), data);
			}


		public XMLWriter writeElement(String elementName, List<String> attrs, List<String> vals, String data)
			{
				// The size check runs before anything is appended, so a mismatch leaves the buffer
				// unchanged.
				if (attrs.size() != vals.size())
					throw new XMLWriterException("The number of specified xml attributes does not match the number of values.");

				String[] theAttributes = new String[attrs.size()];
				String[] theValues = new String[attrs.size()];

				for (int i = 0; i < attrs.size(); i++)
					{
						theAttributes[i] = attrs.get(i);
						theValues[i] = vals.get(i);
					}

				return writeElement(elementName, theAttributes, theValues, data);
			}

		public XMLWriter writeElement(String elementName, String[] attributes, String[] values, String data)
			{
				if (formatted)
					writeIndent();

				boolean empty = data == null || data.length() == 0;

				xmlBuffer.append('<');

				if (currentprefix != null)
					xmlBuffer.append(currentprefix).append(':');

				xmlBuffer.append(elementName);

				// Attributes are written only when both arrays are non-null, and an attribute with
				// a null value is skipped. values is indexed up to attributes.length, so it must
				// be at least as long. Names are written as given and values are escaped. For
				// example, {"a","b"} with {"1",null} gives a="1".
				if (attributes != null && values != null)
					{
						int index;

						for (index = 0; index < attributes.length; index++)
							{
								if (values[index] != null)
									xmlBuffer.append(' ').append(attributes[index]).append("=\"").append(XMLStringUtils.escapeXML(values[index])).append('"');
							}
					}

				if (empty)
					xmlBuffer.append("/>");
				else
					{
						xmlBuffer.append('>').append(XMLStringUtils.escapeXML(data)).append("</");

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

				// Depth rises after the opening tag is indented, so the tag sits at its parent's
				// level and its children one level deeper.
				currentDepth++;

				return this;
			}


		public XMLWriter openElement(String elementName, XMLAttributes attributes)
			{
				return openElement(elementName, attributes.getAttrs(), attributes.getVals());
			}

		public XMLWriter openElement(String elementName, List<String> attrs, List<String> vals)
			{
				if (attrs.size() != vals.size())
					throw new XMLWriterException("The number of specified xml attributes does not match the number of values.");

				String[] theAttributes = new String[attrs.size()];
				String[] theValues = new String[attrs.size()];

				for (int i = 0; i < attrs.size(); i++)
					{
						theAttributes[i] = attrs.get(i);
						theValues[i] = vals.get(i);
					}

				return openElement(elementName, theAttributes, theValues);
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
						int index;

						for (index = 0; index < attributes.length; index++)
							{
								if (values[index] != null)
									xmlBuffer.append(' ').append(attributes[index]).append("=\"").append(XMLStringUtils.escapeXML(values[index])).append('"');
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
				// Depth falls before indenting, so the closing tag lines up with its opening tag.
				// Below zero, writeIndent writes nothing.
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

		/**
		 * This method writes a processing instruction to the destination markup.
		 *<p>
		 * A processing instruction, or PI, is a special instruction meant for the application
		 * that a provided markup document is being passed to. Many processing instructions can be
		 * used in a single markup document.
		 *
		 * @param target the processing instruction's target.
		 * @param data the processing instruction's data.
		 *
		 * @throws IOException if the underlying writer encounters problems writing the text
		 */
		public XMLWriter writeProcessingInstruction(String target, String data) throws IOException
			{
				// Not indented and the depth is unchanged. Target and data are written unescaped.
				xmlBuffer.append("<?").append(target);
				if (data != null)
					{
						xmlBuffer.append(' ').append(data);
					}
				xmlBuffer.append(" ?>").append(NEWLINE);
				return this;
			}


		/**
		 * This method writes a XML prolog to the output.
		 *<p>
		 * The XML prolog consists of a Processing Instruction that has the
		 * target "xml" and the data "version=\"1.0\"".
		 *
		 *
		 * @throws IOException if the underlying writer encounters problems writing the text.
		 */
		public XMLWriter writeProlog() throws IOException
			{
				return writeProcessingInstruction("xml", "version=\"1.0\"");
			}


		public XMLWriter writeString(String s)
			{
				if (formatted)
					writeIndent();

				xmlBuffer.append(XMLStringUtils.escapeXML(s));

				if (formatted)
					xmlBuffer.append(NEWLINE);

				return this;
			}

		public XMLWriter writeCData(String s)
			{
				if (formatted)
					writeIndent();

				xmlBuffer.append("<![CDATA[");
				// The content is appended unescaped, exactly as given.
				xmlBuffer.append(s);
				xmlBuffer.append("]]>");

				if (formatted)
					xmlBuffer.append(NEWLINE);

				return this;
			}

		public String getContents()
			{
				return xmlBuffer.toString();
			}

		/**
		 * Appended as-is, with no escaping, prefix or indentation.
		 */
		public XMLWriter rawWrite(String s)
			{
				xmlBuffer.append(s);
				return this;
			}

		public XMLWriter rawWrite(CharSequence cs)
			{
				xmlBuffer.append(cs);
				return this;
			}

		public XMLWriter rawWrite(char[] data)
			{
				xmlBuffer.append(data);
				return this;
			}

		public XMLWriter rawWrite(XMLStringBufferWriter xw)
			{
				xmlBuffer.append(xw.getContents());
				return this;
			}


		/**
		 * This method writes the bytes of the provided byte array to the output as Base64 encoded data.
		 *
		 * @param buffer the byte array to write as Base64.
		 */
		public XMLWriter writeBase64Bytes(byte[] buffer)
			{
				// A null or empty array writes nothing.
				if (buffer != null && buffer.length > 0)
					{
						try
							{
								Base64.encode(buffer, 0, buffer.length, xmlBuffer);
							}
						catch (IOException ioex)
							{
								// ignore as the buffer cannot throw an IOException anyway
							}
					}

				return this;
			}


		/**
		 * This method writes the bytes from the provided ByteBuffer to the output as Base64 encoded data.
		 *
		 * @param buffer the buffer to write as Base64.
		 */
		public XMLWriter writeBase64Buffer(ByteBuffer buffer)
			{
				if (buffer != null && buffer.limit() > 0)
					{
						try
							{
								Base64.encode(buffer, xmlBuffer);
							}
						catch (IOException ioex)
							{
								// ignore as the buffer cannot throw an IOException anyway
							}
					}

				return this;
			}

		/**
		 * This method writes the bytes of the provided input stream to the output as Base64 encoded data.
		 *
		 * @param is the input stream to write as Base64.
		 *
		 * @throws IOException if the underlying writer encounters problems writing the text.
		 */
		public XMLWriter writeBase64Stream(InputStream is) throws IOException
			{
				// A null stream writes nothing.
				if (is != null)
					{
						Base64.encode(is, xmlBuffer);
					}
				return this;
			}

	}
