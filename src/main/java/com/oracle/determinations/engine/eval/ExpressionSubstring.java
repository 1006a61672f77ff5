package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;

import java.io.ObjectStreamException;

/**
 *  <p>
 *  Implements the SUBSTRING expression, extracts substring.
 *  </p>
 *  
 */
public final class ExpressionSubstring extends NonConditionalSimpleExpression {
    
    private static final long serialVersionUID = 8084738080542043801L;

    /**
     * If the offset is negative, the substring should start from the beginning of the text.
     * If the offset + length is less than offset, then the result is an empty string.
     * If the offset + length exceeds the length of the text, the result only contains characters up to the end of the text
     * operator may return an empty text 
     * All offsets derived from numeric values will be truncated to an integer.
     */
    public ExpressionSubstring(Expression text, Expression offset, Expression length) {
    	super(text, offset, length);
    	
    	// The text must have the text bit, and the offset and length must carry the number or
    	// units bits.
    	if ((text.getValueType() & 2) == 0)
            throw new IllegalArgumentException("Substring expression needs a text expression as its first parameter, got " + AttributeType.toString(text.getValueType()));
    	
    	if ((offset.getValueType() & 0xc) == 0)
            throw new IllegalArgumentException("Substring expression needs a number as its offset parameter, got " + AttributeType.toString(offset.getValueType()));
    	
    	if ((length.getValueType() & 0xc) == 0)
            throw new IllegalArgumentException("Substring expression needs a number as its length parameter, got " + AttributeType.toString(length.getValueType()));

    }
    
    /**
     * If the offset is negative, the substring should start from the beginning of the text.
     *  If the offset + length is less than offset, then the result is an empty string.
     * If the offset + length exceeds the length of the text, the result only contains characters up to the end of the text
     * operator may return an empty text 
     * All offsets derived from numeric values will be truncated to an integer.
     */
    public Object evaluateSliceNonConditional(EntityInstance instance, Object[/*3*/] params) {
        Object textv = params[0];                                                       
        Object offsetv = params[1]; 
        Object lengthv = params[2]; 
        
        // intValue() truncates toward zero, e.g. 2.9 becomes 2. Offsets are zero-based, as in
        // String.substring.
        int refStartIndex = ((Number) offsetv).intValue();
        // The end is computed from the offset before it is clamped. Example: "abcdef" with offset
        // -2 and length 5 gives end 3, so the result is "abc".
        int refEndIndex = refStartIndex + ((Number) lengthv).intValue();
       
        String refText = (String) textv;
        int textLength = refText.length();
        
        if (refStartIndex < 0)
        	refStartIndex = 0;
        
        // A negative length, or an offset at or past the end of the text, gives an empty string.
        if (refEndIndex < refStartIndex  || refStartIndex >= textLength)
        	return "";
        
        // An overlong length is clamped. Example: "abcdef" with offset 2 and length 10 gives
        // "cdef".
        if (refEndIndex > textLength)
        	refEndIndex = textLength;
        
        return refText.substring(refStartIndex, refEndIndex);
    }
    
    
    /**
     *  The result is a Text
     */
    public byte getValueType() {
        return AttributeType.TEXT;
    }

    @Override
    public String toString() {
    	
        return "ExpressionSubstring { Text = " + m_SubExpressions[0] + " ; offset = " + m_SubExpressions[1] + " ; length = " + m_SubExpressions[2] + " }";
    }
   
    // ---------------------------------------------------------------
    //  READ/WRITE REPLACEMENTS
    //
    //  Java Serialization specification - Section 6        
    // ---------------------------------------------------------------
    
    private Object readResolve() throws ObjectStreamException {
        return new ExpressionSubstring(m_SubExpressions[0], m_SubExpressions[1], m_SubExpressions[2]);
    }
}
