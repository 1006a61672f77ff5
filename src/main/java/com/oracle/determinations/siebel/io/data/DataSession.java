/*
 * Declares a data container that can also look up an object instance by its type and identifier.
 */
package com.oracle.determinations.siebel.io.data;

public interface DataSession extends DataObjectContainer {

    DataObjectInstance findObjectInstance(String objectType, String objectId);
}
