/*
 * Implements the four-port service as an Axis client service that hands out typed stubs for the
 * save-session, retrieve-session, retrieve-session-list and retrieve-mapping operations. Each port
 * keeps two mutable strings, an endpoint address and a WSDD port name, which the no-argument
 * getter, the URL getter and getPort all read when they build a stub. A no-argument getter parses
 * the stored address into a URL and passes it to the URL getter, which constructs the stub against
 * this service and names its port. Addresses and port names can be changed through setters or
 * setEndpointAddress, and only stubs built after a change see the new values.
 */
package com.oracle.determinations.siebelinbound;

public class Policy_spcAutomation_spcInboundLocator extends org.apache.axis.client.Service implements com.oracle.determinations.siebelinbound.Policy_spcAutomation_spcInbound {

    /**
     * Leaves engine setup to the Axis superclass; in every constructor the port address and port
     * name fields start from their declared defaults.
     */
    public Policy_spcAutomation_spcInboundLocator() {
    }


    /**
     * Passes the given Axis engine configuration to the superclass in place of the default one.
     */
    public Policy_spcAutomation_spcInboundLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Initialises the superclass from the WSDL at wsdlLoc and the service QName; the throws clause
     * lets a failure here surface as ServiceException.
     */
    public Policy_spcAutomation_spcInboundLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for PolicyAutomationSaveSession
    private java.lang.String PolicyAutomationSaveSession_address = "http://localhost/eai_anon_enu/start.swe?SWEExtSource=SecureWebService&SWEExtCmd=Execute";

