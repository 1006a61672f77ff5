/*
 * Compiles two XSD schemas into one SimpleXMLValidator and validates documents against them. The
 * envelope schema imports the service namespace with no location, so its reference to svc:Req
 * resolves only because the service schema is passed in the same list. A valid document passes. A
 * wrong attribute type or a missing required child raises SAXException.
 */
package com.oracle.determinations.util.xml;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

class SimpleXMLValidatorTest {

    /**
     * Encodes the schema text as UTF-8 bytes so the validator can read it as a stream.
     */
    private static InputStream stream(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The envelope imports the service namespace without a location, as the server's generated one does. */
    private static final String ENVELOPE = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:svc='urn:svc'"
            + " targetNamespace='urn:env' elementFormDefault='qualified'>"
            + "<xs:import namespace='urn:svc'/>"
            + "<xs:element name='Envelope'><xs:complexType><xs:sequence><xs:element ref='svc:Req'/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:schema>";
    private static final String SERVICE = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:svc'>"
            + "<xs:element name='Req'><xs:complexType><xs:attribute name='n' type='xs:int' use='required'/></xs:complexType></xs:element>"
            + "</xs:schema>";

    @Test
    void validatesAgainstSchemasCompiledTogether() throws Exception {
        SimpleXMLValidator v = new SimpleXMLValidator(Arrays.asList(stream(SERVICE), stream(ENVELOPE)));
        // n='4' is a valid xs:int, so this returns without throwing.
        v.validate("<e:Envelope xmlns:e='urn:env' xmlns:s='urn:svc'><s:Req n='4'/></e:Envelope>");
        // 'four' is not an xs:int, so the required attribute fails its type.
        assertThrows(SAXException.class,
                () -> v.validate("<e:Envelope xmlns:e='urn:env' xmlns:s='urn:svc'><s:Req n='four'/></e:Envelope>"));
        // The Envelope's sequence requires one svc:Req, so an empty Envelope is invalid.
        assertThrows(SAXException.class, () -> v.validate("<e:Envelope xmlns:e='urn:env'/>"));
    }
}
