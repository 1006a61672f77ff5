/*
 * Wraps the one changed Property for HubRuntimePropertyChangeListener.notify; the field is final,
 * but the constructor stores the caller's reference rather than a copy.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.Property;

/**
 * One runtime property changed.
 */
public class HubRuntimePropertyChangeEvent
{
    private final Property property;

    public HubRuntimePropertyChangeEvent(Property property)
    {
        this.property = property;
    }

    public Property getProperty()
    {
        return property;
    }

    @Override
    public String toString()
    {
        return "HubRuntimePropertyChangeEvent { " + "property = " + property + " }";
    }
}
