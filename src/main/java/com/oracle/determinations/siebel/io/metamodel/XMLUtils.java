/*
 * Static helpers that move a StAX reader through XML: skipping or collecting a subtree, checking
 * the next tag, and stepping to the next start, end or end-of-document event. The depth-counting
 * methods assume the reader sits on a start tag and leave it on that element's end tag.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.text.MessageFormat;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Depth starts at 1 for the current element. For <a><b/></a> read from a, the start of b gives
	 * 2, the end of b gives 1 and the end of a gives 0, leaving the reader on a's end tag.
	 */
	public static void skipInnerXML(XMLStreamReader reader) throws XMLStreamException {
		int level = 1;
		while (level > 0) {
			int xmlEvent = reader.next();
			if (XMLStreamReader.START_ELEMENT == xmlEvent) {
				++level;
			} else if (XMLStreamReader.END_ELEMENT == xmlEvent) {
				--level;
			}
		}
	}

	/**
	 * Reads up to the current element's end tag and allows only non-element content in between; a
	 * child element raises XMLStreamException naming it.
	 */
	public static void skipToEndElement(XMLStreamReader reader) throws XMLStreamException {
		int xmlEvent = reader.next();
		while (XMLStreamReader.END_ELEMENT != xmlEvent) {
			if (XMLStreamReader.START_ELEMENT == xmlEvent) {
				throw new XMLStreamException(
						MessageFormat.format("Unexpectedly encountered element {0} in XML", new Object[] { reader.getLocalName() }));
			}
			xmlEvent = reader.next();
		}
	}

	/**
	 * The type is checked before the name, so an end tag met where a start tag was expected
	 * reports the type mismatch, not the name.
	 */
	public static void assertNextTag(XMLStreamReader reader, String tagName, int elementType) throws XMLStreamException {
		int foundType = reader.nextTag();
		String foundTag = reader.getLocalName();

		if (foundType != elementType) {
			throw new XMLStreamException(MessageFormat.format("Expected elementType {0} element, but found type ''{1}'' for element ''{2}''",
					new Object[] { Integer.valueOf(elementType), Integer.valueOf(foundType), foundTag }));
		}

		if (!tagName.equals(foundTag)) {
			throw new XMLStreamException(MessageFormat.format("Expected {0} element, but found element ''{1}'', type ''{2}''", new Object[] { tagName,
					foundTag, Integer.valueOf(foundType) }));
		}
	}

	/**
	 * Joins text, whitespace and CDATA from the whole subtree and drops the tags:
	 * <a>x<b>y</b>z</a> gives xyz.
	 */
	public static String getInnerText(XMLStreamReader reader) throws XMLStreamException {
		StringBuffer buffer = new StringBuffer();

		int level = 1;
		while (level > 0) {
			int xmlEvent = reader.next();
			if (XMLStreamReader.START_ELEMENT == xmlEvent)
				++level;
			else if (XMLStreamReader.END_ELEMENT == xmlEvent)
				--level;
			else if (XMLStreamReader.CHARACTERS == xmlEvent || XMLStreamReader.SPACE == xmlEvent || XMLStreamReader.CDATA == xmlEvent) {
				buffer.append(reader.getText());
			}
		}

		return buffer.toString();
	}

	/**
	 * Unlike nextTag, this skips text instead of throwing and returns END_DOCUMENT at the end of
	 * input. If the reader is already there, it does not advance.
	 */
	public static int nextTagOrEOD(XMLStreamReader reader) throws XMLStreamException {
		int event = reader.getEventType();
		if (event == XMLStreamConstants.END_DOCUMENT) {
			return event;
		}

		do {
			event = reader.next();
		} while (event != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.END_ELEMENT
				&& event != XMLStreamConstants.END_DOCUMENT);

		return event;
	}
}
