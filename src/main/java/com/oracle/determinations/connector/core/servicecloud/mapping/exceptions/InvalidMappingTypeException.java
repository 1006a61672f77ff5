package com.oracle.determinations.connector.core.servicecloud.mapping.exceptions;

import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;

/** 
 * Exception thrown when the mapping type is invalid. 
*/
public class InvalidMappingTypeException extends MappingException {
    private static final long serialVersionUID = 1L;

    /**
     * Create InvalidMappingTypeException instance
     * 
     * @param actType Type that mapping file actually has
     */
    public InvalidMappingTypeException(String actType) {
        // The expected type is always 'RightNow'. A null actType is shown as "null" by string
        // concatenation.
        super("Invalid Mapping. Expected type 'RightNow' but was '" + actType + "'.");
    }
}
