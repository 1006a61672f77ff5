package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.DataSession;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/** <p/>
 * Implementation of the {@link DataModelImporter} that discards the entire serialized IO XML Data Document payload.
 *
 */
public final class NullImporter implements DataModelImporter, Serializable
{

    // ------------- static members ---------------------

    public static final NullImporter INSTANCE = new NullImporter();

    // ------------- constructors / initializers ---------------------

    private NullImporter()
    {
    }

    // ------------- public methods ---------------------

    /** {@inheritDoc} */
    public void parse(String xmlData, DataSession session) throws XMLStreamException
    {

    }

    /** {@inheritDoc} */
    public void parse(XMLStreamReader reader, DataSession session) throws XMLStreamException
    {

    }

    // ------------- private methods ---------------------
    
    /**
     * Ensures this class is a singleton even when serialized
     *
     */
    private Object readResolve() throws ObjectStreamException
    {
        // Deserialization builds a fresh object first; returning INSTANCE discards it, so identity
        // checks against INSTANCE still hold after a round trip. The class has no fields, so
        // nothing is lost.
        return INSTANCE;
    }


    // ------------- Serializable ---------------------

    /** Version field for Serializable.
     *
     */
    private static final long serialVersionUID = -7427523901617700865L;
}
