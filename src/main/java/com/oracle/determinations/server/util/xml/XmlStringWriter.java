package com.oracle.determinations.server.util.xml;

import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;

import java.util.List;

/**
 * This is a helper class to write out pretty xml to a string buffer
 */
public final class XmlStringWriter
{
    private StringBuffer buf;
    private XMLStringBufferWriter xw;
    private String prefix = null;

    /**
     * Creates a new XmlStringWriter object using an intenal buffer and use of line feeds and indenting.
     */
    public XmlStringWriter()
    {
        this(new StringBuffer(), true);
    }

    /**
     * Creates a new XmlStringWriter object using the specified buffer and use of line feeds and indenting.
     * @param buffer
     */
    public XmlStringWriter(final StringBuffer buffer)
    {
        this(buffer, true);
    }

    /**
     * Creates a new XmlStringWriter object using the specified buffer.
     * @param buffer
     * @param autoLineFeedAndIndent
     */
    public XmlStringWriter(final StringBuffer buffer, final boolean autoLineFeedAndIndent)
    {
        this.buf = buffer;
        // The XML writer appends to the same buffer this class exposes, so toString, getBuffer and
        // rawWrite all see what it has written.
        this.xw = new XMLStringBufferWriter(this.buf, autoLineFeedAndIndent);
    }

    /**
     * Sets the current namespace prefix that should be used when writing out element
     * and attribute names.
     * @param currentPrefix
     */
    public void setCurrentPrefix(final String currentPrefix)
    {
        this.xw.setCurrentPrefix(currentPrefix);
        // A copy of the prefix is kept here so getCurrentPrefix can return it without asking the
        // XML writer. It stays null until this is first called.
        this.prefix = currentPrefix;
    }

    /**
     * Returns the current namespace prefix.
     * @return
     */
    public String getCurrentPrefix()
    {
        return this.prefix;
    }

    /**
     * This writes out a complete element.
     * @param elementName
     * @param data
     */
    public void writeElement(final String elementName, final String data)
    {
        xw.writeElement(elementName, data);
    }

    /**
     * This writes out a complete element.
     * @param elementName
     * @param attributes
     * @param data
     */
    public void writeElement(final String elementName, final XmlAttributes attributes, final String data)
    {
        this.writeElement(elementName, attributes.getAttrs(), attributes.getVals(), data);
    }

    /**
     * This writes out a complete element.
     * @param elementName
     * @param attributeNames
     * @param attributeValues
     * @param data
     */
    public void writeElement(final String elementName, final List attributeNames, final List attributeValues, final String data)
    {
        // Checked before any copying, so a mismatch throws and nothing is written. Empty lists
        // pass and write an element with no attributes.
        if (attributeNames.size() != attributeValues.size())
        {
            throw new DeterminationsServerSerializationException("The number of specified xml attributes does not match the number of values.");
        }
        String[] attrs = new String[attributeNames.size()];
        String[] vals = new String[attributeNames.size()];
        for (int i = 0; i < attributeNames.size(); i++)
        {
            // Each name and value is written as its toString() form, so no element of either list
            // may be null.
            attrs[i] = attributeNames.get(i).toString();
            vals[i] = attributeValues.get(i).toString();
        }
        this.writeElement(elementName, attrs, vals, data);
    }

    /**
     * This writes out a complete element.
     * @param elementName
     * @param attributeNames
     * @param attributeValues
     * @param data
     */
    public void writeElement(final String elementName, final String[] attributeNames, final String[] attributeValues, final String data)
    {
        xw.writeElement(elementName, attributeNames, attributeValues, data);
    }

    /**
     * This writes out an open element.
     * @param elementName
     */
    public void openElement(final String elementName)
    {
        xw.openElement(elementName);
    }

    /**
     * This writes out an open element.
     * @param elementName
     * @param attributes
     */
    public void openElement(final String elementName, final XmlAttributes attributes)
    {
        this.openElement(elementName, attributes.getAttrs(), attributes.getVals());
    }

    /**
     * This writes out an open element.
     * @param elementName
     * @param attributeNames
     * @param attributeValues
     */
    public void openElement(final String elementName, final List attributeNames, final List attributeValues)
    {
        // Same rule as the List form of writeElement: sizes must match, and an empty pair writes
        // no attributes.
        if (attributeNames.size() != attributeValues.size())
        {
            throw new DeterminationsServerSerializationException("The number of specified xml attributes does not match the number of values.");
        }
        String[] attrs = new String[attributeNames.size()];
        String[] vals = new String[attributeNames.size()];
        for (int i = 0; i < attributeNames.size(); i++)
        {
            attrs[i] = attributeNames.get(i).toString();
            vals[i] = attributeValues.get(i).toString();
        }
        this.openElement(elementName, attrs, vals);
    }

    /**
     * This writes out an open element.
     * @param elementName
     * @param attributeNames
     * @param attributeValues
     */
    public void openElement(final String elementName, final String[] attributeNames, final String[] attributeValues)
    {
        xw.openElement(elementName, attributeNames, attributeValues);
    }

    /**
     * This writes out a close element.
     * @param elementName
     */
    public void closeElement(final String elementName)
    {
        xw.closeElement(elementName);
    }

    /**
     * Writes out a processing instruction.
     * @param target
     * @param data
     */
    public void writeProcessingInstruction(final String target, final String data)
    {
        try
        {
            // Any exception from the writer, checked or not, is rethrown as a
            // DeterminationsServerSerializationException with the same message and the original as
            // its cause. The same holds for the other wrapped writes below.
            xw.writeProcessingInstruction(target, data);
        }
        catch (Exception ex)
        {
            throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
        }
    }

    /**
     * This writes out a prolog.
     */
    public void writeProlog()
    {
        try
        {
            xw.writeProlog();
        }
        catch (Exception ex)
        {
            throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
        }
    }

    /**
     * This writes out a string.
     * @param data
     */
    public void writeString(final String data)
    {
        try
        {
            xw.writeString(data);
        }
        catch (Exception ex)
        {
            throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
        }
    }

    /**
     * This writes out a CDATA string.
     * @param data
     */
    public void writeCData(final String data)
    {
        try
        {
            xw.writeCData(data);
        }
        catch (Exception ex)
        {
            throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns the underlying buffer as a string.
     * @return
     */
    @Override
    public String toString()
    {
        return this.buf.toString();
    }

    /**
     * Returns the underlying buffer.
     * @return
     */
    public StringBuffer getBuffer()
    {
        return this.buf;
    }

    /**
     * Appends the contents of the string without performing any validation.
     * @param data
     */
    public void rawWrite(final String data)
    {
        // Goes straight into the shared buffer without the XML writer. No escaping, prefix or
        // indenting is applied, so the caller must supply well-formed text.
        this.buf.append(data);
    }

    /**
     * Appends the contents of the specified xmlstringwriter without performing any validation.
     * @param xmlstringWriter
     */
    public void rawWrite(final XmlStringWriter xmlstringWriter)
    {
        // Copies the other writer's text as it is now. Later writes to that writer do not show up
        // here.
        this.buf.append(xmlstringWriter.toString());
    }
}
