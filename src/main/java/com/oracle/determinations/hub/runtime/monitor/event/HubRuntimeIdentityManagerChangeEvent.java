/*
 * Carries an IdentityManagement value to HubRuntimeIdentityManagerChangeListener.notify.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.IdentityManagement;

/**
 * The hub's identity management changed.
 */
public class HubRuntimeIdentityManagerChangeEvent
{
    /**
     * A public final field with no getter, unlike the sibling events, so readers use it directly
     * but cannot reassign it.
     */
    public final IdentityManagement identityManagement;

    public HubRuntimeIdentityManagerChangeEvent(IdentityManagement identityManagement)
    {
        this.identityManagement = identityManagement;
    }

    @Override
    public String toString()
    {
        return "HubRuntimeIdentityManagerChangeEvent { identityManagement = " + identityManagement + " }";
    }
}
