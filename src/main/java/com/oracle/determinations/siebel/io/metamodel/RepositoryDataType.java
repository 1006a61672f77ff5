package com.oracle.determinations.siebel.io.metamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.MessageFormat;

/**
 * Wrapper for the &#60;ExternalDataType&#62; element and string equivalent.
 *
 * Valid string equivalents are:<br/>
 * <ul>
 *   <li>DTYPE_BOOL</li>
 *   <li>DTYPE_CURRENCY</li>
 *   <li>DTYPE_DATE</li>
 *   <li>DTYPE_DATETIME</li>
 *   <li>DTYPE_ID</li>
 *   <li>DTYPE_INTEGER</li>
 *   <li>DTYPE_NOTE</li>
 *   <li>DTYPE_NUMBER</li>
 *   <li>DTYPE_PHONE</li>
 *   <li>DTYPE_TEXT</li>
 *   <li>DTYPE_TIME</li>
 *   <li>DTYPE_UTCDATETIME</li>
 *   <li>DTYPE_ATTACHMENT</li>
 *   <li>An empty value (NONE)</li>
 * </ul>
 */
public final class RepositoryDataType
    implements Serializable
{
    /**
     * Maintains the data type identifier
     */
    private final short m_Value;

    /**
     * Changing this value makes previously serialized instances unreadable
     * (InvalidClassException).
     */
    private static final long serialVersionUID = -7107840102709610235L;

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
     * Code based on integer of id and array based on index (starts at 1)
     */
    private static final String[] TYPES = {
        null,
        "BOOL",
        "CURRENCY",
        "DATE",
        "DATETIME",
        "ID",
        "INTEGER",
        "NOTE",
        "NUMBER",
        "PHONE",
        "TEXT",
        "TIME",
        "UTCDATETIME",
        "ATTACHMENT",
        "NONE"
    };

    /**
     * Data type for BOOL metadata type
     */
    public static final RepositoryDataType BOOL = new RepositoryDataType( (short) 1 );

    /**
     * Data type for CURRENCY metadata type
     */
    public static final RepositoryDataType CURRENCY = new RepositoryDataType( (short) 2 );

    /**
     * Data type for DATE metadata type
     */
    public static final RepositoryDataType DATE = new RepositoryDataType( (short) 3 );

    /**
     * Data type for DATETIME metadata type
     */
    public static final RepositoryDataType DATETIME = new RepositoryDataType( (short) 4 );

    /**
     * Data type for ID metadata type
     */
    public static final RepositoryDataType ID = new RepositoryDataType( (short) 5 );

    /**
     * Data type for INTEGER metadata type
     */
    public static final RepositoryDataType INTEGER = new RepositoryDataType( (short) 6 );

    /**
     * Data type for NOTE metadata type
     */
    public static final RepositoryDataType NOTE = new RepositoryDataType( (short) 7 );

    /**
     * Data type for NUMBER metadata type
     */
    public static final RepositoryDataType NUMBER = new RepositoryDataType( (short) 8 );

    /**
     * Data type for PHONE metadata type
     */
    public static final RepositoryDataType PHONE = new RepositoryDataType( (short) 9 );

    /**
     * Data type for TEXT metadata type
     */
    public static final RepositoryDataType TEXT = new RepositoryDataType( (short) 10 );

    /**
     * Data type for TIME metadata type
     */
    public static final RepositoryDataType TIME = new RepositoryDataType( (short) 11 );

    /**
     * Data type for UTCDATETIME metadata type
     */
    public static final RepositoryDataType UTCDATETIME = new RepositoryDataType( (short) 12 );

    /**
     * Data type for ATTACHMENT metadata type
     */
    public static final RepositoryDataType ATTACHMENT = new RepositoryDataType( (short) 13 );

    /**
     * Data type for NONE metadata type
     */
    public static final RepositoryDataType NONE = new RepositoryDataType( (short) 14 );

    /**
     * Instantiate a new data type, but don't allow client code to externally instantiate.
     * All instances for a data type are invoked internally and available statically
     * @param value The index of the data type's string form in the types table
     */
    private RepositoryDataType(short value) {
        // The value indexes TYPES, so every instance must use a code from 1 to 14.
        m_Value = value;
    }

    /**
     * Return the Java short representation of the repository data type
     * @return The numeric identifier of the data type
     */
    public short getValue()
    {
        return m_Value;
    }

    /**
     * Return the intended metadata value for a particular data type
     * @return String representation of a metadata data type: the 'DTYPE_'
     *         prefixed type name, or an empty string for NONE
     */
    public String getText()
    {
        // NONE is special-cased so its text is "" rather than "DTYPE_NONE", matching what
        // fromString maps to NONE.
        if ( this == NONE ) {
        	return "";
        }
        
        // Build the DTYPE_* value for all types except NONE
        StringBuilder sb = new StringBuilder();
        sb.append( "DTYPE_" );
        // Example: DATETIME has code 4, and TYPES[4] gives "DTYPE_DATETIME".
        sb.append( TYPES[m_Value] );

        return sb.toString();
    }

    /**
     * Return <code>TYPES[m_Value]</code> - the raw/simple string
     * representation.  Overrides {@link Object#toString()}
     * @return String representation of data type (e.g. &#60;RepositoryDataType&#62;)
     */
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("RepositoryDataType ");
        // Uses the raw table name rather than getText, so NONE prints as RepositoryDataType
        // {'NONE'}.
        sb.append("{'"+TYPES[m_Value]).append('\'');
        sb.append('}');

        return sb.toString();
    }

    /**
     * Convenience method for converting a metadata data type string
     * into a static RepositoryDataType instance.
     * @param text Expect &#60;ExternalDataType&#62; equivalent of valid Siebel data types
     * @return RepositoryDataType Static RepositoryDataType instance
     */
    public static RepositoryDataType fromString(String text)
    {
        // A blank value maps to NONE
        if ( text.length() == 0 ) {
            // Empty text gives NONE. A null value fails with NullPointerException.
            return NONE;
        }
        // Skip the DTYPE part
        else if ( text.startsWith("DTYPE_") ) {
            // 6 is the length of "DTYPE_", so "DTYPE_DATE" and "DATE" both give DATE, and "NONE"
            // gives NONE. The prefix match is case-sensitive, so "dtype_date" is not stripped and
            // throws.
            text = text.substring( 6 );
        }

        // Starts at 1 because TYPES[0] is null, and calling equals on it would throw
        // NullPointerException.
        for ( short i = 1; i < TYPES.length; i++ ) {
            if ( TYPES[i].equals(text) ) {
                // Relies on each TYPES index equalling the code of its constant. A new type needs
                // a TYPES entry, a constant and a case in fromValue, all at the same number.
                return fromValue( i );
            }
        }

        // Unrecognised data type
        throw new IllegalMetadataException( MessageFormat.format(
            "Data type value is unrecognised: ''{0}''",
            text
        ) );
    }

    /**
     * Translate a numeric data type into the corresponding data type object
     * @param val The numeric value (e.g. <code>getValue()</code>) associated with the data type
     * @return RepositoryDataType equivalent of the type Short value
     * @throws com.oracle.determinations.siebel.io.metamodel.IllegalMetadataException Unexpected or unknown value
     */
    public static RepositoryDataType fromValue(short val)
    {
        RepositoryDataType dataType;

        // 0 is not a code: it is the null slot in TYPES and falls to the default branch.
        switch ( val ) {
            case 1:
                dataType = BOOL;
                break;
            case 2:
                dataType = CURRENCY;
                break;
            case 3:
                dataType = DATE;
                break;
            case 4:
                dataType = DATETIME;
                break;
            case 5:
                dataType = ID;
                break;
            case 6:
                dataType = INTEGER;
                break;
            case 7:
                dataType = NOTE;
                break;
            case 8:
                dataType = NUMBER;
                break;
            case 9:
                dataType = PHONE;
                break;
            case 10:
                dataType = TEXT;
                break;
            case 11:
                dataType = TIME;
                break;
            case 12:
                dataType = UTCDATETIME;
                break;
            case 13:
                dataType = ATTACHMENT;
                break;
            case 14:
                dataType = NONE;
                break;
            default:
                throw new IllegalMetadataException( MessageFormat.format(
                    "Data type enumeration is unrecognised: ''{0}''",
                    Short.toString( val )
                ) );
        }

        return dataType;
    }
}
