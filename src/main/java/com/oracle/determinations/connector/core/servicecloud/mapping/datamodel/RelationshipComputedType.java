/*
 * Records whether a relationship is inferred or user-set as three shared constants keyed by codes
 * 0 to 2, with parsing from codes and text, text output and a boolean-style string form.
 * readResolve maps each deserialized object back to its constant so the identity checks in
 * toString(e) stay valid.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class RelationshipComputedType implements Serializable {
    private static final long serialVersionUID = 6422843644139689405L;
    public static final RelationshipComputedType NONE = new RelationshipComputedType((short)0);
    public static final RelationshipComputedType INFERRED = new RelationshipComputedType((short)1);
    public static final RelationshipComputedType USERSET = new RelationshipComputedType((short)2);
    private final short value;

    public RelationshipComputedType(short value) {
        this.value = value;
    }

    public static RelationshipComputedType fromValue(short val)
    {
        switch (val) {
        case 0:
            return NONE;
        case 1:
            return INFERRED;
        case 2:
            return USERSET;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Matching is exact and case-sensitive; empty text gives NONE, and null throws
     * NullPointerException from the length call.
     */
    public static RelationshipComputedType fromString(String val) {
            if (val.length() == 0)
                return NONE;
    
            if ("Inferred".equals(val))
                return INFERRED;
            else if ("UserSet".equals(val))
                return USERSET;
            else
                throw new IllegalArgumentException();
    }

    /**
     * Compares by identity, so only the INFERRED and USERSET constants themselves convert, to
     * "true" and "false". NONE, or a separately constructed object with code 1, lands in the error
     * branch, and a null argument throws NullPointerException from getText there.
     */
    public static String toString(RelationshipComputedType e) {
            if (e == INFERRED)
                return "true";
            else if (e == USERSET)
                return "false";
            else
                throw new IllegalArgumentException(String.format("Unknown RelationshipComputedType '%s'", e.getText()));
    }

    public short getValue() {
            return value;
    }

    public String getText() {
        switch (value) {
        case 0:
            return "None";
        case 1:
            return "Inferred";
        case 2:
            return "UserSet";
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("RelationshipComputedType ");
            sb.append("{'").append(getText()).append('\'');
            sb.append('}');
            return sb.toString();
    }

    /**
     * Returns the shared constant for the stored code, so 1 gives INFERRED.
     */
    private Object readResolve() throws ObjectStreamException {
            return fromValue(value);
    }
}
