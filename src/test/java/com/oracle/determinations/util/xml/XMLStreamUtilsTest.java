/*
 * Walks small XML documents with the StAX helper classes. The first test moves a cursor reader
 * with nextTag and the helpers: it skips a subtree, skips to a named end tag, reads element text,
 * and checks that the cursor sits on the expected end tag. The second reads events, stepping past
 * comments and whitespace, then reads a start element's attribute and its text.
 */
package com.oracle.determinations.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

import org.junit.jupiter.api.Test;

class XMLStreamUtilsTest {

    @Test
    void skipsElementContentAndChecksEndTags() throws XMLStreamException {
        XMLStreamReader r = XMLStreamUtils.createReader(new StringReader(
                "<session-data><skip><a><b/></a></skip><target id='1'><x/></target><value>12.5</value></session-data>"));
        r.nextTag(); // session-data
        r.nextTag(); // skip
        // Passes the nested a and b elements and leaves the reader on skip's own end tag, which
        // the next check confirms.
        XMLStreamUtils.skipInnerXML(r);
        XMLStreamUtils.checkEndTag(r, "skip");
        r.nextTag(); // target
        // Moves past x to target's own end tag.
        XMLStreamUtils.skipToEndElement(r, "target");
        XMLStreamUtils.checkEndTag(r, "target");
        r.nextTag(); // value
        // getElementText consumes the text and leaves the cursor on value's end tag.
        assertEquals("12.5", XMLStreamUtils.getElementText(r));
        XMLStreamUtils.checkEndTag(r, "value");
        // A name that does not match the current end tag throws. The failed check leaves the
        // cursor in place, so the following nextTag still reaches session-data's end tag.
        assertThrows(XMLStreamException.class, () -> XMLStreamUtils.checkEndTag(r, "session-data-other"));
        assertEquals(XMLStreamConstants.END_ELEMENT, r.nextTag());
        XMLStreamUtils.checkEndTag(r, "session-data");
    }

    @Test
    void eventReaderSkipsCommentsAndWhitespace() throws XMLStreamException {
        XMLEventReader r = XMLEventUtils.createReader(new java.io.ByteArrayInputStream(
                "<screens>\n  <!-- c -->\n  <screen lang='en'>Hi <b/></screen></screens>".getBytes()));
        XMLEvent e = XMLEventUtils.getNextSignificantEvent(r);
        // The loop steps on until the first start element, whatever significant events come before
        // it.
        while (!e.isStartElement())
            e = XMLEventUtils.getNextSignificantEvent(r);
        assertEquals(true, XMLEventUtils.isStartEventForTag(e, "screens"));
        // The comment and the whitespace between screens and screen are skipped, so the next event
        // is screen's start.
        e = XMLEventUtils.getNextSignificantEvent(r);
        assertEquals(true, XMLEventUtils.isStartEventForTag(e, "screen"));
        assertEquals("en", XMLEventUtils.getAttributeValue(e.asStartElement(), new javax.xml.namespace.QName("lang"), ""));
        // Returns the character data that follows the start tag, "Hi " with its trailing space
        // kept.
        assertEquals("Hi ", XMLEventUtils.getAllCharacters(r));
    }
}
