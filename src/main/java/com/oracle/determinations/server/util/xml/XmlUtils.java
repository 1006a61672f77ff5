package com.oracle.determinations.server.util.xml;

import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.sun.msv.datatype.xsd.XmlNames;

import java.io.ByteArrayInputStream;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * Provides various XML related utility functions.
 */
public class XmlUtils
{
    /**
     * Validates that the given XML is a valid W3C XML Schema document.
     *
     * @param xml The XML Schema document to be tested.
     *
     * @throws DeterminationsServerException thrown if xml is not a valid W3C XML
     *    Schema document.
     */
    public static void validateSchema(String xml)
    {
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        try
        {
            // block external DTD loading while parsing the schema
            sf.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        }
        catch (SAXException e)
        {
            // property not supported by this implementation
        }
        try
        {
            // Encoding failures and schema errors alike come out as DeterminationsServerException,
            // keeping the original as the cause.
            sf.newSchema(new StreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
        }
        catch (Exception e)
        {
            throw new DeterminationsServerException(e.getMessage(), e);
        }
    }

    /**
     * Finds the first occurrence of the specified xml element.
     *
     * @param element The name of the element.
     * @param reader  The XML event reader.
     *
     * @return The StartElement XMLEvent that was found.
     */
    public static StartElement findElement(final String element, final XMLEventReader reader)
    {
        StartElement rootElem = null;
        try
        {
            XMLEvent event;
            while (true)
            {
                event = reader.nextEvent();
                if (event.isStartElement())
                {
                    break;
                }
            }
            // Only the first start element is checked, and only its local name, so the namespace
            // is ignored. Any events before it, such as comments and whitespace, are consumed. On
            // success the reader is left just after that element.
            if (!event.asStartElement().getName().getLocalPart().equals(element))
            {
                throw new DeterminationsServerParseException("request does not contain expected root element: " + element);
            }
            rootElem = event.asStartElement();
        }
        catch (XMLStreamException xmlse)
        {
            throw new DeterminationsServerParseException(xmlse.getMessage(), xmlse);
        }
        return rootElem;
    }

    /**
     * Creates an xml compliant name.
     *
     * @param name The xml element name.
     *
     * @return The new name.
     */
    public static String makeValidXmlElementName(final String name)
    {
        String newName = "";
        for (char c : name.toCharArray())
        {
            // Letters and digits include non-ASCII ones. Spaces become '_' and every other
            // character is dropped.
            if (Character.isLetterOrDigit(c) || c == '-' || c == '.' || c == '_')
            {
                newName += c;
            }
            else if (c == ' ')
            {
                newName += '_';
            }
        }
        // A leading letter is forced because names may not start with a digit, '-' or '.'. For
        // example "1 total$" becomes "1_total" and then "a1_total", and an empty or all-dropped
        // name becomes "a".
        if (newName.length() == 0 || !Character.isLetter(newName.charAt(0)))
        {
            newName = 'a' + newName;
        }
        return newName;
    }

    /**
     * Checks to see if ncName is a valid unqualified xml name.
     * @param ncName The xml name to test.
     * @return true if ncName is a valid unqualified xml name.
     */
    public static boolean isValidNCName(final String ncName)
    {
        // Names containing '@' are turned down before the library check runs.
        if (ncName == null || ncName.length() == 0 || ncName.indexOf('@') > -1)
        {
            return false;
        }
        return XmlNames.isUnqualifiedName(ncName);
    }
}
