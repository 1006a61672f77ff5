/*
 * Streaming XML writer: open the document, nest start and end elements with attributes and text,
 * end the document and flush, then toString yields the written markup.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.local.xml;

public interface HaleyXmlWriter
{
	public void close();
	
	public void flush();
	
	public void writeStartDocument();
	
	public void writeEndDocument();
	
	public void writeStartElement(String name);
	
	public void writeEndElement();
	
	public void writeText(String text);
	
	public void writeAttribute(String name, String value);
	
	public String toString();
}
