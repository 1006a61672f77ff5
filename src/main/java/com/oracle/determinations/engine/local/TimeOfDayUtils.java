/*
 * Rebuilds a temporal time-of-day value so that every known entry passes through
 * normalizeTimeOfDay, which returns its argument unchanged. The base value and each change point
 * keep their dates, while null and uncertain entries are copied as they are.
 */
package com.oracle.determinations.engine.local;

import com.oracle.determinations.engine.DeterminationsEngineTimeOfDay;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.temporal.ChangePoint;
import com.oracle.determinations.engine.local.temporal.TemporalValue;

import java.util.ArrayList;
import java.util.List;

public final class TimeOfDayUtils
{
  /** Private constructor to prevent instantiation. */
  private TimeOfDayUtils() { }
  
  public static DeterminationsEngineTimeOfDay normalizeTimeOfDay(DeterminationsEngineTimeOfDay tod)
  {
    return tod;
  }

  public static TemporalValue normalizeTemporalTimeOfDay(TemporalValue tv)
  {
    Object                baseValue;
    Object                changeValue;
    
    baseValue = tv.getValue(0);
    // Null and Uncertain entries are left alone because only real time-of-day objects can be cast
    // and normalized.
    if (baseValue != null && baseValue != Uncertain.INSTANCE)
      baseValue = normalizeTimeOfDay((DeterminationsEngineTimeOfDay) baseValue);
    
    // Index 0 is the base value, so a value with three entries yields two change points.
    List<ChangePoint>     changes = new ArrayList<ChangePoint>(tv.size() - 1);
    
    for (int idx = 1; idx < tv.size(); ++idx)
    {
      changeValue = tv.getValue(idx);
      if (changeValue != null && changeValue != Uncertain.INSTANCE)
        changeValue = normalizeTimeOfDay((DeterminationsEngineTimeOfDay) changeValue);
      
      changes.add(new ChangePoint(tv.getDate(idx), changeValue));
    }
    
    return new TemporalValue(baseValue, changes);
  }
}
