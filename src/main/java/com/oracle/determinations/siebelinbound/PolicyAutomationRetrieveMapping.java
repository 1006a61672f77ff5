/*
 * Declares the remote retrieve-mapping operation as one call that takes an input message and
 * returns an output message.
 */
package com.oracle.determinations.siebelinbound;

public interface PolicyAutomationRetrieveMapping extends java.rmi.Remote {
    public com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping_Output policyAutomationRetrieveMapping(com.oracle.determinations.siebelinbound.PolicyAutomationRetrieveMapping_Input input) throws java.rmi.RemoteException;
}
