/*
 * Setters shared by importers that create child instances of one object type.
 */
package com.oracle.determinations.siebel.io.data.importer;

public interface ObjectContainer
{

    public void setObjectImporter(ObjectImporter objectImporter);

    public void setObjectType(String objectType);

    public void setCompleteOnEmpty(boolean complete);
}
