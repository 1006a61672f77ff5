/*
 * Declares a container that creates child data objects by name, lists them by type and records a
 * completeness flag for each type.
 */
package com.oracle.determinations.siebel.io.data;

import java.util.List;

public interface DataObjectContainer {

    DataObjectInstance createChildObjectInstance(String name);

    void markComplete(String type, boolean complete);

    List getChildObjectInstances(String type);

    boolean isComplete(String type);
    
    boolean isRoot();
}
