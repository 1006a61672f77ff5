/*
 * Supplies the integer by which XmlSequenceComparator orders implementing objects.
 */
package com.oracle.determinations.siebel.io.metamodel;

public interface XmlSequence {
	int getXmlSequence();
}
