package com.oracle.determinations.siebel.io.data.decision;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Abstraction of the population of decision report data.
 *
 */
public final class DecisionReportHandler implements Serializable
{
	/**
	 * The list of decision report items to populate.
	 */
	private final List m_DecisionReportItems;

	/**
	 * Empty constructor.
	 */
	public DecisionReportHandler()
	{
		m_DecisionReportItems = new ArrayList();
	}

  /**
   * Adds the decision report attribute for population.
   *
   * @param drAttr the decision report attr to add
   */
public void addDecisionReport(final DecisionReportAttr drAttr)
  {
    m_DecisionReportItems.add(drAttr);
  }
	
	/**
	 * Generates the decision report XML for the previously added decision
	 * report attributes, using the provided decision report provider for
	 * the data.
	 * 
	 * @param provider the provider that will generate the data to write back
	 * to siebel
	 * @return the complete XML as provided by the provider.
	 * @exception XMLStreamException if an error occurs creating the XML stream
	 */
	public String generate(final DecisionReportProvider provider)
		throws XMLStreamException
	{
		final StringWriter xmlStringWriter = new StringWriter();
		// A new factory and writer are created for each call. Output collects in memory.
		final XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(xmlStringWriter);
		
		// No start document or enclosing root is written, so with two or more reports the result
		// has several top-level elements.
		generate(xsw, provider);
		
		xsw.close();

		// Read only after close, once every element has been written.
		return xmlStringWriter.toString();
	}
	
	/**
	 * Generates the decision report XML for the previously added decision
	 * report attributes.  This method will then directly use the provider
	 * to generate the data and write it to the provided xml stream writer.
	 * 
	 * @param xsw the xml stream writer to make use of
	 * @param provider the provider that will generate the data to write back
	 * to siebel
	 * @exception XMLStreamException if an error occurs helping build the xml
	 */
	public void generate(final XMLStreamWriter xsw, final DecisionReportProvider provider)
		throws XMLStreamException
	{
		// The provider receives the live attribute list, not the read-only view.
		DecisionReportContainer container = provider.populate(m_DecisionReportItems);
		
		for(java.util.Iterator i = container.getDecisionReports().iterator(); i.hasNext(); )
		{
			DecisionReportData data = (DecisionReportData)i.next();
			
      // One DecisionReportXML element per populated report, in the container's list order.
      xsw.writeStartElement("DecisionReportXML");
			xsw.writeStartElement("Id");
			xsw.writeCharacters(data.getIdentifier());
			xsw.writeEndElement();
			xsw.writeStartElement("ConfigurationName");
			xsw.writeCharacters(data.getConfigurationName());
			xsw.writeEndElement();
			xsw.writeStartElement("FieldName");
			xsw.writeCharacters(data.getFieldName());
			xsw.writeEndElement();
			xsw.writeStartElement("ObjectID");
			xsw.writeCharacters(data.getObjectID());
			xsw.writeEndElement();
			xsw.writeStartElement("ObjectName");
			xsw.writeCharacters(data.getObjectName());
			xsw.writeEndElement();
			xsw.writeStartElement("xml");
			// The report XML goes in CDATA so its markup is kept as-is rather than escaped.
			xsw.writeCData(data.getXml());
			xsw.writeEndElement();
			xsw.writeEndElement(); //< DecisionReportXML >
		}
	}

	/**
	 * Reflects only the added attributes, not what a provider would produce.
	 */
	public boolean isEmpty()
	{
		return m_DecisionReportItems.isEmpty();
	}

	public List getDecisionReportList()
	{
		return Collections.unmodifiableList(m_DecisionReportItems);
	}
  
  /**
	 * Interface method override.
   * @return {@inheritDoc}
   */
	public String toString()
	{
		final StringBuffer sb = new StringBuffer();
		sb.append("DecisionReportHandler ");
		sb.append("{m_DecisionReportItems = ").append(m_DecisionReportItems);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Serial version UID.
	 */
	private static final long serialVersionUID = -8328044848069483852L;
}
