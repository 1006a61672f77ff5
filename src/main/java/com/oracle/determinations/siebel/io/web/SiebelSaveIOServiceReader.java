/*
 * Parses the save service's SOAP reply as a stream. The constructor steps through Envelope, Body
 * and the output element and reads the error code and message. readToSiebelOperationObjectId then
 * scans on to the saved object's id. m_Status records how far parsing has got, which tells callers
 * which getters are filled. The reader is single-pass, and close releases it while ignoring any
 * failure.
 */
package com.oracle.determinations.siebel.io.web;

import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the PolicyAutomationSaveIO reply: the error fields, then the id of the object Siebel saved.
 */
public final class SiebelSaveIOServiceReader implements SiebelServiceReader
{
    /**
     * Statuses rise in reading order, so a greater-or-equal test means that stage has been passed.
     */
    public static final int STATUS_NOT_STARTED    = 0;
    public static final int STATUS_READ_TO_ERRORS = STATUS_NOT_STARTED + 1;
    public static final int STATUS_READ_TO_OBJECT_ID = STATUS_READ_TO_ERRORS + 1;

    public static final String PASIO_EL = "PolicyAutomationSaveIO_Output";
    public static final String OBJECT_ID_EL = "Siebel_spcOperation_spcObject_spcId";

    private final XMLStreamReader m_Reader;
    private String m_ErrorCode;
    private String m_ErrorMessage;
    private String m_ObjectId;
    private int    m_Status = STATUS_NOT_STARTED;

    public SiebelSaveIOServiceReader(final InputStream inStream) throws XMLStreamException
    {
        m_Reader = XMLInputFactory.newInstance().createXMLStreamReader(inStream);
        // Each tag must appear in this order, or construction fails and no reader is returned.
        XMLUtils.assertNextTag(m_Reader, "Envelope", XMLStreamConstants.START_ELEMENT);
        XMLUtils.assertNextTag(m_Reader, "Body", XMLStreamConstants.START_ELEMENT);
        XMLUtils.assertNextTag(m_Reader, PASIO_EL, XMLStreamConstants.START_ELEMENT);
        m_ErrorCode = SiebelServiceUtil.parseErrorCode(m_Reader);
        m_ErrorMessage = SiebelServiceUtil.parseErrorMessage(m_Reader);
        // The status is raised only once both error fields are read. If either parse throws,
        // construction fails.
        m_Status = STATUS_READ_TO_ERRORS;
    }

    public boolean hasError()
    {
        // A null error code counts as no error, whatever the message holds.
        return m_Status >= STATUS_READ_TO_ERRORS && m_ErrorCode != null;
    }

    public String getErrorCode()
    {
        return m_ErrorCode;
    }

    public String getErrorMessage()
    {
        return m_ErrorMessage;
    }

    public int getStatus()
    {
        return m_Status;
    }

    public XMLStreamReader getXMLStreamReader()
    {
        return m_Reader;
    }

    /**
     * Scans forward to the object id element and reads it; a reply without one throws.
     */
    public void readToSiebelOperationObjectId() throws XMLStreamException
    {
        // The current event is tested before advancing, so a reader already on the id element
        // reads it without moving.
        while(!(m_Reader.getEventType() == XMLStreamConstants.START_ELEMENT &&
                OBJECT_ID_EL.equals(m_Reader.getLocalName())))
        {
            if(!m_Reader.hasNext())
                throw new XMLStreamException("Finished processing reply without finding " + OBJECT_ID_EL + " element");
            m_Reader.next();
        }
        // getElementText leaves the reader on the end tag. Surrounding whitespace is trimmed, and
        // an empty element gives an empty id.
        m_ObjectId = m_Reader.getElementText().trim();
        m_Status = STATUS_READ_TO_OBJECT_ID;
    }

    public String getSiebelOperationObjectId()
    {
        return m_ObjectId;
    }

    public void close()
    {
        try
        {
            // Closing the stream reader frees its resources but, per StAX, leaves the underlying
            // InputStream open.
            m_Reader.close();
        }
        catch(XMLStreamException e)
        {
            //ignore
        }
    }
}
