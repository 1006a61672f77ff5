/*
 * Builds the SOAP envelope for the save request with StAX, writing UTF-8 to the stream it is
 * given. writeHeader opens Envelope, Body and the input element and leaves the input element open.
 * Each writeTo method opens an element that its matching close method ends, and the caller writes
 * content in between. finish ends the three outer elements. Nothing tracks which elements are
 * open, so a missing or extra close puts later content in the wrong element.
 */
package com.oracle.determinations.siebel.io.web;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the PolicyAutomationSaveIO request: the security header, the user and mapping, then the
 * integration object document, the save-session flag, the session data and the decision reports,
 * in that order, each opened and closed by its own pair of methods.
 */
public final class SiebelSaveIOServiceWriter implements SiebelServiceWriter
{
    public static final String SOAPENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String WSSE_NS = "http://schemas.xmlsoap.org/ws/2002/07/secext";
    public static final String IO_NS = "http://oracle.com/determinations/io";

    public static final String INPUT_EL = "PolicyAutomationSaveIO_Input";
    public static final String INT_OBJ_XML_EL = "IntegrationObjectXMLDoc";
    public static final String SAVE_SESSION_EL = "SaveOPASession";
    public static final String SESSION_DATA_EL = "OPASessionData";
    public static final String DECISION_REPORTS_EL = "ListOfDecisionReports";

    private final XMLStreamWriter m_Writer;
    private final String m_SecUserName;
    private final String m_SecPassword;
    private final SiebelSaveIOServiceParams m_Params;

    /**
     * Package-private, so writers are created only within this package, as
     * SiebelSaveIOService.open does.
     */
    SiebelSaveIOServiceWriter(OutputStream out, String secUserName, String secPassword, SiebelSaveIOServiceParams params)
            throws XMLStreamException
    {
        // This encoding must match the one declared by writeStartDocument in writeHeader; both are
        // UTF-8.
        m_Writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        m_SecUserName = secUserName;
        m_SecPassword = secPassword;
        m_Params = params;
    }

    public XMLStreamWriter getXMLStreamWriter()
    {
        return m_Writer;
    }

    /**
     * Writes everything up to and including the mapping name, and returns the writer the callers
     * write their content through.
     */
    public XMLStreamWriter writeHeader() throws XMLStreamException
    {
        m_Writer.writeStartDocument("UTF-8", "1.0");
        // The soapenv and io prefixes are declared on the Envelope, so every nested element can
        // use them. wsse is declared on Security and is in scope only inside that header element.
        m_Writer.writeStartElement("soapenv", "Envelope", SOAPENV_NS);
        m_Writer.writeNamespace("soapenv", SOAPENV_NS);
        m_Writer.writeNamespace("io", IO_NS);
        m_Writer.writeStartElement("soapenv", "Header", SOAPENV_NS);
        m_Writer.writeStartElement("wsse", "Security", WSSE_NS);
        m_Writer.writeNamespace("wsse", WSSE_NS);
        m_Writer.writeStartElement("wsse", "UsernameToken", WSSE_NS);
        writeText("wsse", "Username", WSSE_NS, m_SecUserName);
        m_Writer.writeStartElement("wsse", "Password", WSSE_NS);
        // The PasswordText type marks the password as sent in its plain form inside the SOAP
        // header.
        m_Writer.writeAttribute("Type", "wsse:PasswordText");
        // A null password is written as an empty element.
        m_Writer.writeCharacters(m_SecPassword == null ? "" : m_SecPassword);
        m_Writer.writeEndElement();
        m_Writer.writeEndElement(); // UsernameToken
        m_Writer.writeEndElement(); // Security
        m_Writer.writeEndElement(); // Header
        m_Writer.writeStartElement("soapenv", "Body", SOAPENV_NS);
        m_Writer.writeStartElement("io", INPUT_EL, IO_NS);
        writeText("io", "User_spcID", IO_NS, m_Params.getUserName());
        writeText("io", "MappingName", IO_NS, m_Params.getMappingName());
        // The input element is still open here; finish closes it after the caller's sections.
        return m_Writer;
    }

    private void writeText(String prefix, String name, String ns, String text) throws XMLStreamException
    {
        m_Writer.writeStartElement(prefix, name, ns);
        // Null text becomes an empty element, so a missing value still leaves its tag.
        m_Writer.writeCharacters(text == null ? "" : text);
        m_Writer.writeEndElement();
    }

    public void writeToIntegrationObjectXMLDoc() throws XMLStreamException
    {
        // Left open: the caller writes the integration object inside it, then calls
        // closeIntegrationObjectXMLDoc.
        m_Writer.writeStartElement("io", INT_OBJ_XML_EL, IO_NS);
    }

    public void closeIntegrationObjectXMLDoc() throws XMLStreamException
    {
        // Ends whatever element is innermost. It pairs correctly only when all nested content is
        // already closed.
        m_Writer.writeEndElement();
    }

    /**
     * Written as "Y" or "N".
     */
    public void writeSaveOPASession(boolean saveSession) throws XMLStreamException
    {
        // Unlike the open-ended sections, this element is written and closed in one call.
        writeText("io", SAVE_SESSION_EL, IO_NS, saveSession ? "Y" : "N");
    }

    public void writeToOPASessionData() throws XMLStreamException
    {
        // Left open for the session data; closeOPASessionData ends it.
        m_Writer.writeStartElement("io", SESSION_DATA_EL, IO_NS);
    }

    public void closeOPASessionData() throws XMLStreamException
    {
        m_Writer.writeEndElement();
    }

    public void writeToListOfDecisionReports() throws XMLStreamException
    {
        // Left open for the reports; closeListOfDecisionDecisionReports ends it.
        m_Writer.writeStartElement("io", DECISION_REPORTS_EL, IO_NS);
    }

    public void closeListOfDecisionDecisionReports() throws XMLStreamException
    {
        // Like the other close methods, this ends the innermost element, so it must follow the
        // matching open.
        m_Writer.writeEndElement();
    }

    /**
     * Closes the input element, Body and Envelope, and flushes the document.
     */
    public void finish() throws XMLStreamException
    {
        m_Writer.writeEndElement(); // input
        m_Writer.writeEndElement(); // Body
        m_Writer.writeEndElement(); // Envelope
        // Per StAX, writeEndDocument closes any start tags still open.
        m_Writer.writeEndDocument();
        // Flushing pushes buffered output into the stream. Without it, the request buffer could
        // lack the closing tags when call reads it.
        m_Writer.flush();
    }
}
