package com.oracle.determinations.server.exceptions;

/**
 * Indicates that a property is not found in a resource file
 */
public class MissingPropertyException extends SoapServerException
{
    /**
     * Constraints the constructor
     * 
     * @param property the property name
     * @param fileName the name of the file
     */
    public MissingPropertyException(String property, String fileName)
    {
        // Names both the property and the file, e.g. Missing mandatory property 'url' in file
        // 'a.properties'.
        super("Missing mandatory property '" + property + "' in file '" + fileName + "'.");
    }
}
