package com.oracle.determinations.siebel.io.data.exporter;

/**
 * Exports attributes to a XML document.
 *
 */
public interface AttributeExporter extends Exporter
{
}
