package com.oracle.determinations.siebel.io.data.importer;

/** <p/>
 * Attribute importers piggyback off the object-level importer, and parse XML representations of the object's serialized
 * IO XML Data Document.
 *
 */
public interface AttributeImporter extends Importer
{

}
