/*
 * A DataModelExporter that writes nothing. The string form returns an empty string and the stream
 * form leaves the writer untouched. It is used through the single INSTANCE.
 */
package com.oracle.determinations.siebel.io.data.exporter;

import com.oracle.determinations.siebel.io.data.DataSession;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A dummy exporter.
 *
 */
public final class NullExporter implements DataModelExporter, Serializable
{
    public static final NullExporter INSTANCE = new NullExporter();

    private static final long serialVersionUID = 2233479407292801727L;

    private NullExporter()
    {
    }

    @Override
    public String generate(DataSession session) throws XMLStreamException
    {
        return "";
    }

    @Override
    public void generate(XMLStreamWriter writer, DataSession session) throws XMLStreamException
    {
        // nothing
    }

    /**
     * Deserialization hands back the shared INSTANCE instead of a new copy, keeping it the only
     * instance.
     */
    private Object readResolve() throws ObjectStreamException
    {
        return INSTANCE;
    }
}
