package com.oracle.determinations.web.platform.util;

/**
 * Mask syntax: '9' is a digit, 'A' a letter, '*' either, a backslash makes the next character a
 * literal, and any other character must match exactly.
 */
public class MaskValidation {
	
    private static boolean isMaskChar(char ch) {
		return (ch == '9' || ch == 'A' || ch == '*');
    }
    
    private static boolean isNumeric(char ch) {
		return (ch >= '0' && ch <= '9');
    }
    
    private static boolean isAlpha(char ch) {
		// Every character from 128 up counts as a letter, so accented and non-Latin characters
		// pass 'A'.
		int asciiVal = (int)ch;
		// support anything from 128 upward and classic A to Z, a to z			
		return (asciiVal >= 128 || (asciiVal >= 65 && asciiVal <= 90) || (asciiVal >= 97 && asciiVal <= 122));
    }
      
    // called when mask character encountered
    private static boolean matchesMaskChar(String maskString, int maskPos, char ch) {
		// return true if matches character classifier, false if not
		
		char mask = maskString.charAt(maskPos);

		// account for escape sequence '\x' consuming both characters
		if ((mask == '\\') && (maskPos+1 < maskString.length())) {
		    mask = maskString.charAt(maskPos+1);
		}
		
		if (mask == '9') {
		    return isNumeric(ch);
		}
		else if (mask == 'A') {
		    return isAlpha(ch);
		}
		else if (mask == '*') {
		    return (isAlpha(ch) || isNumeric(ch));
		}
		else {
		    return false;
		}
    }
       
    private static char maskLiteral(String maskString, int maskPos) {
		// return literal character corresponding to mask char at current position
		// an escaped literal returns the character following the escape
		// else return simple literal directly
		char mask = maskString.charAt(maskPos);
		// A trailing lone backslash is itself the literal.
		if ((mask=='\\') && (maskPos+1 < maskString.length())) { 
		    return (maskString.charAt(maskPos+1));
		}
		else {
		    return mask;
		}
    }
    
    private static int nextMaskPos(String maskString, int maskPos) {
		// skip past an escape pair '\x', otherwise advance by one
		
		char mask = maskString.charAt(maskPos);
		if ((mask=='\\') && (maskPos+1 < maskString.length())) {    
		    return (maskPos+2);
		}
		else {
		    return (maskPos+1);
		}
    }    
        
    /**
     * Each value character consumes one mask position, and an escape pair counts as one. For
     * example, mask "99\-99" matches "12-34".
     */
    public static boolean valueMatchesMask(String value, String mask) {  
		// returns true if value matches mask, else false
		  
		// value to test
		int idx = 0;
		
		// mask to check against
		int maskIdx = 0;	
		
		while (idx < value.length() 
			   && maskIdx < mask.length()) { 
		    char ch = value.charAt(idx); 

		    // The raw character is tested, so an escaped "\9" takes the literal branch and must
		    // equal '9'.
		    if (isMaskChar(mask.charAt(maskIdx))) {
				// check specific mask char against type
				if (!matchesMaskChar(mask, maskIdx, ch)) {
				    // mask char did not match
				    return false;
				}
		    }
		    else {
				// should match a literal character exactly, check current value char against next mask char
				if (ch != maskLiteral(mask, maskIdx)) {
				    // literal did not match
				    return false;
				}
		    }
		    
		    maskIdx = nextMaskPos(mask, maskIdx);			
		    idx ++;
		}
		
		// Both strings must be fully consumed. "12" fails against "999", and an empty value
		// matches only an empty mask.
		return (idx == value.length()
				&& maskIdx == mask.length());
			
    }
}
