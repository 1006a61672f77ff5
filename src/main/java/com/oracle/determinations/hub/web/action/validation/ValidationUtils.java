package com.oracle.determinations.hub.web.action.validation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static checks for identifier text shared by the validators.
 */
public class ValidationUtils
{
    /* Characters that are not allowed in an identifier. */
    public static final String[] IDENTIFIER_FORBIDDEN_CHARS = {
        "/",
        "%",
        "+",
        "?"
    };
    
    /**
     * Verify that string does not have any illegal characters, return true if forbidden characters
     * are present, false if not.
     * 
     * @param identifier 
     * 
     * @return True if forbidden chars present.
     */
    public static boolean identifierContainsForbiddenChars(String identifier)
    {
        boolean foundForbidden = false;
        // Substring test that stops at the first forbidden string found.
        for (String forbiddenChar : IDENTIFIER_FORBIDDEN_CHARS)
        {
            if (identifier.contains(forbiddenChar))
            {
                foundForbidden = true;
                break;
            }
        }
        
        if(foundForbidden)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Verify that string does not have any control characters (0x00-0x1F, including tab, and 0x7F).
     * 
     * @param identifier 
     * 
     * @return True if non printable chars present.
     */
    public static boolean identifierContainsNonPrintableChars(String identifier)
    {
        //identify any control character in the string
        Pattern p  =  Pattern.compile("[\\x00-\\x1F\\x7f]");
        // Only code units 0x00 to 0x1F and 0x7F match. Other characters such as 0x80 to 0x9F pass.
        // The pattern is compiled again on every call.
        Matcher m  =  p.matcher(identifier);
        if(m.find()){
            return true;
        }
        else {
            return false;
        }
     }
}
