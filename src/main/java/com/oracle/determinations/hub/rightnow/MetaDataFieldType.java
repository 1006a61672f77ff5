/*
 * Names the data types a field or enumeration can have; ENUMERATED_VALUE marks a field bound to an
 * enumeration.
 */
package com.oracle.determinations.hub.rightnow;

public enum MetaDataFieldType {

	NONE,
	OBJECT,
    STRING,
    DATETIME,
    INTEGER,
    BOOLEAN,
    DATE,
    DECIMAL,
    LONG,
    TIMEOFDAY,
    OBJECT_LIST,
    STRING_LIST,
    BOOLEAN_LIST,
    DATETIME_LIST,
    DATE_LIST,
    DECIMAL_LIST,
    ID_LIST,
    INTEGER_LIST,
    LONG_LIST,
    TIMEOFDAY_LIST,
    ENUMERATED_VALUE;

}
