/*
 * Signals that two plugin classes claim the same service endpoint, and puts the endpoint and both
 * class names into the message.
 */
package com.oracle.determinations.server.exceptions;

public class DuplicateServiceEndpointException extends SoapServerException
{

    private String endpoint;
    private String registeredPlugin;
    private String duplicatePlugin;
    
    /**
     * Both Class arguments must be non-null, because getName() is called on each before delegating
     * to the String constructor.
     */
    public DuplicateServiceEndpointException(String endpoint, Class registeredPlugin, Class duplicatePlugin)
    {
        this(endpoint, registeredPlugin.getName(), duplicatePlugin.getName());
    }
    
    public DuplicateServiceEndpointException(String endpoint, String registeredPlugin, String duplicatePlugin)
    {
        // For example, endpoint "/a" gives "Duplicate Endpoint detected for: /a. Registered class:
        // X. Duplicate class: Y".
        super("Duplicate Endpoint detected for: " + endpoint + ". Registered class: " + registeredPlugin + ". Duplicate class: " + duplicatePlugin);

        this.endpoint = endpoint;
        this.registeredPlugin = registeredPlugin;
        this.duplicatePlugin = duplicatePlugin;
    }
}
