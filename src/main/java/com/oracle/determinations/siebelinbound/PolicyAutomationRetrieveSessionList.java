/*
 * Declares the remote retrieve-session-list operation as a single request and response call that
 * can throw RemoteException.
 */
package com.oracle.determinations.siebelinbound;

public interface PolicyAutomationRetrieveSessionList extends java.rmi.Remote {
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList_Output policyAutomationRetrieveSessionList(com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveSessionList_Input input) throws java.rmi.RemoteException;
}
