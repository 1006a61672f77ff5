/*
 * Wraps a BigDecimal to do decimal arithmetic on double inputs. Each operation returns a new
 * instance rounded to DECIMAL128 (34 significant digits), and doubleValue converts back at the
 * end.
 */
package com.oracle.determinations.util;

import java.math.BigDecimal;
import java.math.MathContext;

public class LongDouble 
{
    private BigDecimal val;
    
    public LongDouble ( double val )
    {
        // valueOf goes through Double.toString, so 0.1 is held as exactly 0.1.
        this.val = BigDecimal.valueOf(val);
    }
    
    private LongDouble ( BigDecimal val )
    {
        this.val = val;
    }
    
    public double doubleValue ()
    {
        return val.doubleValue();
    }

    public LongDouble multiply ( LongDouble second )
    {
        return new LongDouble(val.multiply(second.val, MathContext.DECIMAL128));
    }
    
    public LongDouble divide ( LongDouble second ) 
    {
        // Division by zero throws ArithmeticException, while a quotient such as 1/3 is rounded to
        // 34 digits.
        return new LongDouble(val.divide(second.val, MathContext.DECIMAL128));
    }
    
    public LongDouble add ( LongDouble second )
    {
        return new LongDouble(val.add(second.val, MathContext.DECIMAL128));
    }
    
    public LongDouble subtract ( LongDouble second )
    {
        return new LongDouble(val.subtract(second.val, MathContext.DECIMAL128));
    }
}
