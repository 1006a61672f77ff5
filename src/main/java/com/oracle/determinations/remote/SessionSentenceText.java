package com.oracle.determinations.remote;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Type-safe enumeration used to indicate sentence text traversal value in an engine session.
 */
public final class SessionSentenceText
    implements Serializable
{
    /** Include */
    public static final SessionSentenceText INCLUDE = new SessionSentenceText((byte)1, "Include");
    /** Never include */
    public static final SessionSentenceText EXCLUDE = new SessionSentenceText((byte)2, "Exclude");
    private static final long serialVersionUID = 6997392949463441425L;
    /** The inner value */
    private final transient byte m_Value;
    /** The inner String */
    private final String m_Text;

    /** Private Constructor */
    private SessionSentenceText(byte value, String text)
    {
        m_Value = value;
        m_Text = text;
    }

    /**
     * @return Returns the flag.
     */
    public byte getFlag()
    {
        // 1 for INCLUDE, 2 for EXCLUDE.
        return m_Value;
    }

    /**
     * @return a String representation of sentence text mode
     */
    public String getName()
    {
        return m_Text;
    }

    /**
     * Returns a description of the enumeration.
     *
     * @return enumeration type description
     */
    public String toString()
    {
        return "SessionSentenceText {" + m_Text + '}';
    }

    /**
     * Returns the sentence text mode matching the given name.
     *
     * @param value The String representation of sentence text mode
     * @return SessionSentenceText value corresponding to the name passed, or <code>null</code> if none matches
     */
    public static SessionSentenceText getSentenceTextMode(String value) {
        // Case-insensitive match. A null or unrecognised value returns null, since
        // equalsIgnoreCase(null) is false.
        if (INCLUDE.m_Text.equalsIgnoreCase(value))
            return INCLUDE;
        else if (EXCLUDE.m_Text.equalsIgnoreCase(value))
            return EXCLUDE;
        return null;
    }

    /**
     * m_Value is transient and is not restored on deserialization. Matching on the text returns
     * the shared constant, which keeps the flag and identity comparisons with == intact.
     */
    private Object readResolve()
        throws ObjectStreamException
    {
        if (m_Text.equals(INCLUDE.m_Text))
            return INCLUDE;
        if (m_Text.equals(EXCLUDE.m_Text))
            return EXCLUDE;

        // Any serialized text other than the two known names is rejected.
        throw new InvalidObjectException("Unknown enumeration value deserialized");
    }
}
