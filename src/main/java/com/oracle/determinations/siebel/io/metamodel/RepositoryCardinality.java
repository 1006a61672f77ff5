package com.oracle.determinations.siebel.io.metamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Wrapper for the &#60;Cardinality&#62; element of a <em>repository integration
 * component</em> element.  See also {@link com.oracle.determinations.siebel.io.metamodel.RepositoryDataType}.<br/>
 * <ul>
 *   <li>Blank</li>
 *   <li>One</li>
 *   <li>One or More</li>
 *   <li>Zero or One</li>
 *   <li>Zero or More</li>
 * </ul>
 */
public final class RepositoryCardinality
    implements Serializable
{
    /**
     * Blank cardinality constant
     */
    public static final RepositoryCardinality BLANK = new RepositoryCardinality( (short) 0 );

    /**
     * One cardinality constant
     */
    public static final RepositoryCardinality ONE = new RepositoryCardinality( (short) 1 );

    /**
     * One or more cardinality constant
     */
    public static final RepositoryCardinality ONE_OR_MORE = new RepositoryCardinality( (short) 2 );

    /**
     * Zero or one cardinality constant
     */
    public static final RepositoryCardinality ZERO_OR_ONE = new RepositoryCardinality( (short) 3 );

    /**
     * Zero or more cardinality constant
     */
    public static final RepositoryCardinality ZERO_OR_MORE = new RepositoryCardinality( (short) 4 );

    // /// Private Fields ///

    /**
     * Maintains the code for this constant (e.g. 0, 1, 2, etc.)
     */
    private final short m_Value;

    /**
     * Changing this value makes previously serialized instances unreadable
     * (InvalidClassException).
     */
    private static final long serialVersionUID = -1352140917771793229L;

    // Used for serialisation - used to keep the same reference across deserialisations
    // for common/static instances
    private Object readResolve()
            throws ObjectStreamException
    {
        // Maps the code back to the shared constant so == holds after deserialisation. An unknown
        // code in the stream throws IllegalMetadataException.
        return fromValue(m_Value);
    }

    /**
     * Private constructor - objects are statically available
     * @param value A numeric representation of the Cardinality
     */
    private RepositoryCardinality(short value)
    {
        m_Value = value;
    }

    /**
     * Return the 0, 1, 2, etc. value for this RepositoryCardinality constant
     * @return short integer
     */
    public short getValue()
    {
        return m_Value;
    }

    /**
     * Return the String (e.g. &#60;Cardinality&#62;) representation for this constant.  See
     * class-level documentation for valid values.
     * @return The text representation of the instance
     */
    public String getText()
    {
        // These texts are the exact inverse of fromString, so all five constants round-trip, BLANK
        // through "".
        String val = null;
        switch ( m_Value ) {
            case 0:
                val = "";
                break;
            case 1:
                val = "One";
                break;
            case 2:
                val = "One or More";
                break;
            case 3:
                val = "Zero or One";
                break;
            case 4:
                val = "Zero or More";
                break;
            default:
                // Only reached for a code outside 0 to 4, which no constructor call here uses.
                throw new IllegalMetadataException( MessageFormat.format(
                    "Cardinality enumeration is unrecognised: ''{0}''",
                    Short.toString( m_Value )
                ) );
        }

        return val;
    }

    /**
     * Return the corresponding Cardinality object for a numeric value
     * between 0 and 4
     * @param val A numeric value between 0 and 4 specifying the cardinality instance wanted
     * @return The RepositoryCardinality
     * @throws com.oracle.determinations.siebel.io.metamodel.IllegalMetadataException Unexpected or unknown value
     */
    public static RepositoryCardinality fromValue(short val)
    {
        RepositoryCardinality cardinality;

        // Codes 0 to 4 match the constants' constructor arguments. A new cardinality needs a
        // constant plus a case here, in getText and in fromString.
        switch ( val ) {
            case 0:
                cardinality = BLANK;
                break;
            case 1:
                cardinality = ONE;
                break;
            case 2:
                cardinality = ONE_OR_MORE;
                break;
            case 3:
                cardinality = ZERO_OR_ONE;
                break;
            case 4:
                cardinality = ZERO_OR_MORE;
                break;
            default:
                throw new IllegalMetadataException( MessageFormat.format(
                    "Cardinality enumeration is unrecognised: ''{0}''",
                    Short.toString( val )
                ) );
        }

        return cardinality;
    }

    /**
     * Return the corresponding cardinality object for a string value.
     * See also class-level documentation for valid values.
     * @param val A String value representing a RepositoryCardinality. Expects an empty
     *            string or one of: One, One or More, Zero or One or Zero or More
     * @return The RepositoryCardinality instance (e.g. ZERO_OR_MORE)
     * @throws IllegalMetadataException Unexpected or unknown value
     */
    public static RepositoryCardinality fromString(String val)
    {
        RepositoryCardinality cardinality;

        // A null value fails with NullPointerException. Matching is exact and case-sensitive, so
        // "one" or "One " throws.
        if ( val.length() == 0 ) {
            cardinality = BLANK;
        }
        else if ( "One".equals(val) ) {
            cardinality = ONE;
        }
        else if ( "One or More".equals(val) ) {
            cardinality = ONE_OR_MORE;
        }
        else if ( "Zero or One".equals(val) ) {
            cardinality = ZERO_OR_ONE;
        }
        else if ( "Zero or More".equals(val) ) {
            cardinality = ZERO_OR_MORE;
        }
        else {
            throw new IllegalMetadataException( MessageFormat.format(
                "Cardinality value is unrecognised: ''{0}''",
                val
            ) );
        }

        return cardinality;
    }

    /**
     * Convert the cardinality to a string
     * @return String representation of the cardinality (e.g. &#60;RepositoryCardinality&#62;)
     */
    @Override
    public String toString()
    {
        // Example: ONE_OR_MORE prints as RepositoryCardinality {'One or More'}.
        StringBuffer sb = new StringBuffer();
        sb.append( "RepositoryCardinality " );
        sb.append( "{'" ).append( getText() ).append( '\'' );
        sb.append( '}' );

        return sb.toString();
    }
}
