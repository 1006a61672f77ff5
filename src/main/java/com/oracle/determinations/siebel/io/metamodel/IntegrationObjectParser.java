/*
 * Reads a SOAP response with StAX and fills one RepositoryIO with repository metadata, and also
 * keeps the raw integration object XML and the mapping name when they are present. Parsing goes
 * down through Envelope, Body, a known output element and then its list. At each level a loop
 * walks the sibling start tags and skips the ones it does not know. Each parse method begins with
 * nextTag, so it must be called while the reader sits on the start tag of the element whose
 * children it reads.
 */
package com.oracle.determinations.siebel.io.metamodel;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A parser that handles the SOAP message format.  The parser will parse the incoming
 * message and create an accessible metadata model for the repository I/O.
 */
public final class IntegrationObjectParser
  {
  public IntegrationObjectParser(String xml)
    throws XMLStreamException
    {
    this(new StringReader(xml));
    }


  public IntegrationObjectParser(InputStream stream)
    throws XMLStreamException
    {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    // Turns off DTD processing and external entities, so the input cannot bring in outside content
    // or expand declared entities.
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    m_Reader = factory.createXMLStreamReader(stream);
    m_ReposObject = new RepositoryIO();
    }

  public IntegrationObjectParser(Reader reader)
    throws XMLStreamException
    {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    m_Reader = factory.createXMLStreamReader(reader);
    m_ReposObject = new RepositoryIO();
    }

  public IntegrationObjectParser(XMLStreamReader xmlReader)
    throws XMLStreamException
    {
    // The reader passed in is used as it is, without the DTD and entity settings that the other
    // constructors apply.
    m_Reader = xmlReader;
    m_ReposObject = new RepositoryIO();
    }


  public void parseSoapEnvelope()
    throws XMLStreamException
    {
    int event = m_Reader.nextTag();
    // Children named Envelope are passed to parseSoapBody; any other top-level element is skipped.
    while (event == XMLStreamConstants.START_ELEMENT)
      {
      String name = m_Reader.getLocalName();
      if ("Envelope".equals(name))
        {
        parseSoapBody();
        }
      else
        {
        XMLUtils.skipInnerXML(m_Reader);
        }

      event = m_Reader.next();
      }
    }

  public void parseSoapBody()
    throws XMLStreamException
    {
    // After parseGetIOOutput returns, nextTag moves to the next sibling. The loop ends on the
    // first end tag it meets.
    int event = m_Reader.nextTag();
    while (event == XMLStreamConstants.START_ELEMENT)
      {
      String name = m_Reader.getLocalName();
      if ("Body".equals(name))
        {
        parseGetIOOutput();
        }
      else
        {
        XMLUtils.skipInnerXML(m_Reader);
        }

      event = m_Reader.nextTag();
      }
    }

  public void parseGetIOOutput()
    throws XMLStreamException
    {
    int event = m_Reader.nextTag();
    while (event == XMLStreamConstants.START_ELEMENT)
      {
      String name = m_Reader.getLocalName();

      // All three output element names lead to the same list parsing; any other child of Body is
      // skipped.
      if ("assess-request-io".equals(name))
        {
        parseRepositoryIOList();
        }
      else if ("PolicyAutomationGetIO_Output".equals(name))
        {
        parseRepositoryIOList();
        }
      else if ("PolicyAutomationGetIOMetadata_Output".equals(name))
        {
        parseRepositoryIOList();
        }
      else
        {
        XMLUtils.skipInnerXML(m_Reader);
        }

      event = m_Reader.nextTag();
      }
    }

  public void parseRepositoryIOList()
    throws XMLStreamException
    {
    int event = m_Reader.nextTag();
    while (event == XMLStreamConstants.START_ELEMENT)
      {
      String name = m_Reader.getLocalName();
      if ("ListOfPolicyAutomationRepositoryIntegrationObjectIo".equals(name))
        {
        // Processes the IO using the IO definition within the soap body.
        MetadataModelParser parser = new MetadataModelParser(m_Reader, m_ReposObject);
        // The nested parser shares this reader and the RepositoryIO, so its results build up in
        // the same object that getReposObject returns.
        parser.parseRepositoryIO();
        }
      else if ("RepositoryMetadata".equals(name))
        {
        // Processes the IO metadata xml held as text within the soap body.
        String metadataXml = XMLUtils.getInnerText(m_Reader).trim();
        // This parser reads from the string, so it works apart from the SOAP stream but still
        // fills the same RepositoryIO.
        MetadataModelParser parser = new MetadataModelParser(metadataXml, m_ReposObject);
        parser.parseRepositoryIOList();
        }
      else if ("IntegrationObjectXMLDoc".equals(name))
        {
        // The text is trimmed. If the element appears more than once, the last value wins.
        m_IOXMLData = XMLUtils.getInnerText(m_Reader).trim();
        }
      else if ("MappingName".equals(name))
        {
        m_MappingName = XMLUtils.getInnerText(m_Reader).trim();
        }
      else
        {
        XMLUtils.skipInnerXML(m_Reader);
        }

      event = m_Reader.nextTag();
      }
     
    }

  /**
   * Lets a caller skip the SOAP levels when the reader is already where
   * MetadataModelParser.parseRepositoryIO expects it to be.
   */
  public void parseRepositoryIO()
    throws XMLStreamException
    {
    MetadataModelParser parser = new MetadataModelParser(m_Reader, m_ReposObject);
    parser.parseRepositoryIO();
    }


  public RepositoryIO getReposObject()
    {
    return m_ReposObject;
    }

  public String getIOXMLData()
    {
    return m_IOXMLData;
    }
    
  public String getMappingName()
    {
    return m_MappingName;
    }

  private final XMLStreamReader m_Reader;
  private final RepositoryIO m_ReposObject;
  /**
   * Both fields stay null unless parseRepositoryIOList meets the matching element.
   */
  private String m_IOXMLData;
  private String m_MappingName;
  }
