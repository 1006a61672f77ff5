/*
 * Drives XMLWalker over a SOAP-like response and over several faulty inputs. XMLWalker is a reader
 * that descends with enter calls and climbs back with leaveElement. The tests show that optional
 * entries return false or null, and required ones throw XMLWalkerException. Malformed XML and bad
 * Base64 surface as that same unchecked exception, so callers need no checked-exception handling.
 */
package com.oracle.determinations.util.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

class XMLWalkerTest {

    private static final String RESPONSE =
            "<?xml version=\"1.0\"?>\n"
            + "<Envelope xmlns=\"urn:soap\">\n"
            + "  <Header><Security><Token>t</Token></Security></Header>\n"
            + "  <Body>\n"
            + "    <GetDeploymentResponse name=\"calc\" version=\"3\">\n"
            + "      <DeploymentVersion>3<!-- c --></DeploymentVersion>\n"
            + "      <DeploymentData>aGVs\n bG8=</DeploymentData>\n"
            + "    </GetDeploymentResponse>\n"
            + "  </Body>\n"
            + "</Envelope>";

    /** Walks a SOAP response as the hub's response parsers do. */
    @Test
    void walksEnvelopeSkippingHeaderAndReadingTextAndBase64() {
        // XMLWalker is closeable, so try-with-resources closes it even when an assertion fails.
        try (XMLWalker walker = new XMLWalker(new ByteArrayInputStream(RESPONSE.getBytes(StandardCharsets.UTF_8)))) {
            // Enters the root whatever its name and returns its namespace-qualified name. The
            // later calls find the default-namespace children by their plain names.
            QName root = walker.enterNamespaceElement();
            assertEquals(new QName("urn:soap", "Envelope"), root);
            assertTrue(walker.enterElement("Header"));
            // Skips Security and Token so that leaveElement can close Header.
            walker.skip();
            walker.leaveElement();
            walker.enterRequiredElement("Body");
            walker.enterRequiredElement("GetDeploymentResponse");
            // Attribute names come back in document order.
            assertEquals(Arrays.asList("name", "version"), walker.getAttributeNames());
            assertEquals("calc", walker.getAttribute("name"));
            // The two-argument form returns the default for a missing attribute, where the
            // one-argument form throws, as the second test shows.
            assertEquals("none", walker.getAttribute("missing", "none"));
            // An absent optional child gives false and leaves the walker where it was, so
            // DeploymentVersion can still be entered.
            assertFalse(walker.enterElement("VersionDetails"));
            assertTrue(walker.enterElement("DeploymentVersion"));
            // The comment inside the element is dropped from the text.
            assertEquals("3", walker.getString());
            walker.leaveElement();
            assertTrue(walker.enterElement("DeploymentData"));
            // The line break and space inside the Base64 text are ignored when it is decoded.
            ByteBuffer data = walker.getBase64Buffer();
            assertEquals("hello", StandardCharsets.UTF_8.decode(data).toString());
            walker.leaveElement();
            // No child elements remain, so the no-argument form returns null instead of a name.
            assertNull(walker.enterElement());
            // Leaves GetDeploymentResponse, Body and Envelope in turn.
            walker.leaveElement();
            walker.leaveElement();
            walker.leaveElement();
        }
    }

    @Test
    void missingRequiredElementOrAttributeIsAnUncheckedWalkerException() {
        XMLWalker walker = new XMLWalker("<a><b/></a>");
        walker.enterRequiredElement("a");
        // The next child is b, so requiring c throws instead of returning false.
        assertThrows(XMLWalkerException.class, () -> walker.enterRequiredElement("c"));

        XMLWalker w2 = XMLWalker.parse("<a x='1'/>");
        w2.enterRequiredElement("a");
        assertThrows(XMLWalkerException.class, () -> w2.getAttribute("y"));
    }

    @Test
    void malformedDocumentIsAWalkerException() {
        XMLWalker walker = new XMLWalker("<a><b></a>");
        walker.enterRequiredElement("a");
        walker.enterRequiredElement("b");
        // a's end tag arrives while b is still open, and the parse error surfaces as
        // XMLWalkerException when leaving b.
        assertThrows(XMLWalkerException.class, walker::leaveElement);
    }

    @Test
    void invalidBase64IsAWalkerException() {
        XMLWalker walker = new XMLWalker("<a>@@@</a>");
        walker.enterRequiredElement("a");
        // @ is outside the Base64 alphabet.
        assertThrows(XMLWalkerException.class, walker::getBase64Bytes);
    }

    @Test
    void base64BytesOfEmptyElementAreEmpty() {
        XMLWalker walker = new XMLWalker("<a></a>");
        walker.enterRequiredElement("a");
        // An element with no text decodes to an empty array, not null.
        assertArrayEquals(new byte[0], walker.getBase64Bytes());
        walker.leaveElement();
    }
}
