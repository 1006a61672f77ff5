package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataSession;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** <p/>
 * Instructs an implementor to parse serialized IO XML Data Document XML content, and load a {@link DataSession},
 * containing {@link com.oracle.determinations.siebel.io.data.DataInstance} nodes, that mirror the data delivered for
 * each {@link com.oracle.determinations.siebel.io.data.DataObjectType}.
 *
 */
public interface DataModelImporter
{

    /** Parses serialized XML data into the specified {@link DataSession}. */
    public abstract void parse(String xmlData, DataSession session) throws XMLStreamException;

    /**
     * Parses serialized XML data into the specified {@link DataSession}, using the passed {@link XMLStreamReader} to provide the cursor.
     *
     */
    public abstract void parse(XMLStreamReader reader, DataSession session) throws XMLStreamException;
}
