/*
 * Base for rules that conclude a single attribute: it keeps that attribute, reports it as the
 * rule's only proved object, and holds an optional false value and a heuristic flag for
 * subclasses.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.Expression;

import java.util.Arrays;
import java.util.List;

/**
 * AbstractAttributeRule is a superclass for optimization of interface methods
 * specificly for rules that prove only one attribute.
 */
public abstract class AbstractAttributeRule extends AbstractRule {
    protected Expression m_FalseValue;
    protected Attribute m_Attribute;
    protected boolean m_Heuristic;
    private static final long serialVersionUID = -1569572281685475487L;

    protected AbstractAttributeRule(Attribute attr) {
        // The rule's entity is taken from the attribute, so a null attribute fails here with a
        // NullPointerException before anything is stored.
        super ( attr.getLocalEntity () );
        m_Attribute = attr;
    }

    protected Attribute getConcludingAttribute () {
        return m_Attribute;
    }

    public List getProvedObjects () {
        return Arrays.asList ( new Object[]{m_Attribute} );
    }

    public void setFalseValue ( Expression falseValue ) {
        byte attrType = m_Attribute.getValueType ();
        // value types in mask 0xc are treated as mutually compatible
        if ( ( attrType & 0xc ) != 0 ) {
            // Example: an attribute of type 4 accepts a false value of type 8, since 8 & 0xc is
            // non-zero, but rejects one of type 1.
            if ( ( falseValue.getValueType () & 0xc ) == 0 ) {
                throw new IllegalArgumentException ( "Cannot set false value to given expression, type incompatible with the attribute "
                                                     + m_Attribute.getName () );
            }
        }
        else {
            // Outside that mask the two types must share a bit: type 1 with type 1 passes, while
            // type 1 with type 2 throws and leaves any earlier false value in place.
            if ( ( attrType & falseValue.getValueType () ) == 0 ) {
                throw new IllegalArgumentException ( "Cannot set false value to given expression, type incompatible with the attribute "
                                                     + m_Attribute.getName () );
            }
        }
        m_FalseValue = falseValue;
    }

    protected void setHeuristicRule ( boolean heuristic ) {
        m_Heuristic = heuristic;
    }

    public boolean isHeuristicRule () {
        return m_Heuristic;
    }

}
