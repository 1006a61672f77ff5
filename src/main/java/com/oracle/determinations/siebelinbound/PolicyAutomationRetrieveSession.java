/*
 * Declares the remote retrieve-session operation: one input message in, one output message out,
 * with transport failures as RemoteException.
 */
package com.oracle.determinations.siebelinbound;

public interface PolicyAutomationRetrieveSession extends java.rmi.Remote {
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession_Output policyAutomationRetrieveSession(com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSession_Input input) throws java.rmi.RemoteException;
}
