/*
 * Runs one sequence of writer calls through each XMLWriter implementation and checks that they
 * produce the same markup. writeBody sets a prefix and writes attributes (dropping those with null
 * values), escaped text, empty elements, Base64 and CDATA. The object writer records the calls and
 * replays them into another writer. The StAX-backed writer is checked with a smaller body.
 * Mismatched attribute name and value lists throw XMLWriterException and write nothing.
 */
package com.oracle.determinations.util.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XMLWriterTest {

    /** Writes a small SOAP-like body the way the services do. */
    private static void writeBody(XMLWriter w) throws IOException {
        // The prefix applies to every element written after it, as the hub: names in EXPECTED
        // show.
        w.setCurrentPrefix("hub");
        // skipped has a null value, so that attribute is left out.
        w.openElement("ListResponse", new String[] {"count", "skipped"}, new String[] {"2", null});
        // <, & and the double quote in text become entity references.
        w.writeElement("Name", "a < b & \"c\"");
        // Empty text gives a self-closing element rather than an open and close pair.
        w.writeElement("Empty", "");
        // With null text the element is written self-closing, carrying only its attribute.
        w.writeElement("Data", new String[] {"enc"}, new String[] {"base64"}, null);
        w.openElement("Bytes");
        w.writeBase64Bytes("hello".getBytes(StandardCharsets.US_ASCII));
        w.closeElement("Bytes");
        // CDATA content is written unescaped and without the prefix.
        w.writeCData("<raw>");
        w.closeElement("ListResponse");
    }

    private static final String EXPECTED = "<hub:ListResponse count=\"2\">"
            + "<hub:Name>a &lt; b &amp; &quot;c&quot;</hub:Name>"
            + "<hub:Empty/>"
            + "<hub:Data enc=\"base64\"/>"
            + "<hub:Bytes>aGVsbG8=</hub:Bytes>"
            + "<![CDATA[<raw>]]>"
            + "</hub:ListResponse>";

    @Test
    void writerWriterEscapesPrefixesAndSkipsNullAttributes() throws IOException {
        StringWriter out = new StringWriter();
        XMLWriterWriter w = new XMLWriterWriter(out);
        writeBody(w);
        // Flushes so that everything written reaches the StringWriter before it is compared.
        w.flush();
        assertEquals(EXPECTED, out.toString());
        // The prefix set inside writeBody is still in force after it returns.
        assertEquals("hub", w.getCurrentPrefix());
    }

    @Test
    void stringBufferWriterWritesTheSameMarkup() throws IOException {
        XMLStringBufferWriter w = new XMLStringBufferWriter();
        writeBody(w);
        assertEquals(EXPECTED, w.getContents());
    }

    @Test
    void objectWriterReplaysRecordedCallsIncludingPrefixAndStream() throws IOException {
        // Records each call instead of writing text, so the same body can be played later into any
        // XMLWriter.
        XMLObjectWriter recorded = new XMLObjectWriter();
        writeBody(recorded);
        recorded.openElement("Tail");
        // The replayed output shows these three bytes as Base64 each time the recording is
        // written.
        recorded.writeBase64Stream(new ByteArrayInputStream(new byte[] {0, 1, 2}));
        recorded.closeElement("Tail");

        StringWriter out = new StringWriter();
        XMLWriterWriter target = new XMLWriterWriter(out);
        XMLObject asObject = recorded;
        // XMLObjectWriter is an XMLObject, so writeXML plays the recording, prefix included, into
        // target.
        asObject.writeXML(target);
        // replaying twice gives the same text again
        asObject.writeXML(target);
        String once = EXPECTED + "<hub:Tail>AAEC</hub:Tail>";
        assertEquals(once + once, out.toString());
    }

    @Test
    void staxWriterWritesElementsAndBase64AsCharacters() throws Exception {
        StringWriter out = new StringWriter();
        javax.xml.stream.XMLStreamWriter sw = javax.xml.stream.XMLOutputFactory.newInstance().createXMLStreamWriter(out);
        XMLStreamWriterXMLWriter w = new XMLStreamWriterXMLWriter(sw);
        // As with the other writers, skip's null value drops that attribute.
        w.openElement("Snapshot", new String[] {"id", "skip"}, new String[] {"7", null});
        w.writeElement("Name", "a&b");
        w.openElement("Data");
        // Reads the bytes from a ByteBuffer and writes them as Base64 character data.
        w.writeBase64Buffer(java.nio.ByteBuffer.wrap("hello".getBytes(StandardCharsets.US_ASCII)));
        w.closeElement("Data");
        w.closeElement("Snapshot");
        sw.flush();
        // The StAX writer escapes & in text the same way.
        assertEquals("<Snapshot id=\"7\"><Name>a&amp;b</Name><Data>aGVsbG8=</Data></Snapshot>", out.toString());
    }

    @Test
    void mismatchedAttributeListsAreRejected() {
        XMLStringBufferWriter w = new XMLStringBufferWriter();
        assertThrows(XMLWriterException.class, () -> w.openElement("x",
                java.util.Arrays.asList("a", "b"), java.util.Arrays.asList("1")));
        assertEquals("", w.getContents());
    }
}
