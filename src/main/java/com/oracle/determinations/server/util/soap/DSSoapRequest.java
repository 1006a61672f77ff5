package com.oracle.determinations.server.util.soap;

import com.oracle.determinations.server.ServiceRequest;
import com.oracle.determinations.server.exceptions.InvalidRequestException;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.io.InputStream;
import java.util.TimeZone;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Reads the SOAP Header on construction and keeps the same reader, left just past the Body start
 * tag, as the payload. language and timeZone stay null when no i18n header is present.
 */
public final class DSSoapRequest {

    /**
     * One factory is shared by all requests and configured before any reader is created from it.
     */
    private static XMLInputFactory xrFactory = createInputFactory();
    
    private String language;
    private TimeZone timeZone;
    private XMLEventReader payload;
    private ServiceRequest serviceRequest;

    public DSSoapRequest(InputStream requestStream, ServiceRequest request) {
        serviceRequest = request;
        try {
            load(xrFactory.createXMLEventReader(requestStream), this);
        } catch (XMLStreamException ex) {
            throw new InvalidRequestException(ex.toString(), ex);
        }
    }

    // SOAP messages carry no DTDs, so DTDs and external entities are disabled
    private static XMLInputFactory createInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        return factory;
    }

    public String getLanguage() {
        return language;
    }
    
    public String getServletURL(){
    	return serviceRequest.servletURL();
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public XMLEventReader getPayload() {
        return payload;
    }

    private void load(XMLEventReader reader, DSSoapRequest dsRequest) {

        try {

            // advance to 'Envelope' element
            XMLUtilities.readToStartElement(reader, SoapUtils.SOAP_ENVELOPE_ELEMENT);

            // Header element is optional (if this is missing then
            // we are at either the 'Body' or an Error will be thrown)
            XMLEvent event = XMLUtilities.getNextSignificantEvent(reader);

            // parseHeader consumes through the Header end tag, but event still holds the Header
            // start. The Body check below therefore fails and the reader is advanced to Body.
            if (XMLUtilities.isStartEventForTag(event, SoapUtils.SOAP_HEADER_ELEMENT)) {
                parseHeader(reader, dsRequest);
            }

            // advance to body
            if (!XMLUtilities.isStartEventForTag(event, SoapUtils.SOAP_BODY_ELEMENT)) {
                // Reached only when Body was not the first event. Otherwise the reader is already
                // past the Body start.
                XMLUtilities.readToStartElement(reader, SoapUtils.SOAP_BODY_ELEMENT);
            }

            // ok, at this point the payload event reader is set
            dsRequest.payload = reader;

        } catch (XMLStreamException ex) {
            throw new InvalidRequestException(ex.toString(), ex);
        }

    }

    private static void parseHeader(XMLEventReader xr, DSSoapRequest dsRequest) {

        try {

            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);

            while (!XMLUtilities.isEndEventForTag(event, SoapUtils.SOAP_HEADER_ELEMENT)) {

                // note that various contexts can extend the SOAP headers,
                // so we filter the events of interest and only pick up
                // the ones we are interested in
                if (event.isStartElement()) {
                    // Local names are lowercased and namespaces ignored, so an element named
                    // "International" in any namespace matches. The SoapUtils constants are
                    // lowercase for this reason.
                    String name = event.asStartElement().getName()
                            .getLocalPart().toLowerCase();

                    if (SoapUtils.I18N_INTERNATIONAL_ELEMENT.equals(name)) {
                        parsei18n(xr, dsRequest);
                    }
                }

                event = XMLUtilities.getNextSignificantEvent(xr);

            }
        } catch (XMLStreamException ex) {
            throw new InvalidRequestException(ex.getMessage(), ex);
        }

    }

    private static void parsei18n(XMLEventReader xr, DSSoapRequest dsRequest) {

        try {

            XMLEvent event = XMLUtilities.getNextSignificantEvent(xr);

            while (!XMLUtilities.isEndEventForTag(event, SoapUtils.I18N_INTERNATIONAL_ELEMENT)) {
                if (event.isStartElement()) {
                    String name = event.asStartElement().getName().getLocalPart()
                            .toLowerCase();

                    // A later locale or tz element overwrites an earlier one. The locale is kept
                    // as sent, with no '-' to '_' conversion.
                    if (SoapUtils.I18N_LOCALE_ELEMENT.equals(name)) {
                    	// we explicitly take all the characters from the locale string
                    	dsRequest.language = XMLUtilities.getAllCharacters(xr);
                    } else if (SoapUtils.I18N_TIMEZONE_ELEMENT.equals(name)) {
                    	// we explicitly take all the characters from the time zone string
                        dsRequest.timeZone = parseTimeZone(XMLUtilities.getAllCharacters(xr));
                    }
                }

                event = XMLUtilities.getNextSignificantEvent(xr);

            }

        } catch (XMLStreamException ex) {
            throw new InvalidRequestException(ex.getMessage(), ex);
        }

    }

    private static TimeZone parseTimeZone(String tz) {
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise instead of failing.
        // "GMT+1000", as written by toRFC822TimeZone, is understood.
        return TimeZone.getTimeZone(tz);
    }

}
