package com.oracle.determinations.siebel.io.data.exporter;

/**
 * Exports elements to a XML document.
 *
 */
public interface ElementExporter extends Exporter
{
}
