package com.oracle.determinations.server.exceptions;

/**
 * Thrown when a resource fails to load
 */
public class ResourceLoadException extends SoapServerException
{
    /**
     * Constraints the constructor
     * 
     * @param resourcePath the resource path
     * @param throwable the {@link Throwable} that originated the exception
     */
    public ResourceLoadException(String resourcePath, Throwable throwable)
    {
        // The message names only the path; the cause carries the underlying load failure.
        super("Failed to load resource: " + resourcePath, throwable);
    }
    
    // Without throwable
    public ResourceLoadException(String resourcePath)
    {
        super("Failed to load resource: " + resourcePath);
    }
}
