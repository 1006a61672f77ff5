/*
 * Tests whether one text value begins with another, ignoring letter case, and yields a Boolean.
 * The constructor requires both operands to carry the text type bit, and readResolve reruns those
 * checks when an instance is deserialized.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 *  <p>
 *  Implements the STARTS_WITH operator, a case-insensitive prefix test on text.
 *  </p>
 *  
 */
public final class ExpressionStartsWith extends NonConditionalSimpleExpression {
    
    private static final long serialVersionUID = -668662780523201733L;

    /**
     *  Constructor, String function.
     */
    public ExpressionStartsWith(Expression text, Expression substring) {
    	super(text, substring);
    	
    	if ((text.getValueType() & 2) == 0)
            throw new IllegalArgumentException("StartsWith expression needs a text expression as its first parameter, got " + AttributeType.toString(text.getValueType()));
    	
    	if ((substring.getValueType() & 2) == 0)
            throw new IllegalArgumentException("StartsWith expression needs a text expression as its second parameter, got " + AttributeType.toString(substring.getValueType()));
    }
    
    /**
     *  Evaluates whether the text starts with the substring
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[] params) {
    	boolean startsWith = false;
    	
        // The casts assume both params are non-null Strings; a null would throw when lower-cased
        // below.
        Object textv = params[0];                                            
        Object substringv = params[1];
        
        String refText = (String) textv;
        String subText = (String) substringv; 
       
        // Both sides are lower-cased with the default locale before comparing, so "Hello" starts
        // with "he"; an empty substring always matches, and one longer than the text never does.
        if (refText.toLowerCase().startsWith(subText.toLowerCase()))
        	startsWith = true;
        
        // The boolean is autoboxed to a Boolean, which matches the BOOLEAN type reported below.
        return startsWith;
    }
    
    
    /**
     *  The result is a Boolean
     */
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }

    @Override
    public String toString() {
    	
        return "ExpressionStartsWith { Text = " + m_SubExpressions[0] + " ; substring = " + m_SubExpressions[1] + " }";
    }
   
    // ---------------------------------------------------------------
    //  READ/WRITE REPLACEMENTS
    //
    //  Java Serialization specification - Section 6        
    // ---------------------------------------------------------------
    
    private Object readResolve() throws ObjectStreamException {
        // Going through the constructor again means deserialized instances keep the text-type
        // guarantee for both operands.
        return new ExpressionStartsWith(m_SubExpressions[0], m_SubExpressions[1]);
    }
}
