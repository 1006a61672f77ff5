package com.oracle.determinations.engine.local;

/**
 * ConfigPlatform is an object responsilbe for transfering
 * configuration relevant infomration like component
 * platform from external forms into determinations
 * internal forms and vice versa
 */
public final class ConfigPlatform {
    /**
     * A java platform
     */
    public static final byte JAVA = 1;

    /**
     * A .NET platform
     */
    public static final byte DOT_NET = 2;

    /**
     * A (C++) platform
     */
    public static final byte CPP = 3;

    /**
     * String representation of .NET platform
     */
    private static final String NET_STRING = "dotnet";

    /**
     * String representation of Java platform
     */
    private static final String JAVA_STRING = "java";

    /**
     * String representation of C++ platform
     */
    private static final String CPP_STRING = "cpp";


    private ConfigPlatform() {
    }

    /**
     * Matching ignores case, so "JAVA" gives 1 and "DotNet" gives 2. A null string throws
     * NullPointerException; any other unknown string throws IllegalArgumentException.
     */
    public static byte fromString ( String platform ) {
        if ( platform.equalsIgnoreCase ( NET_STRING ) ) {
            return DOT_NET;
        }
        if ( platform.equalsIgnoreCase ( JAVA_STRING ) ) {
            return JAVA;
        }
        if ( platform.equalsIgnoreCase ( CPP_STRING ) ) {
            return CPP;
        }
        throw new IllegalArgumentException ( "Invalid platform string: " + platform );
    }

    /**
     * Accepts exactly the strings fromString accepts, but returns false instead of throwing; keep
     * the two in step. Null still throws NullPointerException.
     */
    public static boolean isValidPlatform ( String platform ){
        if ( platform.equalsIgnoreCase ( NET_STRING ) ) {
            return true;
        }
        if ( platform.equalsIgnoreCase ( JAVA_STRING ) ) {
            return true;
        }
        if ( platform.equalsIgnoreCase ( CPP_STRING ) ) {
            return true;
        }
        return false;
    }

    /**
     * Inverse of fromString, e.g. 3 gives "cpp"; 0 or any value above 3 throws.
     */
    public static String toString ( byte platform ) {
        switch ( platform ) {
            case JAVA :
                return JAVA_STRING;
            case DOT_NET:
                return NET_STRING;
            case CPP :
                return CPP_STRING ;
            default:
                throw new IllegalArgumentException ( "Invalid platform: " + platform );
        }
    }

}
