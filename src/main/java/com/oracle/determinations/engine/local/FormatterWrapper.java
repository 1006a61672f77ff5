/*
 * Chooses how an attribute value is turned into text for a session. The optional Formatter is used
 * when it reports it can handle the value, through canFormatTemporal for temporal values and
 * canFormatType otherwise. In every other case the text trivial formatter is used. The static
 * formatValue reaches the wrapper held by the session.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Formatter;
import com.oracle.determinations.engine.TrivialFormatter;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.TemporalValue;

import java.io.Serializable;

/***************************************************************************************************
 * FormatterWrapper is a wrapper class around {@link Formatter} functionality.
 */
public final class FormatterWrapper implements Serializable
{
    private static final long serialVersionUID = -7470909010909410354L;

    /**
     * Null until setFormatter is called; while null, every value goes to the trivial formatter.
     */
    private Formatter m_Formatter;
    private TrivialFormatter trivialFormatter = TrivialFormatter.TEXT_INSTANCE;

    protected FormatterWrapper()
    {
    }

    public Formatter getFormatter()
    {
        return m_Formatter;
    }
    
    public boolean setFormatter(Formatter newFormatter)
    {
        Formatter oldFormatter = m_Formatter;
        m_Formatter = newFormatter;
        // Reports a change by identity, so setting the same object again returns false.
        return oldFormatter != newFormatter;
    }

    protected String formatValue(byte type, Object value, LocalAttribute localAttr)
    {
        Formatter formatter = m_Formatter;
        // Translate the formatter's capabilities

        boolean formattable;

        // Example: a formatter that can format the type but not temporal values sends a temporal
        // value to the trivial formatter.
        if (value instanceof TemporalValue)
            formattable=((formatter!=null) && formatter.canFormatTemporal());
        else
            formattable=((formatter!=null) && formatter.canFormatType(type));

        // Null and Uncertain values are passed unchanged to whichever formatter was chosen, which
        // then decides their text.
        if (value == null ||
            value == Uncertain.INSTANCE)
        {
            if (formattable)
                return formatter.getFormattedValue(type, value, localAttr);

            return trivialFormatter.getFormattedValue(type, value, localAttr);
        }

        // Format the value

        if (formattable)
            return formatter.getFormattedValue(type, value, localAttr);

        return trivialFormatter.getFormattedValue(type, value, localAttr);
    }

    public static String formatValue(LocalSession session, byte type, Object value, LocalAttribute localAttr)
    {
        return session.getFormatterWrapper().formatValue(type, value, localAttr);
    }

}
