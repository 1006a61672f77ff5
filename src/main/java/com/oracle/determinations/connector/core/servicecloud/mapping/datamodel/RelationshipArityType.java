/*
 * Models relationship arity as a fixed set of shared constants keyed by a short code from 0 to 4,
 * which can be built from that code or from a text name and turned back into text. Deserialization
 * passes through readResolve, so an object read back is replaced by the matching constant and
 * identity comparisons with the constants keep working.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class RelationshipArityType implements Serializable {
    private static final long serialVersionUID = 3658824395897153650L;
    public static final RelationshipArityType NONE = new RelationshipArityType((short)0);
    public static final RelationshipArityType ONE2ONE = new RelationshipArityType((short)1);
    public static final RelationshipArityType ONE2MANY = new RelationshipArityType((short)2);
    public static final RelationshipArityType MANY2ONE = new RelationshipArityType((short)3);
    public static final RelationshipArityType MANY2MANY = new RelationshipArityType((short)4);
    private final short value;

    /**
     * The constructor does not check the code, so an instance with a code above 4 can exist, but
     * getText and toString then throw IllegalArgumentException for it.
     */
    public RelationshipArityType(short value) {
        this.value = value;
    }

    public static RelationshipArityType fromValue(short val)
    {
        switch (val) {
        case 0:
            return NONE;
        case 1:
            return ONE2ONE;
        case 2:
            return ONE2MANY;
        case 3:
            return MANY2ONE;
        case 4:
            return MANY2MANY;
        default:
            throw new IllegalArgumentException();
        }
    }

    /**
     * Matching is case-sensitive. The empty string maps to NONE, while "None", the text getText
     * gives for NONE, throws. A null argument fails at the length call with NullPointerException.
     */
    public static RelationshipArityType fromString(String val) {
            if (val.length() == 0)
                return NONE;
    
            if ("OneToOne".equals(val))
                return ONE2ONE;
            else if ("OneToMany".equals(val))
                return ONE2MANY;
            else if ("ManyToOne".equals(val))
                return MANY2ONE;
            else if ("ManyToMany".equals(val))
                return MANY2MANY;
            else
                throw new IllegalArgumentException();
    }
    
    public short getValue() {
            return value;
    }
    
    public String getText()
    {
        switch (value) {
        case 0:
            return "None";
        case 1:
            return "OneToOne";
        case 2:
            return "OneToMany";
        case 3:
            return "ManyToOne";
        case 4:
            return "ManyToMany";
        default:
            throw new IllegalArgumentException();
        }
    }

    @Override
    public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("RelationshipArityType ");
            sb.append("{'").append(getText()).append('\'');
            sb.append('}');
            return sb.toString();
    }

    /**
     * Swaps a deserialized copy for the shared constant with the same code, so code 2 becomes
     * ONE2MANY; an unknown code throws IllegalArgumentException while reading.
     */
    private Object readResolve() throws ObjectStreamException {
            return fromValue(value);
    }
}
