/*
 * Declares the client-side JAX-RPC service for four remote operations, each reached through its
 * own port interface. For every port it exposes three things: the configured address as a string,
 * a getter that builds a stub for that address, and an overload that targets a URL the caller
 * gives instead.
 */
package com.oracle.determinations.siebelinbound;

public interface Policy_spcAutomation_spcInbound extends javax.xml.rpc.Service {
    /**
     * The address is a plain string, so nothing in this contract says it is a valid URL until a
     * getter tries to use it.
     */
    public java.lang.String getPolicyAutomationSaveSessionAddress();

    public com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession getPolicyAutomationSaveSession() throws javax.xml.rpc.ServiceException;

    /**
     * Takes the endpoint as a URL, so parsing is the caller's job and this overload does not
     * depend on the stored address.
     */
    public com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession getPolicyAutomationSaveSession(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public java.lang.String getPolicyAutomationRetrieveSessionAddress();

    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession getPolicyAutomationRetrieveSession() throws javax.xml.rpc.ServiceException;

    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession getPolicyAutomationRetrieveSession(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public java.lang.String getPolicyAutomationRetrieveSessionListAddress();

    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList getPolicyAutomationRetrieveSessionList() throws javax.xml.rpc.ServiceException;

    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList getPolicyAutomationRetrieveSessionList(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;

    public java.lang.String getPolicyAutomationRetrieveMappingAddress();

    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping getPolicyAutomationRetrieveMapping() throws javax.xml.rpc.ServiceException;

    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping getPolicyAutomationRetrieveMapping(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
