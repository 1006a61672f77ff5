package com.oracle.determinations.siebel.io.data.importer;

/** <p/>
 * Element importers piggyback off the object-level importer, and parse XML representations of the object's serialized
 * IO XML Data Document.
 *
 */
public interface ElementImporter extends Importer
{

}
