/*
 * Declares a named field whose value can be set and read, along with a byte value type.
 */
package com.oracle.determinations.siebel.io.data;

public interface DataFieldInstance {

	void setValue(Object value);

	String getName();

	Object getValue();

	byte getValueType();
}
