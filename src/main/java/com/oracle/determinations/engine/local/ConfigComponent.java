/*
 * Maps configuration component kinds between the byte codes 1 to 3 and their text names, in both
 * directions.
 */
package com.oracle.determinations.engine.local;

/**
 *
 * ConfigComponent is a class that implements all valid values
 * for component parameter of the configuration method of the
 * engine
 */
public final class ConfigComponent {
    public static final byte CUSTOM_FUNCTION = 1;

    public static final byte FORMATTER = 2;

    public static final byte INFERENCING_LISTENER = 3;

    /**
     * Equals the highest component code, so valid codes run from 1 up to this value.
     */
    public static final int MAX_COMPONENT_ID = 3;

    public static final String CUSTOM_FUNCTION_STRING = "custom-function";

    public static final String FORMATTER_STRING = "formatter";

    public static final String INFERENCING_LISTENER_STRING = "inferencing-listener";

    private ConfigComponent() {
    }

    /**
     * Matching ignores case, so FORMATTER and formatter both give 2; unknown text throws
     * IllegalArgumentException, and null throws NullPointerException from the first
     * equalsIgnoreCase call.
     */
    public static byte fromString ( String componentString ) throws IllegalArgumentException{
        if ( componentString.equalsIgnoreCase ( CUSTOM_FUNCTION_STRING ) ) {
            return CUSTOM_FUNCTION;
        }
        if ( componentString.equalsIgnoreCase ( FORMATTER_STRING ) ) {
            return FORMATTER;
        }
        if ( componentString.equalsIgnoreCase ( INFERENCING_LISTENER_STRING ) ) {
            return INFERENCING_LISTENER;
        }
        throw new IllegalArgumentException ( "Invalid configuration component string: " + componentString );
    }

    /**
     * Inverse of fromString, returning the lower-case name; any code other than 1, 2 or 3,
     * including 0, throws IllegalArgumentException.
     */
    public static String toString ( byte component ) throws IllegalArgumentException{
        switch ( component ) {
            case CUSTOM_FUNCTION :
                return CUSTOM_FUNCTION_STRING;
            case FORMATTER:
                return FORMATTER_STRING;
            case INFERENCING_LISTENER :
                return INFERENCING_LISTENER_STRING ;
            default:
                throw new IllegalArgumentException ( "Custom component type is invalid: " + component );
        }
    }

}
