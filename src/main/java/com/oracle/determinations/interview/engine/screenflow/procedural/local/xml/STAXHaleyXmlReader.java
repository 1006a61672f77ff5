/*
 * Adapts a StAX XMLStreamReader to HaleyXmlReader. read builds the underlying stream reader from a
 * byte or character source, and the other methods delegate to it, rethrowing checked
 * XMLStreamException as UncheckedXmlException. The reader field is the shared state, so read must
 * be called first and only once per instance.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.local.xml;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class STAXHaleyXmlReader implements HaleyXmlReader
{
	/**
	 * Stays null until read succeeds, so any other method called earlier hits a null reference.
	 */
	private XMLStreamReader reader = null;

	@Override
	public void read(InputStream is)
	{
		// A second read is refused so one instance never switches source partway through a parse.
		if (reader != null)
		{
			throw new UncheckedXmlException("Reader already initialised with source.");
		}
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// do not resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try
		{
			reader = factory.createXMLStreamReader(is);
		}
		catch (XMLStreamException e)
		{
			throw new UncheckedXmlException("Unable to create reader.", e);
		}
	}

	@Override
	public void read(Reader isr)
	{
		if (reader != null)
		{
			throw new UncheckedXmlException("Reader already initialised with source.");
		}
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// do not resolve external entities
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		try
		{
			reader = factory.createXMLStreamReader(isr);
		}
		catch (XMLStreamException e)
		{
			throw new UncheckedXmlException("Unable to create reader.", e);
		}
	}

	/**
	 * Encodes with the platform default charset, since String.getBytes is called without one.
	 */
	public static byte[] getBytes(String interviewArchive)
	{
		return interviewArchive.getBytes();
	}
	
	@Override
	public int next()
	{
		try
		{
			// Wrapping lets callers step through events without declaring checked exceptions.
			return reader.next();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public String getElementText()
	{
		try
		{
			return reader.getElementText();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public boolean hasNext()
	{
		try
		{
			return reader.hasNext();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void close()
	{
		try
		{
			reader.close();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public boolean isStartElement()
	{
		return reader.isStartElement();
	}
	
	@Override
	public String getAttributeValue(int attribute)
	{
		// The index runs from 0 to getAttributeCount() - 1 on the current start element.
		return reader.getAttributeValue(attribute);
	}
	
	@Override
	public String getAttributeValue(String attributeName)
	{
		// A null namespace URI makes StAX match the attribute by local name without checking its
		// namespace.
		return reader.getAttributeValue(null, attributeName);
	}

	@Override
	public int getAttributeCount()
	{
		return reader.getAttributeCount();
	}

	@Override
	public int getEventType()
	{
		return reader.getEventType();
	}

	@Override
	public String getText()
	{
		return reader.getText();
	}

	@Override
	public boolean hasText()
	{
		return reader.hasText();
	}

	@Override
	public String getLocalName()
	{
		return reader.getLocalName();
	}

	@Override
	public boolean hasName()
	{
		return reader.hasName();
	}

}
