/*
 * Carries one or more changed Property objects, kept both in the order given and in a map keyed by
 * property name. toString lists each property inside braces.
 */
package com.oracle.determinations.hub.runtime.monitor.event;

import com.oracle.determinations.hub.model.Property;

import java.util.HashMap;

/**
 * Event carrying one or more Properties that have changed, also accessible by name.
 *
 */
public class HubRuntimePropertiesChangeEvent
{
    private final Property [] properties;
    private final HashMap<String, Property> propertyMap;

    public HubRuntimePropertiesChangeEvent(Property... properties)
    {
        this.properties = properties;
        this.propertyMap = new HashMap<>( properties.length );
        // When two properties share a name, the later one wins in the map, while the array keeps
        // both.
        for (Property p : properties)
            this.propertyMap.put( p.getName(), p );
    }

    final public Property [] getProperties() {
        return this.properties;
    }

    final public HashMap<String, Property> getPropertyMap() {
        return this.propertyMap;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "HubRuntimePropertiesChangeEvent {" );
        for (Property p : properties)
            sb.append( " " ).append( p );
        return sb.append( " }" ).toString();
    }

}
