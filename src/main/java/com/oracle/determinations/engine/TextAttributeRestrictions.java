package com.oracle.determinations.engine;

import java.io.Serializable;

/**
 * The implementation of the text attribute restrictions.
 *
 */
@SuppressWarnings({ "FinalClass" })
final class TextAttributeRestrictions implements AttributeValueRestrictions, Serializable
{
    //--- FIELDS ---

    /**
     * The regular expression for this attribute.
     */
    private final String m_RegExpression;

    /**
     * The serial version UID, for serialization / deserialization.
     */
    private static final long serialVersionUID = -9211637735914974558L;

    //--- CONSTRUCTORS ---

    /**
     * Create the text attribute restriction with the given regular expression.
     *
     * @param regExpression the regular expression valid for this attribute type.
     */
    public TextAttributeRestrictions(String regExpression)
    {
        m_RegExpression = regExpression;
    }

    //--- OPERATIONS ---


    @Override
    public void doCheckInputValidation(String attrName, Object value)
        throws com.oracle.determinations.engine.exceptions.ValidationException
    {
        // A null or empty expression disables the check, and so does a null value. A non-String
        // value throws ClassCastException at the cast.
        if ((value != null) && (m_RegExpression != null) && (m_RegExpression.length() > 0))
        {
            // The pattern is compiled on every call. An invalid expression surfaces here as
            // PatternSyntaxException, not as a ValidationException.
            final java.util.regex.Pattern regEx = java.util.regex.Pattern.compile(m_RegExpression);
            // matches() requires the whole string to match, not just a substring.
            if (regEx.matcher((String) value).matches() == false)
            {
                // Throw a regular expression not matched exception.
                throw new com.oracle.determinations.engine.exceptions.ValidationException(
                    "The provided value for attribute '" + attrName + "' does not match the " +
                    "regular expression '" + m_RegExpression + "'.");
            }
        }
    }

    @Override
    public Object getMinValue()
    {
        // Not needed on text attribute restrictions.
        return null;
    }

    @Override
    public Object getMaxValue()
    {
        // Not needed on text attribute restrictions.
        return null;
    }

    @Override
    public boolean isIntegerOnly()
    {
        // Not needed on text attribute restrictions.
        return false;
    }

    @Override
    public String getRegExp()
    {
        return m_RegExpression;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }

        // Comparing getClass means only exact TextAttributeRestrictions instances can be equal.
        if ((o == null) || (getClass() != o.getClass()))
        {
            return false;
        }

        final TextAttributeRestrictions that = (TextAttributeRestrictions) o;

        return (m_RegExpression == null)
            ? that.m_RegExpression == null
            : m_RegExpression.equals(that.m_RegExpression);
    }

    @Override
    public int hashCode()
    {
        // Null-safe, and consistent with equals because only the expression is compared.
        return java.util.Objects.hashCode(m_RegExpression);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("TextAttributeRestrictions ")
          .append(" { regExpression = '").append(m_RegExpression).append("'")
          .append(" }");
        return sb.toString();
    }

}
