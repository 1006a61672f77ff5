package com.oracle.determinations.web.platform.util;

import java.util.Locale;

public class LocalisationUtils
{

    /**
     * Convert a locale string of the form,
     * 
     * <pre>
     * &lt;language&gt;-&lt;country&gt;
     * </pre>
     * 
     * to an equivalent instance of java.util.Locale.
     * 
     * @param localeString The locale string to convert.
     * 
     * @return Locale
     */
    public static Locale parseLocaleString( final String localeString )
    {
        // Exactly one hyphen is required: "en-GB" gives language "en" and country "GB", while "en"
        // or "en-GB-x" throws. A null string throws NullPointerException from split.
        final String[] bits = localeString.split( "-" );
        
        if( bits.length != 2 )
        {
            throw new IllegalArgumentException( "Invalid locale string '" + localeString + "'. Expected locale string in the format <language>_<country>" );
        }
        
        return new Locale( bits[0], bits[1] );
    }
}
