/*
 * Edits and queries XML with XmlDocument, the package's DOM wrapper. The main test loads a schema
 * and resolves the xs prefix through an XmlNamespaceManager built on the document. It inserts an
 * import before the first child and uses XPath to replace a sequence's content with a choice, then
 * saves, reloads and checks the result. The other tests check three things. A missing attribute
 * reads as an empty string, an unmatched XPath gives null, and importNode copies an element with
 * its children into a second document.
 */
package com.oracle.determinations.util.xml.dom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlDocumentTest {

    private static final String SCHEMA =
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:env'>"
            + "<xs:element name='Envelope'/>"
            + "<xs:complexType name='Body'><xs:sequence><xs:any/></xs:sequence></xs:complexType>"
            + "</xs:schema>";

    /** The edit the determinations server makes to the SOAP envelope schema. */
    @Test
    void editsNamespacedSchemaAndSavesIt() {
        XmlDocument xd = new XmlDocument();
        xd.load(new ByteArrayInputStream(SCHEMA.getBytes(StandardCharsets.UTF_8)));
        // The manager maps the xs prefix for createElement and the XPath queries, and later serves
        // the reloaded document's query too.
        XmlNamespaceManager ns = new XmlNamespaceManager(xd);
        ns.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");

        XmlElement root = xd.getDocumentElement();
        // insertBefore returns the inserted element, so the attribute can be set on it directly.
        // Placing it before the first child puts it ahead of the element declaration.
        XmlElement imp = root.insertBefore(xd.createElement("xs:import", ns), root.getChildElements().get(0));
        imp.setAttribute("namespace", "urn:svc");

        // The predicate picks the complexType whose name attribute is Body.
        XmlElement seq = xd.selectSingleElement("/xs:schema/xs:complexType[@name=\"Body\"]/xs:sequence", ns);
        // Drops xs:any so the sequence holds only the new choice.
        seq.removeAllChildren();
        XmlElement choice = seq.createChildElement("xs:choice", ns);
        // createChildElement appends the child and returns it, which lets the calls chain.
        choice.createChildElement("xs:element", ns).setAttribute("ref", "svc:Req");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        xd.save(os);

        XmlDocument again = new XmlDocument();
        again.load(new ByteArrayInputStream(os.toByteArray()));
        List<XmlElement> children = again.getDocumentElement().getChildElements();
        // getName keeps the prefix, while getLocalName drops it.
        assertEquals("xs:import", children.get(0).getName());
        assertEquals("import", children.get(0).getLocalName());
        assertEquals("urn:svc", children.get(0).getAttribute("namespace"));
        List<XmlElement> refs = again.selectElements("//xs:choice/xs:element", ns);
        assertEquals(1, refs.size());
        assertEquals("svc:Req", refs.get(0).getAttribute("ref"));
        // The element created with the xs prefix is in the schema namespace after the reload.
        assertEquals("http://www.w3.org/2001/XMLSchema", refs.get(0).getNamespaceURI());
    }

    @Test
    void missingAttributeReadsEmptyAndUnmatchedXPathGivesNull() {
        XmlDocument xd = new XmlDocument();
        xd.loadXml("<rulebase product-version='12.2'><entity name='global'/></rulebase>");
        XmlElement root = xd.getDocumentElement();
        assertEquals("12.2", root.getAttribute("product-version"));
        assertEquals("", root.getAttribute("imported"));
        // A path relative to the element selects among its children, and no match gives null
        // rather than an exception.
        assertNull(root.selectSingleElement("inclusions"));
        assertEquals("global", root.selectSingleElement("entity").getAttribute("name"));
    }

    @Test
    void importsNodesFromAnotherDocument() {
        XmlDocument src = new XmlDocument();
        src.loadXml("<rules><rule id='r1'><c/></rule></rules>");
        XmlDocument dst = new XmlDocument();
        XmlElement root = dst.appendChild(dst.createElement("rulebase"));
        // With true, importNode copies the element and its descendants into dst, where they can
        // then be appended.
        XmlElement copy = dst.importNode(src.getDocumentElement().getChildElements().get(0), true);
        root.appendChildElement(copy);
        // An XML declaration at the start of the text is removed before comparing. Attribute
        // values come out double-quoted.
        assertEquals("<rulebase><rule id=\"r1\"><c/></rule></rulebase>",
                dst.getDocumentElement().getOuterXml().replaceFirst("^<\\?xml[^>]*>", ""));
    }
}
