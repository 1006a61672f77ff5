/*
 * Turns a Service Cloud field type name into a FieldType constant and, for the seven scalar types,
 * into the name used for that value in SOAP. The constructor fixes the type once, and getValue and
 * getTypeNameForSOAP then read it; list types have no SOAP name, so getTypeNameForSOAP throws for
 * them.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

public final class RNFieldType {
    private FieldType value;

    /**
     * Matching is exact and case-sensitive, so "string" gives STRING but "String" throws. A null
     * argument matches nothing and throws with the message "null is not an accepted Service Cloud
     * type", so value is never left null.
     */
    public RNFieldType(final String val) {
        if ("string".equals(val)) {
            value = FieldType.STRING;
        } else if ("datetime".equals(val)) {
            value = FieldType.DATETIME;
        } else if ("integer".equals(val)) {
            value = FieldType.INTEGER;
        } else if ("boolean".equals(val)) {
            value = FieldType.BOOLEAN;
        } else if ("date".equals(val)) {
            value = FieldType.DATE;
        } else if ("decimal".equals(val)) {
            value = FieldType.DECIMAL;
        } else if ("long".equals(val)) {
            value = FieldType.LONG;
        } else if ("object_list".equals(val)) {
            value = FieldType.OBJECT_LIST;
        } else if ("string_list".equals(val)) {
            value = FieldType.STRING_LIST;
        } else if ("boolean_list".equals(val)) {
            value = FieldType.BOOLEAN_LIST;
        } else if ("datetime_list".equals(val)) {
            value = FieldType.DATETIME_LIST;
        } else if ("date_list".equals(val)) {
            value = FieldType.DATE_LIST;
        } else if ("decimal_list".equals(val)) {
            value = FieldType.DECIMAL_LIST;
        } else if ("id_list".equals(val)) {
            value = FieldType.ID_LIST;
        } else if ("integer_list".equals(val)) {
            value = FieldType.INTEGER_LIST;
        } else if ("long_list".equals(val)) {
            value = FieldType.LONG_LIST;
        } else {
            throw new IllegalArgumentException(val + " is not an accepted Service Cloud type");
        }

    }

    public FieldType getValue() {
        return value;
    }

    /**
     * Maps a scalar type to its SOAP value name, so DATETIME gives "DateTimeValue"; every list
     * type reaches the default branch and throws IllegalArgumentException.
     */
    public String getTypeNameForSOAP() {
        switch (value) {
            case STRING:
                return "StringValue";
            case DATETIME:
                return "DateTimeValue";
            case INTEGER:
                return "IntegerValue";
            case BOOLEAN:
                return "BooleanValue";
            case DATE:
                return "DateValue";
            case DECIMAL:
                return "DecimalValue";
            case LONG:
                return "LongValue";
            default:
                throw new IllegalArgumentException("Type " + value + " does not have a SOAP string representation");
        }
    }

    /**
     * The first seven constants are scalar types and the rest are list types, each matched to
     * exactly one accepted name in the constructor.
     */
    public static enum FieldType {
        STRING,
        DATETIME,
        INTEGER,
        BOOLEAN,
        DATE,
        DECIMAL,
        LONG,
        OBJECT_LIST,
        STRING_LIST,
        BOOLEAN_LIST,
        DATETIME_LIST,
        DATE_LIST,
        DECIMAL_LIST,
        ID_LIST,
        INTEGER_LIST,
        LONG_LIST
    }
}
