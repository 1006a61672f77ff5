package com.oracle.determinations.engine;

/**
 * Type codes for Haley rule attributes.
 */
public final class AttributeType {

    /**
     * The type code for Boolean properties.
     */
    public static final byte BOOLEAN = 0x01;
    /**
     * This is an alias with the same bit as BOOLEAN, so it cannot also be a case label in
     * toString.
     */
    public static final byte STATEMENT = 0x01;

    /**
     * The type code for text properties.
     */
    public static final byte TEXT = 0x02;

    /**
     * The type code for numeric (non-monetary) properties.
     */
    public static final byte NUMBER = 0x04;

    /**
     * The type code for monetary properties.
     */
    public static final byte CURRENCY = 0x08;

    /**
     * The type code for date properties.
     */
    public static final byte DATE = 0x10;

    /**
     * The type code for date-time properties.
     */
    public static final byte DATETIME = 0x40;

    /**
     * The type code for time-of-day properties.
     */
    public static final byte TIME_OF_DAY = (byte)0x80;

    /**
     * The type code for number or currency (for formatting purposes).
     */
    public static final byte NUMBER_OR_CURRENCY = NUMBER|CURRENCY;

    /**
     * The type code for relationships.
     */
    public static final byte RELATIONSHIP = 0x20;

    /**
     * The type code for a variable.
     */
    public static final byte VARIABLE = (byte)0xFF;

    /**
     * The type code signifying a date or a datetime.
     */
    public static final byte DATE_OR_DATETIME = (byte)(DATE | DATETIME);


    /**
     * This class is not to be instantiated.
     */
    private AttributeType() { }  //AttributeType


    /**
     * Convert a string to a Haley type.
     *
     * @param v The string from which to derive the Haley type.
     *
     * @return The Haley type encoded by the string as a byte.
     */
    public static byte fromString( final String v ) {
        // Matching is case-insensitive and covers only the single-bit types. STATEMENT, VARIABLE
        // and compound names are not accepted. Null or any other text throws
        // IllegalArgumentException.
        if( "boolean".equalsIgnoreCase(v) ) {
            return BOOLEAN;
        }
        if( "text".equalsIgnoreCase(v) ) {
            return TEXT;
        }
        if( "number".equalsIgnoreCase(v) ) {
            return NUMBER;
        }
        if( "currency".equalsIgnoreCase(v) ) {
            return CURRENCY;
        }
        if( "date".equalsIgnoreCase(v) ) {
            return DATE;
        }
        if( "datetime".equalsIgnoreCase(v) ) {
            return DATETIME;
        }
        if( "time of day".equalsIgnoreCase(v) ||
            "timeofday".equalsIgnoreCase(v) ) {

            return TIME_OF_DAY;
        }
        throw new IllegalArgumentException( "Unknown type '" + v + "'" );
    }  //fromString


    /**
     * Only exact codes pass. DATE_OR_DATETIME and RELATIONSHIP return false here, even though
     * toString names DATE_OR_DATETIME.
     */
    public static boolean isValidType( final byte type ) {
        return (( BOOLEAN    == type ) ||
                ( TEXT       == type ) ||
                ( NUMBER     == type ) ||
                ( CURRENCY   == type ) ||
                ( DATE       == type ) ||
                ( DATETIME   == type ) ||
                ( TIME_OF_DAY == type ) ||
                ( NUMBER_OR_CURRENCY == type ) ||
                ( VARIABLE     == type ) );
    }  //isValidType


    public static String toString( final byte b ) {
        // RELATIONSHIP and unlisted combinations fall through to "invalid".
        switch( b ) {
            case BOOLEAN:  return "boolean";
            case TEXT:     return "text";
            case NUMBER:   return "number";
            case CURRENCY: return "currency";
            case DATE:     return "date";
            case DATETIME: return "datetime";
            case TIME_OF_DAY: return "time of day";
            case VARIABLE: return "variable";
            case DATE_OR_DATETIME: return "date or datetime";
            case NUMBER_OR_CURRENCY: return "number or currency";

            default:       return "invalid";
        }  //switch
    }  //toString


    /**
     * Test whether a property of the specified type is compatible with a
     * desired target type, i.e. whether all bits of <code>type</code> are
     * contained in <code>typeCompatibleWith</code>.
     *
     * @param type The actual type of the property.
     * @param typeCompatibleWith The type that we want to coerce the property's
     * value to.
     *
     * @return <code>true</code> if <code>type</code> can be coerced to
     * <code>typeCompatibleWith</code>; <code>false</code> if it cannot.
     */
    public static boolean isCompatible( final byte type,
                                        final byte typeCompatibleWith ) {

        // NUMBER is compatible with NUMBER_OR_CURRENCY, since 0x0C & 0x04 == 0x04, but the reverse
        // is not. Type 0 is compatible with everything.
        return ( (typeCompatibleWith & type) == type );
    }  //isCompatible


    /**
     * NUMBER or CURRENCY storage accepts NUMBER, CURRENCY and NUMBER_OR_CURRENCY values. Other
     * storage needs the value's bits to be a subset, so VARIABLE storage accepts any type.
     */
    public static boolean isAssignable( final byte storageType,
                                        final byte valueType ) {

        // some property attributes are marked to be used both as numbers and
        // as currency values. Make sure that they are assignable.
        if( storageType == NUMBER || storageType == CURRENCY ) {
            return isCompatible( valueType, NUMBER_OR_CURRENCY );
        }

        return isCompatible( valueType, storageType );
    }  //isAssignable

}  //AttributeType
