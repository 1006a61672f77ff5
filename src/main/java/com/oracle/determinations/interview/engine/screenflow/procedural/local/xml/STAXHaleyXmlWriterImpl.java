/*
 * Builds XML in memory through a StAX XMLStreamWriter that writes into a byte buffer created in
 * the constructor. Each write method delegates and rethrows XMLStreamException as
 * UncheckedXmlException. toString decodes the buffer as UTF-8, so writes must be flushed or closed
 * before the result is read.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.local.xml;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class STAXHaleyXmlWriterImpl implements HaleyXmlWriter
{
	private XMLStreamWriter xmlWriterDelegate;
	/**
	 * Always a ByteArrayOutputStream, which toString relies on when it casts this field back.
	 */
	private OutputStream outputStream;

	public STAXHaleyXmlWriterImpl()
	{
		this.outputStream = new ByteArrayOutputStream();
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		try
		{
			this.xmlWriterDelegate = factory.createXMLStreamWriter(outputStream);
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
			xmlWriterDelegate.close();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void flush()
	{
		try
		{
			xmlWriterDelegate.flush();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void writeStartDocument()
	{
		try
		{
			xmlWriterDelegate.writeStartDocument();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void writeEndDocument()
	{
		try
		{
			xmlWriterDelegate.writeEndDocument();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void writeStartElement(String name)
	{
		try
		{
			xmlWriterDelegate.writeStartElement(name);
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void writeEndElement()
	{
		try
		{
			xmlWriterDelegate.writeEndElement();
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void writeText(String text)
	{
		try
		{
			// writeCharacters escapes markup characters such as < and & instead of emitting raw
			// markup.
			xmlWriterDelegate.writeCharacters(text);
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public void writeAttribute(String name, String value)
	{
		try
		{
			// Written without a namespace or prefix, and only valid directly after a start
			// element.
			xmlWriterDelegate.writeAttribute(name, value);
		}
		catch (XMLStreamException xmlse)
		{
			throw new UncheckedXmlException(xmlse);
		}
	}

	@Override
	public String toString()
	{
		// Only bytes that have reached the buffer are decoded; data the StAX writer still holds
		// may be missing until flush or close is called.
		return new String(((ByteArrayOutputStream) outputStream).toByteArray(), StandardCharsets.UTF_8);
	}

}
