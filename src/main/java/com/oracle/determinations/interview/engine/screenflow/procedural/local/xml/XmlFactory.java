/*
 * Creates a fresh StAX-backed reader or writer on each call, returned behind the HaleyXmlReader
 * and HaleyXmlWriter interfaces.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.local.xml;

public class XmlFactory
{
	public static HaleyXmlWriter createNewWriter()
	{
		HaleyXmlWriter ruleBurstXmlWriter = new STAXHaleyXmlWriterImpl();
		return ruleBurstXmlWriter;
	}
	
	public static HaleyXmlReader createNewReader()
	{
		HaleyXmlReader ruleBurstXmlReader = new STAXHaleyXmlReader();
		return ruleBurstXmlReader;
	}
}
