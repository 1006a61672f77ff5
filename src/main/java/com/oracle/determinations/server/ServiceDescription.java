package com.oracle.determinations.server;

/**
 * A descriptor of a service
 *
 */
public final class ServiceDescription
{
    /**
     * serviceURI holds the WSDL URI passed as wsdlUri, and getWsdlUri returns it. ServiceRegistry
     * builds it as the context path plus the service path plus "?wsdl".
     */
    private final String serviceName;
    private final String serviceURI;    
    
    /**
     * Creates a new service description.
     * @param serviceName          a String specifying the name of this service.
     * @param wsdlUri              a String specifying a URI from which this service's WSDL
     *                             definition document can be obtained.
     */
    public ServiceDescription(String serviceName, String wsdlUri)
    {
        this.serviceName = serviceName;
        this.serviceURI = wsdlUri;
    }
    
    /**
     * Returns the name for this service.
     * @return  a String containing the name for this service
     */
    public String getServiceName()
    {
        return serviceName;
    }
    
    /**
     * Returns a URI from which the WSDL definition document can 
     * be obtained for this service.
     * @return a String containing a URI from which this service's WSDL definition
     *         document can be obtained.
     */
    public String getWsdlUri()
    {
        return serviceURI;
    }
}
