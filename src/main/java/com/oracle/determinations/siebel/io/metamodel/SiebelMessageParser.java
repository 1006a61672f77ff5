/*
 * Walks a message with a StAX reader down a fixed chain of nested elements: the root, a list
 * element, then one mapping element. Inside the mapping it records settings such as the mapping,
 * port and rulebase names. When it reaches the repository element, whose text is itself XML, it
 * hands that text and a shared repository object to MetadataModelParser and returns the resulting
 * XmlDocument. Each level descends into the first matching child and skips other siblings whole;
 * null means the expected element was not found. The getters reflect only what a parse call has
 * read.
 */
package com.oracle.determinations.siebel.io.metamodel;

import com.oracle.determinations.util.xml.dom.XmlDocument;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public final class SiebelMessageParser {

	private static final Logger log = Logger.getLogger(SiebelMessageParser.class);
	private final XMLStreamReader m_Reader;

	private String m_IntegrationObject;

	private String m_IntegrationObjectIDField;

	private String m_IntegrationObjectSearchSpec;

	private String m_MappingName;

	private String m_PortName;

	/**
	 * Created once per parser and passed to MetadataModelParser, so getReposObject returns that
	 * same instance.
	 */
	private final RepositoryIO m_ReposObject;

	private String m_RulebaseName;

	private boolean m_SaveSession;

	public SiebelMessageParser(String xml) throws XMLStreamException {
		this(new StringReader(xml));
	}

	/**
	 * External entities are switched off on the factory, so the reader does not resolve references
	 * to outside entities.
	 */
	public SiebelMessageParser(InputStream stream) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		m_Reader = factory.createXMLStreamReader(stream);
		m_ReposObject = new RepositoryIO();
	}

	public SiebelMessageParser(Reader reader) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		m_Reader = factory.createXMLStreamReader(reader);
		m_ReposObject = new RepositoryIO();
	}

	/**
	 * Uses the given reader as it stands, at its current position; no factory settings are
	 * applied.
	 */
	public SiebelMessageParser(XMLStreamReader xmlReader) throws XMLStreamException {
		m_Reader = xmlReader;
		m_ReposObject = new RepositoryIO();
	}

	/**
	 * Expects the reader before the first element. nextTag skips whitespace and comments but
	 * throws XMLStreamException on other text. Each loop ends when nextTag returns an end tag
	 * instead of a start tag.
	 */
	public XmlDocument parseSiebelMessage() throws XMLStreamException {
		for (int event = m_Reader.nextTag(); event == XMLStreamReader.START_ELEMENT; event = m_Reader.nextTag()) {
			String name = m_Reader.getLocalName();
			if ("SiebelMessage".equals(name)) {
				return parseListOfPolicyAutomationMappingIo();
			}

			XMLUtils.skipInnerXML(m_Reader);
		}

		return null;
	}

	/**
	 * Searches the current element's children for the list element and descends into the first one
	 * found. It can be called directly when the reader already sits inside the root.
	 */
	public XmlDocument parseListOfPolicyAutomationMappingIo() throws XMLStreamException {
		for (int event = m_Reader.nextTag(); event == XMLStreamReader.START_ELEMENT; event = m_Reader.nextTag()) {
			String name = m_Reader.getLocalName();
			if ("ListOfPolicyAutomationMappingIo".equals(name)) {
				return parsePolicyAutomationMappingIo();
			}

			XMLUtils.skipInnerXML(m_Reader);
		}

		return null;
	}

	private XmlDocument parsePolicyAutomationMappingIo() throws XMLStreamException {
		for (int event = m_Reader.nextTag(); event == XMLStreamReader.START_ELEMENT; event = m_Reader.nextTag()) {
			String name = m_Reader.getLocalName();
			if ("PolicyAutomationMappingIo".equals(name)) {
				return parseMapping();
			}

			XMLUtils.skipInnerXML(m_Reader);
		}

		return null;
	}

	/**
	 * Fields are filled only from elements placed before the repository element, because reading
	 * that element returns at once. Settings after it stay null, and the save flag stays false.
	 */
	private XmlDocument parseMapping() throws XMLStreamException {
		for (int event = m_Reader.nextTag(); event == XMLStreamReader.START_ELEMENT; event = m_Reader.nextTag()) {
			String name = m_Reader.getLocalName();
			if ("IntegrationObject".equals(name)) {
				m_IntegrationObject = XMLUtils.getInnerText(m_Reader).trim();
			} else if ("IntegrationObjectIDField".equals(name)) {
				m_IntegrationObjectIDField = XMLUtils.getInnerText(m_Reader).trim();
			} else if ("IntegrationObjectSearchSpec".equals(name)) {
				m_IntegrationObjectSearchSpec = XMLUtils.getInnerText(m_Reader).trim();
			} else if ("MappingName".equals(name)) {
				m_MappingName = XMLUtils.getInnerText(m_Reader).trim();
			} else if ("PortName".equals(name)) {
				m_PortName = XMLUtils.getInnerText(m_Reader).trim();
			} else if ("RepositoryIO".equals(name)) {
				// getInnerText gathers text, whitespace and CDATA from the whole element, and the
				// result is trimmed before it is parsed as XML.
				String metadataXml = XMLUtils.getInnerText(m_Reader).trim();
				log.debug(metadataXml);
				MetadataModelParser parser = new MetadataModelParser(metadataXml, m_ReposObject);
				return parser.parseRepositoryIOList();
			} else if ("RulebaseName".equals(name)) {
				m_RulebaseName = XMLUtils.getInnerText(m_Reader).trim();
			} else if ("SaveSession".equals(name)) {
				String saveSession = XMLUtils.getInnerText(m_Reader).trim();
				// Only the exact trimmed text Y gives true; y, Yes or an empty value give false.
				m_SaveSession = "Y".equals(saveSession);
			} else {
				XMLUtils.skipInnerXML(m_Reader);
			}
		}

		return null;
	}

	public String getIntegrationObject() {
		return m_IntegrationObject;
	}

	public String getIntegrationObjectIDField() {
		return m_IntegrationObjectIDField;
	}

	public String getIntegrationObjectSearchSpec() {
		return m_IntegrationObjectSearchSpec;
	}

	public String getMappingName() {
		return m_MappingName;
	}

	public String getPortName() {
		return m_PortName;
	}

	public RepositoryIO getReposObject() {
		return m_ReposObject;
	}

	public String getRulebaseName() {
		return m_RulebaseName;
	}

	public boolean isSaveSession() {
		return m_SaveSession;
	}

}