    /**
     * Returns the address as it is stored now, which is the localhost default until
     * setPolicyAutomationSaveSessionEndpointAddress or setEndpointAddress replaces it.
     */
    public java.lang.String getPolicyAutomationSaveSessionAddress() {
        return PolicyAutomationSaveSession_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String PolicyAutomationSaveSessionWSDDServiceName = "PolicyAutomationSaveSession";

    /**
     * Read each time a save-session stub is built, by the URL getter and by getPort alike.
     */
    public java.lang.String getPolicyAutomationSaveSessionWSDDServiceName() {
        return PolicyAutomationSaveSessionWSDDServiceName;
    }

    /**
     * Only stubs created after this call get the new name, because earlier stubs were given the
     * old string when they were built.
     */
    public void setPolicyAutomationSaveSessionWSDDServiceName(java.lang.String name) {
        PolicyAutomationSaveSessionWSDDServiceName = name;
    }

    /**
     * Parses the stored address on every call, so an address set just before this call takes
     * effect. A malformed address is wrapped in ServiceException before any stub is made.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession getPolicyAutomationSaveSession() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(PolicyAutomationSaveSession_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        // Delegates so that the stub is built and named in one place, the URL overload.
        return getPolicyAutomationSaveSession(endpoint);
    }

    /**
     * Creates a fresh stub for every call, bound to portAddress and to this locator, then names
     * its port from the WSDD name field. An AxisFault from the stub constructor is swallowed and
     * null is returned, so callers must check the result before invoking the operation.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession getPolicyAutomationSaveSession(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.oracle.determinations.siebelinbound.PolicyAutomationSaveSessionStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationSaveSessionStub(portAddress, this);
            _stub.setPortName(getPolicyAutomationSaveSessionWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Stores the raw string without checking it; a bad value only shows up later, when a getter
     * parses it into a URL and throws ServiceException.
     */
    public void setPolicyAutomationSaveSessionEndpointAddress(java.lang.String address) {
        PolicyAutomationSaveSession_address = address;
    }


    // Use to get a proxy class for PolicyAutomationRetrieveSession
    private java.lang.String PolicyAutomationRetrieveSession_address = "http://localhost/eai_anon_enu/start.swe?SWEExtSource=SecureWebService&SWEExtCmd=Execute";

    /**
     * Returns the retrieve-session address currently stored, which starts as the same localhost
     * default as the other three ports.
     */
    public java.lang.String getPolicyAutomationRetrieveSessionAddress() {
        return PolicyAutomationRetrieveSession_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String PolicyAutomationRetrieveSessionWSDDServiceName = "PolicyAutomationRetrieveSession";

    /**
     * Read each time a retrieve-session stub is built.
     */
    public java.lang.String getPolicyAutomationRetrieveSessionWSDDServiceName() {
        return PolicyAutomationRetrieveSessionWSDDServiceName;
    }

    public void setPolicyAutomationRetrieveSessionWSDDServiceName(java.lang.String name) {
        PolicyAutomationRetrieveSessionWSDDServiceName = name;
    }

    /**
     * Follows the same steps as the save-session getter: it parses the stored retrieve-session
     * address, wraps a MalformedURLException in ServiceException, and delegates to the URL
     * overload.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession getPolicyAutomationRetrieveSession() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(PolicyAutomationRetrieveSession_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getPolicyAutomationRetrieveSession(endpoint);
    }

    /**
     * Returns null instead of throwing when the stub constructor fails with AxisFault.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession getPolicyAutomationRetrieveSession(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionStub(portAddress, this);
            _stub.setPortName(getPolicyAutomationRetrieveSessionWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Affects only stubs requested after the call; the address is parsed again on each request.
     */
    public void setPolicyAutomationRetrieveSessionEndpointAddress(java.lang.String address) {
        PolicyAutomationRetrieveSession_address = address;
    }


    // Use to get a proxy class for PolicyAutomationRetrieveSessionList
    private java.lang.String PolicyAutomationRetrieveSessionList_address = "http://localhost/eai_anon_enu/start.swe?SWEExtSource=SecureWebService&SWEExtCmd=Execute";

    /**
     * Starts at the shared localhost default until a setter replaces it.
     */
    public java.lang.String getPolicyAutomationRetrieveSessionListAddress() {
        return PolicyAutomationRetrieveSessionList_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String PolicyAutomationRetrieveSessionListWSDDServiceName = "PolicyAutomationRetrieveSessionList";

    public java.lang.String getPolicyAutomationRetrieveSessionListWSDDServiceName() {
        return PolicyAutomationRetrieveSessionListWSDDServiceName;
    }

    public void setPolicyAutomationRetrieveSessionListWSDDServiceName(java.lang.String name) {
        PolicyAutomationRetrieveSessionListWSDDServiceName = name;
    }

    /**
     * Parses the stored list address and delegates; a malformed address becomes ServiceException,
     * not a null return.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList getPolicyAutomationRetrieveSessionList() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(PolicyAutomationRetrieveSessionList_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getPolicyAutomationRetrieveSessionList(endpoint);
    }

    /**
     * Returns a new named stub for each call, or null if its construction raises AxisFault.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList getPolicyAutomationRetrieveSessionList(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionListStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionListStub(portAddress, this);
            _stub.setPortName(getPolicyAutomationRetrieveSessionListWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * The value is kept unchecked until the next getter parses it.
     */
    public void setPolicyAutomationRetrieveSessionListEndpointAddress(java.lang.String address) {
        PolicyAutomationRetrieveSessionList_address = address;
    }


    // Use to get a proxy class for PolicyAutomationRetrieveMapping
    private java.lang.String PolicyAutomationRetrieveMapping_address = "http://localhost/eai_anon_enu/start.swe?SWEExtSource=SecureWebService&SWEExtCmd=Execute";

    /**
     * Starts at the shared localhost default until a setter replaces it.
     */
    public java.lang.String getPolicyAutomationRetrieveMappingAddress() {
        return PolicyAutomationRetrieveMapping_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String PolicyAutomationRetrieveMappingWSDDServiceName = "PolicyAutomationRetrieveMapping";

    public java.lang.String getPolicyAutomationRetrieveMappingWSDDServiceName() {
        return PolicyAutomationRetrieveMappingWSDDServiceName;
    }

    public void setPolicyAutomationRetrieveMappingWSDDServiceName(java.lang.String name) {
        PolicyAutomationRetrieveMappingWSDDServiceName = name;
    }

    /**
     * Parses the stored mapping address and delegates to the URL overload, wrapping a
     * MalformedURLException in ServiceException.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping getPolicyAutomationRetrieveMapping() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(PolicyAutomationRetrieveMapping_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getPolicyAutomationRetrieveMapping(endpoint);
    }

    /**
     * Returns a new named stub for each call, or null when its construction raises AxisFault.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping getPolicyAutomationRetrieveMapping(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMappingStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMappingStub(portAddress, this);
            _stub.setPortName(getPolicyAutomationRetrieveMappingWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * The value is kept unchecked until a getter parses it into a URL.
     */
    public void setPolicyAutomationRetrieveMappingEndpointAddress(java.lang.String address) {
        PolicyAutomationRetrieveMapping_address = address;
    }


    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // Checks the four interfaces in a fixed order and returns a stub for the first one that is
        // the requested type or a supertype of it; for example, an interface extending
        // PolicyAutomationSaveSession gets a save-session stub. Unlike the named getters, this
        // path catches everything: an AxisFault, a malformed stored address, or the
        // NullPointerException from a null argument all come back wrapped in ServiceException.
        try {
            if (com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession.class.isAssignableFrom(serviceEndpointInterface)) {
                // Builds the URL and stub inline instead of calling the named getter, so a failure
                // is wrapped rather than turned into a null return.
                com.oracle.determinations.siebelinbound.PolicyAutomationSaveSessionStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationSaveSessionStub(new java.net.URL(PolicyAutomationSaveSession_address), this);
                _stub.setPortName(getPolicyAutomationSaveSessionWSDDServiceName());
                return _stub;
            }
            if (com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession.class.isAssignableFrom(serviceEndpointInterface)) {
                // Reached only if the requested type is not assignable to the save-session
                // interface; the stub is built from the stored retrieve-session address and WSDD
                // name.
                com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionStub(new java.net.URL(PolicyAutomationRetrieveSession_address), this);
                _stub.setPortName(getPolicyAutomationRetrieveSessionWSDDServiceName());
                return _stub;
            }
            if (com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList.class.isAssignableFrom(serviceEndpointInterface)) {
                com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionListStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionListStub(new java.net.URL(PolicyAutomationRetrieveSessionList_address), this);
                _stub.setPortName(getPolicyAutomationRetrieveSessionListWSDDServiceName());
                return _stub;
            }
            if (com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping.class.isAssignableFrom(serviceEndpointInterface)) {
                com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMappingStub _stub = new com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMappingStub(new java.net.URL(PolicyAutomationRetrieveMapping_address), this);
                _stub.setPortName(getPolicyAutomationRetrieveMappingWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when none of the four interfaces is assignable from the argument, for example
        // when java.rmi.Remote itself is requested, since Remote is a supertype and not a subtype
        // of them.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // With no port name, the lookup is made by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        // Only the local part is compared, so the namespace of portName is ignored: a QName in any
        // namespace with local part PolicyAutomationRetrieveMapping yields the mapping stub, and
        // serviceEndpointInterface is not consulted.
        java.lang.String inputPortName = portName.getLocalPart();
        if ("PolicyAutomationSaveSession".equals(inputPortName)) {
            // Goes through the no-argument getter, so an AxisFault here yields null rather than an
            // exception.
            return getPolicyAutomationSaveSession();
        }
        else if ("PolicyAutomationRetrieveSession".equals(inputPortName)) {
            return getPolicyAutomationRetrieveSession();
        }
        else if ("PolicyAutomationRetrieveSessionList".equals(inputPortName)) {
            return getPolicyAutomationRetrieveSessionList();
        }
        else if ("PolicyAutomationRetrieveMapping".equals(inputPortName)) {
            return getPolicyAutomationRetrieveMapping();
        }
        else  {
            // For an unrecognised local part, the interface decides which stub is built. The
            // result is then cast to the Axis Stub type so that its port name can be replaced by
            // the full QName passed in.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    /**
     * Creates a new QName on each call, in the same namespace used for the four port QNames in
     * getPorts.
     */
    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://oracle.com/determinations/siebelinbound", "Policy_spcAutomation_spcInbound");
    }

    /**
     * Filled lazily by getPorts and reused after that; null means the set has not been built yet.
     */
    private java.util.HashSet ports = null;

    /**
     * Builds the set of four port QNames only on the first call. Later calls return a new iterator
     * over the same set, and since it is a HashSet the iteration order is not fixed.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://oracle.com/determinations/siebelinbound", "PolicyAutomationSaveSession"));
            ports.add(new javax.xml.namespace.QName("http://oracle.com/determinations/siebelinbound", "PolicyAutomationRetrieveSession"));
            ports.add(new javax.xml.namespace.QName("http://oracle.com/determinations/siebelinbound", "PolicyAutomationRetrieveSessionList"));
            ports.add(new javax.xml.namespace.QName("http://oracle.com/determinations/siebelinbound", "PolicyAutomationRetrieveMapping"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Compares the plain port name exactly and case-sensitively; each branch only stores the address,
// which the matching getter parses later.
if ("PolicyAutomationSaveSession".equals(portName)) {
            setPolicyAutomationSaveSessionEndpointAddress(address);
        }
        else 
if ("PolicyAutomationRetrieveSession".equals(portName)) {
            setPolicyAutomationRetrieveSessionEndpointAddress(address);
        }
        else 
if ("PolicyAutomationRetrieveSessionList".equals(portName)) {
            setPolicyAutomationRetrieveSessionListEndpointAddress(address);
        }
        else 
if ("PolicyAutomationRetrieveMapping".equals(portName)) {
            setPolicyAutomationRetrieveMappingEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            // Any other name, including null, ends here, and no address is changed.
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Passes on only the local part, so the namespace does not matter; a null QName throws
        // NullPointerException from getLocalPart rather than ServiceException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
