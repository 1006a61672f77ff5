/*
 * Declares the remote save-session operation: it sends an input message and gets an output message
 * back.
 */
package com.oracle.determinations.siebelinbound;

public interface PolicyAutomationSaveSession extends java.rmi.Remote {
    public com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession_Output policyAutomationSaveSession(com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession_Input input) throws java.rmi.RemoteException;
}
