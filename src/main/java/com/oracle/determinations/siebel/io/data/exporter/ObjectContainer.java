/*
 * Setters shared by exporters that delegate each child object to an ObjectExporter.
 */
package com.oracle.determinations.siebel.io.data.exporter;

public interface ObjectContainer
{
    void setObjectExporter(ObjectExporter objectExporter);

    void setObjectType(String type);
}
