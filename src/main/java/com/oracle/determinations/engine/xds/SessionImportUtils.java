/*
 * Imports a session from XML by moving the reader to the first start element, then picking a
 * legacy or current importer from that element's namespace.
 */
package com.oracle.determinations.engine.xds;

import com.oracle.determinations.engine.Session;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class SessionImportUtils
{
	private SessionImportUtils()
	{
	}

	public static void importSession(Session session, XMLStreamReader reader) throws XMLStreamException
	{
		int event;

		// Begins at the current event, so a reader already on the root element is used as is.
		for(event = reader.getEventType(); true; event = reader.next())
		{
			if (event == XMLStreamConstants.START_ELEMENT || event == XMLStreamConstants.END_DOCUMENT)
				break;
		}

		if (event == XMLStreamConstants.START_ELEMENT)
		{
			String uri = reader.getNamespaceURI();
			// A null or unlisted namespace uses the current importer; reaching end of document
			// first imports nothing.
			if (uri != null && 
				( uri.startsWith("http://haley.com/") || 
				  uri.startsWith("http://ruleburst.com/") ||
				  uri.startsWith("http://oracle.com/determinations/engine/relational/") ) )
				new LegacySessionImporter().readSessionData(reader, session);
			else 
				new SessionImporter().readSessionData(reader, session);
		}
	}
}
