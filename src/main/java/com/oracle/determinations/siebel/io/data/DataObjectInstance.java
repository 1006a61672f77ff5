/*
 * Declares a data object that belongs to a session and has a parent container, an instance type,
 * an identifier and named typed fields. It also stores lists of related object ids under a
 * discriminator string, and, as a container itself, can hold child objects.
 */
package com.oracle.determinations.siebel.io.data;

import java.util.Collection;
import java.util.List;

public interface DataObjectInstance extends DataObjectContainer {

    DataSession getSession();

    DataObjectContainer getParent();

    String getInstanceType();

    void setIdentifier(String identifier);

    String getIdentifier();

    DataFieldInstance createFieldInstance(String name, byte valueType);

    void startFields();

    void endFields();

    DataFieldInstance getFieldInstanceByName(String name);

    void associateObjectIdsByRelationship(String descriminator, List relIds);

    Collection getObjectIdsByRelationship(String descriminator);
}
