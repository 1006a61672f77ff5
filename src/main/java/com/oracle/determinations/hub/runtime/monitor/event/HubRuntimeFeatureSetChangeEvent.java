/*
 * Carries a HubFeatureSet to HubRuntimeFeatureSetChangeListener.notify; the reference is fixed at
 * construction and the getter returns it as is.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.HubFeatureSet;

/**
 * The hub's feature set changed.
 */
public class HubRuntimeFeatureSetChangeEvent
{
    private final HubFeatureSet featureSet;

    public HubRuntimeFeatureSetChangeEvent(HubFeatureSet featureSet)
    {
        this.featureSet = featureSet;
    }

    public HubFeatureSet getFeatureSet()
    {
        return featureSet;
    }

    @Override
    public String toString()
    {
        // String concatenation prints a null feature set as "null" instead of throwing.
        return "HubRuntimeFeatureSetChangeEvent { " + "featureSet = " + featureSet + " }";
    }
}
