/*
 * Pull-style XML reader: supply one source through a read overload, step through events with
 * hasNext and next, query the current event's name, attributes or text, then close.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.local.xml;

import java.io.InputStream;
import java.io.Reader;

public interface HaleyXmlReader
{
	public void read(InputStream is);

	public void read(Reader reader);

	public int next();
	
	public String getElementText();
	
	public boolean hasNext();
	
	public void close();

	public boolean isStartElement();
	
	public String getAttributeValue(String name);

	public String getAttributeValue(int i);

	public int getAttributeCount();

	public int getEventType();
	
	public String getText();
	
	public boolean hasText();
	
	public String getLocalName();
	
	public boolean hasName();
}
