/*
 * Decides, per attribute or relationship instance, whether the exporter writes it.
 */
package com.oracle.determinations.util.xds;

public interface XDSExporterAttributeInstanceFilter
{
	public boolean accept(AttributeInstanceData attribute);
	public boolean accept(RelationshipInstanceData relationship);
}
