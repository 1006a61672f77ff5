/*
 * Records whether a relationship is containment or reference as three shared constants keyed by
 * codes 0 to 2. Values come from a code or a text name and go back out as text, or as "true" for
 * CONTAINMENT and "false" for REFERENCE. readResolve keeps deserialized values identical to the
 * constants.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class RelationshipContainmentType implements Serializable {
    private static final long serialVersionUID = 5843637567745501874L;
    public static final RelationshipContainmentType NONE = new RelationshipContainmentType((short)0);
    public static final RelationshipContainmentType CONTAINMENT = new RelationshipContainmentType((short)1);
    public static final RelationshipContainmentType REFERENCE = new RelationshipContainmentType((short)2);
    private final short value;

    /**
     * Codes outside 0 to 2 are accepted here, but getText and toString then throw
     * IllegalArgumentException, as does deserializing such an object.
     */
    public RelationshipContainmentType(short value) {
        this.value = value;
    }

    public static RelationshipContainmentType fromValue(short val)
    {
        switch (val) {
        case 0:
            return NONE;
        case 1:
            return CONTAINMENT;
        case 2:
            return REFERENCE;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Empty text gives NONE; otherwise only the exact, case-sensitive names "Containment" and
     * "Reference" are accepted.
     */
    public static RelationshipContainmentType fromString(String val) {
            if (val.length() == 0)
                return NONE;
    
            if ("Containment".equals(val))
                return CONTAINMENT;
            else if ("Reference".equals(val))
                return REFERENCE;
            else
                throw new IllegalArgumentException();
    }

    /**
     * Uses identity comparison, so a separately constructed object with code 1 is not CONTAINMENT
     * and falls to the error branch, as NONE does, where its message is built from getText.
     */
    public static String toString(RelationshipContainmentType e) {
            if (e == CONTAINMENT)
                return "true";
            else if (e == REFERENCE)
                return "false";
            else
                throw new IllegalArgumentException(String.format("Unknown RelationshipContainmentType '%s'", e.getText()));
    }

    public short getValue() {
            return value;
    }

    public String getText() {
        switch (value) {
        case 0:
            return "None";
        case 1:
            return "Containment";
        case 2:
            return "Reference";
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("RelationshipContainmentType ");
            sb.append("{'").append(getText()).append('\'');
            sb.append('}');
            return sb.toString();
    }

    private Object readResolve() throws ObjectStreamException {
            return fromValue(value);
    }
}
