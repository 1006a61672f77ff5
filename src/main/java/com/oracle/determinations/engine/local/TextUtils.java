package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.ChangePoint;
import com.oracle.determinations.engine.local.temporal.TemporalValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A static class to facilitate text normalization.
 */
public final class TextUtils
{
  /** Private constructor to prevent instantiation. */
  private TextUtils() { }
  
  /**
   * This method normalizes the supplied text value
   * by returning a copy of it.
   * 
   * @param value the value to normalize.
   * @return the normalization value.
   */
  public static String normalizeText(String value)
  {
    // Gives an equal but separate String object.
    String  outputValue = new String(value);

    return outputValue;
  }

  /**
   * This method normalizes the supplied temporal text value.
   * 
   * @param tv the value to normalize.
   * @return the normalization value.
   */
  public static TemporalValue normalizeTemporalText(TemporalValue tv)
  {
    Object                baseValue;
    Object                changeValue;
    
    // Index 0 holds the base value and later indices hold dated change points. Null and Uncertain
    // pass through unchanged. Any other value must be a String, or the cast throws
    // ClassCastException.
    baseValue = tv.getValue(0);
    if (baseValue != null && baseValue != Uncertain.INSTANCE)
      baseValue = normalizeText((String) baseValue);
    
    // tv must hold at least the base value. A size of 0 would make this capacity -1, which
    // ArrayList rejects.
    List<ChangePoint>     changes = new ArrayList<ChangePoint>(tv.size() - 1);
    
    for (int idx = 1; idx < tv.size(); ++idx)
    {
      changeValue = tv.getValue(idx);
      if (changeValue != null && changeValue != Uncertain.INSTANCE)
        changeValue = normalizeText((String) changeValue);
      
      changes.add(new ChangePoint(tv.getDate(idx), changeValue));
    }
    
    return new TemporalValue(baseValue, changes);
  }
}
