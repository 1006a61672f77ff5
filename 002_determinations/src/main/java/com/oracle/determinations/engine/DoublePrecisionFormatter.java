package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Map;

/**
 * A simple implementation of the Formatter interface that will format double values with better precision.
 */
public class DoublePrecisionFormatter
  implements Formatter, Serializable
{

  public static final DoublePrecisionFormatter INSTANCE = new DoublePrecisionFormatter();

  private static final double MAX_INTERGER = 100000000000.0;

  private DoublePrecisionFormatter() {}

  public void initialize( Map properties ) {}

  public boolean canFormatType( byte type ) {
    return type == 4 || type == 8;
  }

  public boolean canFormatTemporal() {
    return false;
  }

  public String getFormattedValue( byte type, Object value, Attribute attr) {
    if( value == null )
      return "unknown";
    if( value == Uncertain.INSTANCE )
      return "uncertain";

    // Any type with bit 4 or bit 8 set takes the rounding path, matching the types canFormatType
    // accepts.
    if( ( type & 0xc ) != 0 ) {
      if( value instanceof Double ) {
        return round((Double)value).toString();
      }
    }
    
    return value.toString();
  }

  public static Double round( Double value ) {
    double val = value.doubleValue();
  
    // Whole numbers and infinities come back unchanged, as the same object.
    if( Math.floor( val ) == val )
      // already an integer, no reason to mangle precision
      return value;

    double divisior = 1;
    double valAsExponent = val;
    
    // Scaling stops once the magnitude reaches 1e11, so about 11 significant digits are kept. For
    // example, 2.5 becomes 25 with divisor 10 and returns 2.5.
    while( Math.abs( valAsExponent ) < MAX_INTERGER && Math.floor( valAsExponent ) != valAsExponent )  {
      divisior *= 10;
      valAsExponent *= 10;
    }
    
    return new Double( Math.floor( valAsExponent + 0.5 ) / divisior );
  }

  private static final long serialVersionUID = 568193886034113L;

}
