package com.oracle.determinations.server.exceptions;

/**
 * This is not java.util.MissingResourceException. The simple name is the same, so imports must
 * pick the right one.
 */
public class MissingResourceException extends SoapServerException
{
    /**
     * Constructor for {@link MissingResourceException}
     * 
     * @param resourcePath the resource
     * @param throwable the {@link Throwable} that caused the exception
     */
    public MissingResourceException(String resourcePath, Throwable throwable)
    {
        super("Could not find resource: " + resourcePath, throwable);
    }

    /**
     * Constructor for {@link MissingResourceException} without a {@link Throwable}.
     * 
     * @param resource the resource
     */
    public MissingResourceException(String resource)
    {
        super("Could not find resource: " + resource);
    }

    /**
     * Constraints the constructor for {@link MissingResourceException}}
     * 
     * @param resource
     * @param locale
     */
    public MissingResourceException(String resource, String locale)
    {
        // Locale form: resource "msgs" and locale "fr" name both in the message.
        super("Couldnot find resource '" + resource + "' for locale '" + locale + "'.");
    }

}
