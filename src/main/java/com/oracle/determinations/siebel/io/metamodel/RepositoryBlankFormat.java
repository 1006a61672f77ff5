package com.oracle.determinations.siebel.io.metamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Wrapper for the OPABlank user property and its possible values
 * (See {@link com.oracle.determinations.siebel.io.metamodel.RepositoryUserProperty}):<br/>
 * <table>
 *   <tr>
 *     <th>User Property</th>
 *     <th>Valid Values</th>
 *   </tr>
 *   <tr>
 *     <td>OPABlank</td>
 *     <td>unknown | uncertain | value for default</td>
 *   </tr>
 * </table>
 */
public final class RepositoryBlankFormat
    implements Serializable
{

    /**
     * Default (empty) blank format
     */
    public static final RepositoryBlankFormat DEFAULT = new RepositoryBlankFormat( (short) 0 );

    /**
     * Unknown blank format
     */
    public static final RepositoryBlankFormat UNKNOWN = new RepositoryBlankFormat( (short) 1 );

    /**
     * Uncertain blank format
     */
    public static final RepositoryBlankFormat UNCERTAIN = new RepositoryBlankFormat( (short) 2 );

    /**
     * Indicates that this instance maintains a default value type
     */
    public static final short DEFAULT_VALUE_TYPE = 3;

    // /// Inner State Fields ///

    /**
     * Maintains the integer code for this instance
     */
    private final short m_Type;

    /**
     * Maintains the default value if this instance is maintaining a default value
     */
    private String m_DefaultValue;

    /**
     * Changing this value makes previously serialized instances unreadable
     * (InvalidClassException).
     */
    private static final long serialVersionUID = 5446376429702431456L;

    // Used for serialisation - used to keep the same reference across deserialisations
    // for common/static instances
    private Object readResolve()
        throws ObjectStreamException
    {
        // Replaces a deserialized DEFAULT, UNKNOWN or UNCERTAIN with the shared constant, so
        // comparisons by == keep working.
        if ( m_Type == DEFAULT_VALUE_TYPE ) {
            return this;
        }
        return fromType(m_Type);
    }

    /**
     * Instantiate either {@link #DEFAULT}, {@link #UNKNOWN}, etc.
     * Note. This constructor makes it so clients cannot create their own
     * blank formats.
     * @param type should be the same/valid code for a corresponding RepositoryBlankFormat
     *             instance {@link #DEFAULT}, {@link #UNKNOWN}, etc.
     */
    private RepositoryBlankFormat(short type)
    {
        // Private, so the three constants are the only instances with codes 0 to 2.
        m_Type = type;
    }

    /**
     * Instantiate a blank format with a default value
     * @param defaultValue default value used if XML column's data contains
     * a blank value
     * @throws com.oracle.determinations.siebel.io.metamodel.IllegalMetadataException The default value argument
     *                                                                                is either <code>null</code>
     *                                                                                or is empty
     */
    private RepositoryBlankFormat(String defaultValue)
    {
        // Null and empty defaults are both rejected, so an instance of type 3 always carries
        // non-empty text.
        if ( defaultValue == null ) {
            throw new IllegalMetadataException( "Default value of OPABlank user property cannot be a null value" );
        }
        else if ( defaultValue.length() == 0 ) {
            throw new IllegalMetadataException( "Default value of OPABlank user property cannot be an empty string" );
        }

        // Set the type and the default value
        m_Type = DEFAULT_VALUE_TYPE;
        m_DefaultValue = defaultValue;
    }

    /**
     * Returns a short primitive that identifies/specifies the type of this blank format
     * @return The type code of this blank format
     */
    public short getType()
    {
        return m_Type;
    }

    /**
     * Return the text representation of this blank format.
     * Valid Values:
     * <ul>
     *     <li>An empty string</li>
     *     <li>unknown</li>
     *     <li>uncertain</li>
     *     <li>Default value</li>
     * </ul>
     * @return The text representation of this blank format
     */
    public String getText()
    {
        String val = null;
        // DEFAULT yields "", which fromString rejects, so DEFAULT never results from parsing text.
        // The other three codes round-trip through fromString.
        switch ( m_Type ) {
            case 0:
                val = "";
                break;
            case 1:
                val = "unknown";
                break;
            case 2:
                val = "uncertain";
                break;
            case DEFAULT_VALUE_TYPE:
                val = m_DefaultValue;
                break;
            default:
                // Only reached for a code outside 0 to 3, which no constructor here assigns.
                throw new IllegalMetadataException( MessageFormat.format(
                    "OPABlank enumeration contains an invalid value: ''{0}''",
                    Short.valueOf( m_Type )
                ) );
        }

        return val;
    }

    /**
     * Return one of the existing constants for RepositoryBlankFormat based on the
     * numeric identifier
     * @param type The value (e.g. 0, 1 or 2) used to identify the RepositoryBlankFormat constant
     * @see #DEFAULT_VALUE_TYPE
     * @return The RepositoryBlankFormat
     * @throws IllegalMetadataException Tried to invoke this method
     *                                  with an argument equal to {@link #DEFAULT_VALUE_TYPE} or
     *                                  an unknown value
     */
    public static RepositoryBlankFormat fromType(short type)
    {
        RepositoryBlankFormat format;

        // Determine which instance to return based on the type identifier
        switch ( type ) {
            case 0:
                format = DEFAULT;
                break;
            case 1:
                format = UNKNOWN;
                break;
            case 2:
                format = UNCERTAIN;
                break;
            // Code 3 has no shared instance because each default-value instance carries its own
            // text.
            case DEFAULT_VALUE_TYPE:
                // Not possible based on the single argument form of this method (not allowed)
                throw new IllegalMetadataException( "OPABlank cannot get a static instance of a default value (type = DEFAULT_VALUE_TYPE)" );
            default:
                throw new IllegalMetadataException( MessageFormat.format(
                    "OPABlank contains an unknown type: ''{0}''", Short.toString( type )
                ) );
        }

        return format;
    }

    /**
     * Convenience method that returns the RepositoryBlankFormat instance based on a string value.
     * Implicitly handles statically available instances and for default values
     * @param val The OPABlank user property value
     * @return A RepositoryBlankFormat
     * @throws IllegalMetadataException The value is an empty string
     */
    public static RepositoryBlankFormat fromString(String val)
    {
        // Cannot store an empty default in metadata
        if ( val.length() == 0 ) {
            String message = "OPABlank user property contains an empty value. ";
            message += "Expected one of the following 'unknown', 'uncertain' or a non-empty value for a default value.";
            throw new IllegalMetadataException( message );
        }

        // Return one of the statically available constant instances based on the string value
        if ( "unknown".equals( val ) ) {
            return UNKNOWN;
        }
        else if ( "uncertain".equals( val ) ) {
            return UNCERTAIN;
        }

        // Only other option is to create an instance for a default value
        return new RepositoryBlankFormat( val );
    }

    @Override
    public String toString()
    {
        // Example: UNKNOWN prints as RepositoryBlankFormat {'unknown'} and DEFAULT as
        // RepositoryBlankFormat {''}.
        StringBuffer sb = new StringBuffer();
        sb.append( "RepositoryBlankFormat " );
        sb.append( "{'" ).append( getText() ).append( '\'' );
        sb.append( '}' );

        return sb.toString();
    }
}
