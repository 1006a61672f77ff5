/*
 * Parses the metadata reply with a forward-only StAX reader. Construction moves through Envelope,
 * Body and the output element and captures the error code and message, so errors can be checked
 * immediately. Callers then advance the same shared reader, either to the repository integration
 * object list or to the SaveSession flag. m_Status records how far the reader has gone.
 */
package com.oracle.determinations.siebel.io.web;

import com.oracle.determinations.siebel.io.metamodel.XMLUtils;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class SiebelGetIOMetadataServiceReader implements SiebelServiceReader
{

    private final XMLStreamReader m_Reader;

    private String     m_ErrorCode;
    private String     m_ErrorMessage;
    private boolean    m_SaveSession;

    /**
     * Values grow with progress: 0 before parsing, 1 once the error fields are read, 2 once the
     * repository list has been reached.
     */
    private int        m_Status = STATUS_NOT_STARTED;
    public  static final int STATUS_NOT_STARTED = 0;
    public  static final int STATUS_READ_TO_ERRORS  = STATUS_NOT_STARTED + 1;
    public  static final int STATUS_READ_TO_REPOS_IO = STATUS_READ_TO_ERRORS + 1;

    public  static final String PAGIO_EL = "PolicyAutomationGetIOMetadata_Output";

    /**
     * If the reply does not open in the expected order, the exception leaves the constructor and
     * no reader object exists.
     */
    public SiebelGetIOMetadataServiceReader(final InputStream inStream)
            throws XMLStreamException
    {
        m_Reader = XMLInputFactory.newInstance().createXMLStreamReader(inStream);
        readToErrorMessage();
    }

    public SiebelGetIOMetadataServiceReader(final Reader reader)
            throws XMLStreamException
    {
        m_Reader = XMLInputFactory.newInstance().createXMLStreamReader(reader);
        readToErrorMessage();
    }

    public boolean hasError()
    {
        // Every constructed reader has status 1 or higher, because the constructor sets it before
        // returning, so in practice this is true exactly when an error code was read.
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

    public boolean getSaveSession()
    {
       return m_SaveSession;
    }

    private void readToErrorMessage() throws XMLStreamException
    {
        XMLUtils.assertNextTag(m_Reader, "Envelope", XMLStreamConstants.START_ELEMENT);
        XMLUtils.assertNextTag(m_Reader, "Body", XMLStreamConstants.START_ELEMENT);
        XMLUtils.assertNextTag(m_Reader, PAGIO_EL, XMLStreamConstants.START_ELEMENT);
        m_ErrorCode = SiebelServiceUtil.parseErrorCode(m_Reader);
        m_ErrorMessage = SiebelServiceUtil.parseErrorMessage(m_Reader);
        m_Status = STATUS_READ_TO_ERRORS;
    }

    /**
     * Expects the list element to be the next start element after the error fields, so it has to
     * be called before any forward search has moved past it.
     */
    public XMLStreamReader readToListOfRepositoryIntegrationObjectIo() throws XMLStreamException
    {
        XMLUtils.assertNextTag(m_Reader,
                               "ListOfPolicyAutomationRepositoryIntegrationObjectIo",
                               XMLStreamConstants.START_ELEMENT);
        m_Status = STATUS_READ_TO_REPOS_IO;
        return m_Reader;
    }

    public void readToSaveSession() throws XMLStreamException
    {
      // Stops without moving if the current event is already the SaveSession start tag; otherwise
      // it steps forward one event at a time, and skipped elements cannot be revisited.
      while(!(m_Reader.getEventType()==XMLStreamConstants.START_ELEMENT &&
              "SaveSession".equals(m_Reader.getLocalName())))
      {
        if(!m_Reader.hasNext())
          throw new XMLStreamException("Finished processing request without finding SaveSession element");
        m_Reader.next();
      }
      // Status is left unchanged; only the flag is recorded.
      m_SaveSession = parseSaveSession(m_Reader);
    }


    private static boolean parseSaveSession(final XMLStreamReader reader)
            throws XMLStreamException
    {
        final String saveSession = reader.getElementText();
        // Only Y after trimming counts as true: " Y " gives true, while "y", "N" or empty give
        // false.
        return saveSession != null && "Y".equals(saveSession.trim());
    }

    public void close()
    {
        try
        {
            // A close failure is swallowed so that cleanup never throws. StAX reader close does
            // not close the underlying stream.
            m_Reader.close();
        }
        catch(XMLStreamException e)
        {
            //ignore
        }
    }


}
