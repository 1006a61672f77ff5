/*
 * Records each XMLWriter call as a small command object in an ordered list instead of producing
 * text, so the same sequence can later be replayed onto another XMLWriter through writeXML.
 * Element and attribute names pass through a per-instance map so equal names share one String
 * instance, while values, text and processing-instruction parts are stored as given. Binary
 * payloads are kept as ByteBuffers, and streams are turned into a buffer at record time.
 * setCurrentPrefix both records a replay step and updates a local field, so getCurrentPrefix
 * reports the latest recorded prefix without replaying. toString joins each recorded object's own
 * text form for debugging.
 */
package com.oracle.determinations.util.xml;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * The class does not write XML directly to an <code>OutputStream</code>, instead it stores all the
 * XML objects and their values including binary data into an internal List of objects.
 * </p>
 *
 */
public final class XMLObjectWriter implements XMLWriter, XMLObject
	{
		/**
		 * Replay order equals call order, so the target writer sees opens, closes and prefix
		 * changes in exactly the sequence they were recorded.
		 */
		private final List<XMLObject> m_XMLObjects;
		/**
		 * Each key maps to itself, so a lookup by an equal string returns the first instance
		 * stored.
		 */
		private final Map<String, String> m_XMLNames;
		/**
		 * Starts null and only changes through setCurrentPrefix.
		 */
		private String m_CurrentPrefix = null;

		/**
		 * Creates an <code>XMLObjectWriter</code>.
		 */
		public XMLObjectWriter()
			{
				m_XMLObjects = new ArrayList<XMLObject>();
				m_XMLNames = new HashMap<String, String>();
			}

		/**
		 * Returns the shared instance for val, storing a new copy the first time a name is seen;
		 * for example, recording "item" twice yields the same String object in both recorded
		 * elements. Null is returned directly and never enters the map.
		 */
		private String canonicalString(String val)
			{
				if (val == null)
					return null;

				String canonical;
				if (m_XMLNames.containsKey(val))
					{
						canonical = m_XMLNames.get(val);
					}
				else
					{
						canonical = new String(val);
						m_XMLNames.put(canonical, canonical);
					}
				return canonical;
			}

		/**
		 * Builds a new array rather than rewriting the caller's one; null is returned as null and
		 * an empty array is returned as the caller's own array.
		 */
		private String[] canonicalAttrs(String[] attrs)
			{
				if (attrs == null)
					return null;

				if (attrs.length == 0)
					return attrs;

				String[] canonical = new String[attrs.length];
				for (int i = 0; i < attrs.length; i++)
					canonical[i] = canonicalString(attrs[i]);

				return canonical;
			}

		/**
		 * Recorded as a step so that, on replay, the target's prefix switches at the same point in
		 * the sequence; steps recorded earlier replay under whatever prefix the target already
		 * had.
		 */
		public XMLWriter setCurrentPrefix(String currentPrefix)
			{
				m_XMLObjects.add(new CurrentPrefixObject(currentPrefix));
				m_CurrentPrefix = currentPrefix;
				return this;
			}

		public String getCurrentPrefix()
			{
				return m_CurrentPrefix;
			}

		public XMLWriter writeElement(String elementName, String[] attributes,
		                              String[] values) throws IOException
			{
				return writeElement(elementName, attributes, values, null);
			}

		public XMLWriter writeElement(String elementName) throws IOException
			{
				return writeElement(elementName, null);
			}

		public XMLWriter writeElement(String elementName, String data) throws IOException
			{
				// Null or empty data is stored unchanged; what that produces is left to the target
				// writer at replay.
				m_XMLObjects.add(new ElementData(canonicalString(elementName), data));
				return this;
			}

		public XMLWriter writeElement(String elementName, String[] attributes,
		                              String[] values, String data) throws IOException
			{
				// Only the names are interned; the caller's values array is kept by reference, so
				// changing it after this call changes what is replayed.
				m_XMLObjects.add(new ElementAttrData(canonicalString(elementName),
				        canonicalAttrs(attributes), values, data));
				return this;
			}

		public XMLWriter openElement(String elementName) throws IOException
			{
				m_XMLObjects.add(new XMLOpenElement(canonicalString(elementName)));
				return this;
			}

		public XMLWriter openElement(String elementName, String[] attributes,
		                             String[] values) throws IOException
			{
				m_XMLObjects.add(new XMLOpenElementAttr(canonicalString(elementName),
				        canonicalAttrs(attributes), values));
				return this;
			}

		public XMLWriter closeElement(String elementName) throws IOException
			{
				m_XMLObjects.add(new XMLCloseElement(canonicalString(elementName)));
				return this;
			}

		public XMLWriter writeProcessingInstruction(String target, String data) throws IOException
			{
				// Target and data are not interned, unlike element and attribute names.
				m_XMLObjects.add(new ProcessingInstruction(target, data));
				return this;
			}

		public XMLWriter writeProlog() throws IOException
			{
				m_XMLObjects.add(new XMLProlog());
				return this;
			}

		public XMLWriter writeString(String data) throws IOException
			{
				m_XMLObjects.add(new XMLString(data));
				return this;
			}

		public XMLWriter writeCData(String data) throws IOException
			{
				m_XMLObjects.add(new XMLCData(data));
				return this;
			}

		public XMLWriter writeBase64Bytes(byte[] bytes) throws IOException
			{
				// A null array records nothing. ByteBuffer.wrap shares the caller's array, so
				// later edits to that array show up at replay.
				if (bytes != null)
					{
						m_XMLObjects.add(new XMLBase64Data(ByteBuffer.wrap(bytes)));
					}
				return this;
			}

		public XMLWriter writeBase64Buffer(ByteBuffer buffer) throws IOException
			{
				if (buffer != null)
					{
						// The read-only view shares the buffer's content but has its own position
						// and limit, so the caller moving its buffer afterwards does not move this
						// one.
						m_XMLObjects.add(new XMLBase64Data(buffer.asReadOnlyBuffer()));
					}
				return this;
			}

		public XMLWriter writeBase64Stream(InputStream is) throws IOException
			{
				if (is != null)
					{
						// The stream is turned into a buffer during this call, so replay uses only
						// that buffer and never touches the stream again.
						m_XMLObjects.add(new XMLBase64Data(StreamUtils.readStreamToBuffer(is)));
					}
				return this;
			}

		/**
		 * The list is not cleared, so calling this twice writes everything twice; an IOException
		 * from the target stops the replay partway and propagates.
		 */
		public void writeXML(XMLWriter writer) throws IOException
			{
				for (int i = 0; i < m_XMLObjects.size(); i++)
					{
						XMLObject o = m_XMLObjects.get(i);
						o.writeXML(writer);
					}
			}

		/**
		 * Text here comes from each object's own toString and is not what a target writer would
		 * emit; for instance a prefix appears as an xmlns marker rather than being applied to the
		 * following names.
		 */
		@Override
		public String toString()
			{
				StringBuffer sb = new StringBuffer();
				sb.append("XMLObjectWriter { ");
				for (int i = 0; i < m_XMLObjects.size(); i++)
					{
						sb.append(m_XMLObjects.get(i));
					}
				sb.append(" }");
				return sb.toString();
			}


		/**
		 * Replays as setCurrentPrefix on the target, so the prefix change happens at its recorded
		 * place in the sequence.
		 */
		private static final class CurrentPrefixObject implements XMLObject
			{
				private final String currentPrefix;

				protected CurrentPrefixObject(String currentPrefix)
					{
						this.currentPrefix = currentPrefix;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.setCurrentPrefix(currentPrefix);
					}

				public String toString()
					{
						return "xmlns:" + currentPrefix;
					}
			}


		/**
		 * Element with optional text and no attributes; replays through the two-argument
		 * writeElement.
		 */
		private static final class ElementData implements XMLObject
			{
				private final String elementName;
				private final String data;

				protected ElementData(String elementName, String data)
					{
						this.elementName = elementName;
						this.data = data;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.writeElement(elementName, data);
					}

				public String toString()
					{
						String retval;

						// Null or empty data renders as a self-closing element, otherwise the text
						// is escaped between an open and a close tag.
						if ((data != null) && (data.length() > 0))
							retval = '<' + elementName + '>' + XMLStringUtils.escapeXML(data) + "</" + elementName + '>';
						else
							retval = '<' + elementName + " />";

						return retval;
					}

			}


		private static final class ElementAttrData implements XMLObject
			{
				private final String elementName;
				private final String[] attributes;
				private final String[] values;
				private final String data;

				protected ElementAttrData(String elementName, String[] attributes, String[] values, String data)
					{
						this.elementName = elementName;
						this.attributes = attributes;
						this.values = values;
						this.data = data;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.writeElement(elementName, attributes, values, data);
					}

				public String toString()
					{
						StringBuffer sb = new StringBuffer();

						sb.append('<').append(elementName);

						// Attributes are shown only when both arrays have the same nonzero length,
						// and any pair whose value is null is left out, the same rule
						// XMLStringBufferWriter uses when writing.
						if ((attributes != null) && (attributes.length > 0) && (attributes.length == values.length))
							{
								for (int i = 0; i < attributes.length; i++)
									{
										if (values[i] != null)
											sb.append(' ')
											.append(attributes[i])
											.append("=\"")
											.append(XMLStringUtils.escapeXML(values[i]))
											.append('"')
											;
									}
							}

						if ((data != null) && (data.length() > 0))
							sb.append('>').append(XMLStringUtils.escapeXML(data)).append("</").append(elementName).append('>');
						else
							sb.append(" />");

						return sb.toString();
					}

			}


		/**
		 * Opening tag without attributes; replay calls openElement, which in XMLStringBufferWriter
		 * also raises the indent depth.
		 */
		private static final class XMLOpenElement implements XMLObject
			{
				private final String elementName;

				protected XMLOpenElement(String elementName)
					{
						this.elementName = elementName;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.openElement(elementName);
					}

				public String toString()
					{
						return '<' + elementName + '>';
					}

			}


		private static final class XMLOpenElementAttr implements XMLObject
			{
				private final String elementName;
				private final String[] attributes;
				private final String[] values;

				protected XMLOpenElementAttr(String elementName, String[] attributes, String[] values)
					{
						this.elementName = elementName;
						this.attributes = attributes;
						this.values = values;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.openElement(elementName, attributes, values);
					}

				public String toString()
					{
						StringBuffer sb = new StringBuffer();

						sb.append('<').append(elementName);

						if ((attributes != null) && (attributes.length > 0) && (attributes.length == values.length))
							{
								for (int i = 0; i < attributes.length; i++)
									{
										if (values[i] != null)
											sb.append(' ')
											.append(attributes[i])
											.append("=\"")
											.append(XMLStringUtils.escapeXML(values[i]))
											.append('"')
											;
									}
							}

						sb.append('>');

						return sb.toString();
					}

			}


		/**
		 * Replay calls closeElement, which in XMLStringBufferWriter lowers the indent depth, so
		 * each close needs a matching recorded open.
		 */
		private static final class XMLCloseElement implements XMLObject
			{
				private final String elementName;

				protected XMLCloseElement(String elementName)
					{
						this.elementName = elementName;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.closeElement(elementName);
					}

				public String toString()
					{
						return "</" + elementName + '>';
					}

			}


		/**
		 * Text form puts a space before the closing marker only when data is null.
		 */
		private static final class ProcessingInstruction implements XMLObject
			{
				private final String target;
				private final String data;

				protected ProcessingInstruction(String target, String data)
					{
						this.target = target;
						this.data = data;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.writeProcessingInstruction(target, data);
					}

				public String toString()
					{
						String retval;

						if (data != null)
							retval = "<?" + target + ' ' + data + "?>";
						else
							retval = "<?" + target + " ?>";

						return retval;
					}

			}


		private static final class XMLProlog implements XMLObject
			{
				protected XMLProlog()
			{}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.writeProlog();
					}

				public String toString()
					{
						return "<?xml version=\"1.0\">";
					}

			}


		/**
		 * Writing and toString each take a fresh read-only view, so encoding never moves the
		 * stored buffer's position and the same bytes can be replayed or printed any number of
		 * times.
		 */
		private static final class XMLBase64Data implements XMLObject
			{
				private final ByteBuffer base64Data;

				public XMLBase64Data(ByteBuffer base64Data)
					{
						this.base64Data = base64Data;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.writeBase64Buffer(this.base64Data.asReadOnlyBuffer());
					}

				public String toString()
					{
						return Base64.encodeToString(this.base64Data.asReadOnlyBuffer());
					}

			}


		private static final class XMLString implements XMLObject
			{
				private final String data;

				protected XMLString(String data)
					{
						this.data = data;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.writeString(data);
					}

				public String toString()
					{
						// Escaping here is only for display; at replay the raw data is handed to
						// writeString and the target does its own escaping.
						return XMLStringUtils.escapeXML(data);
					}

			}


		private static final class XMLCData implements XMLObject
			{
				private final String data;

				protected XMLCData(String data)
					{
						this.data = data;
					}

				public void writeXML(XMLWriter writer) throws IOException
					{
						writer.writeCData(data);
					}

				public String toString()
					{
						StringBuffer sb = new StringBuffer();
						sb.append("<![CDATA [");
						sb.append(data);
						sb.append("]]>");
						return sb.toString();
					}

			}

	}
