package com.oracle.determinations.server.exceptions;

public class InvalidXmlValue extends InvalidRequestException
{
    /**
     * Constraints the constructor for {@link InvalidXmlValue}}
     * 
     * @param xmlType
     * @param value
     * @param element
     */
    public InvalidXmlValue(String xmlType, String value, String element)
    {
        // Element form. Type "date", value "2x", element "dob" reads: Invalid xml date value in
        // element 'dob': 2x.
        super("Invalid xml " + xmlType + " value in element '" + element + "': " + value);
    }

    /**
     * Constraints the constructor for {@link InvalidXmlValue}}
     * 
     * @param xmlType
     * @param value
     * @param element
     * @param attr
     */
    public InvalidXmlValue(String xmlType, String value, String element, String attr)
    {
        // Attribute form; the message names both the attribute and the element that encloses it.
        super("Invalid xml " + xmlType + " value in attribute '" + attr + "' of element '" + element + "': " + value);
    }

    /**
     * Constraints the constructor for {@link InvalidXmlValue}}
     * 
     * @param message
     */
    public InvalidXmlValue(String message)
    {
        super(message);
    }
}
