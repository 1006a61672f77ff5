/*
 * Reports a mapping whose type is not among the accepted ones, building the message from the list
 * of expected types and the value actually found.
 */
package com.oracle.determinations.connector.core.webservice.exceptions;

/**
 * Thrown when an invalid type is specified in the mapping entry.
 *
 */
public class InvalidMappingTypeException extends MappingException {
    private static final long serialVersionUID = 537117477548054315L;



    public InvalidMappingTypeException(String[] expTypes, String actType) {
        super(getMessage(expTypes, actType));
    }

    /**
     * Joins the expected types with commas and no spaces, so {"a","b"} and "c" give "Expected
     * compatible with  'a,b' but was 'c'."; an empty array gives ''.
     */
    private static String getMessage(String[] expTypes, String actType) {
        String types = "";
        for (int i = 0; i < expTypes.length ; i ++){
            if (i != 0) types += ",";
            types += expTypes[i];
        }
        return "Invalid Mapping. Expected compatible with  '" + types + "' but was '" + actType + "'.";
    }

}
