/*
 * Tracks one date range that grows to cover each range fed in. An empty instance stores the first
 * range it gets, and later ranges can only move the start earlier or the end later. Static helpers
 * build arrays of empty instances and update one slot.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.util.datetime.YearMonthDay;

public final class Relevance {

  private YearMonthDay m_StartDate;
  private YearMonthDay m_EndDate;

  public Relevance() {
    m_StartDate = null;
    m_EndDate = null;
  }

  public Relevance(YearMonthDay startRelevance, YearMonthDay endRelevance) {
    m_StartDate = startRelevance;
    m_EndDate = endRelevance;
  }

  public void setRelevance(YearMonthDay startDate, YearMonthDay endDate) {
    // Once a range is held it can only widen: held [A, C] fed [B, D], with A before B before C
    // before D, becomes [A, D]; both new dates are dereferenced here, so they must be non-null.
    if (m_StartDate != null && m_EndDate != null) {
      if (startDate.before(m_StartDate)) {
        m_StartDate = startDate;
      }

      if (endDate.after(m_EndDate)) {
        m_EndDate = endDate;
      }
    } else {
      // With either date unset, the new range replaces the old one outright, even if it is empty.
      m_StartDate = startDate;
      m_EndDate = endDate;
    }
  }

  public boolean hasRelevance() {
    // Strictly before, so a range whose start equals its end counts as empty.
    return m_StartDate != null && m_EndDate != null && m_StartDate.before(m_EndDate);
  }

  public void mergeRelevance(Relevance relevance) {
    // Empty or unset ranges are skipped, so a held range is never overwritten with nulls.
    if (relevance.hasRelevance()) {
      setRelevance(relevance.m_StartDate, relevance.m_EndDate);
    }
  }

  public YearMonthDay getStartDate() {
    return m_StartDate;
  }

  public YearMonthDay getEndDate() {
    return m_EndDate;
  }

  public int hashCode() {
    int startHash = (m_StartDate == null ? 0 : m_StartDate.hashCode());
    int endHash = (m_EndDate == null ? 0 : m_EndDate.hashCode());

    return startHash + endHash;
  }

  public boolean equals(Object o) {
    if (o instanceof Relevance) {
      return objectsEqual(m_StartDate, ((Relevance) o).m_StartDate) &&
        objectsEqual(m_EndDate, ((Relevance) o).m_EndDate);
    } else {
      return super.equals(o);
    }
  }

  public String toString() {
    return "Relevance {" + m_StartDate + " - " + m_EndDate + '}';
  }

  private static boolean objectsEqual(Object o1, Object o2) {
    if (o1 == o2) {
      return true;
    } else if (o1 == null || o2 == null) {
      return false;
    } else {
      return o1.equals(o2);
    }
  }

  public static void setRelevance(Relevance[] relevance, int index, YearMonthDay startDate, YearMonthDay endDate) {
    if (relevance != null) {
      // A null array is ignored; index must be within its bounds.
      relevance[index].setRelevance(startDate, endDate);
    }
  }

  public static Relevance[] create(int length) {
    Relevance[] relevance = new Relevance[length];

    for (int i = 0; i < length; i++) {
      // Each slot starts empty, so its first setRelevance stores the dates outright.
      relevance[i] = new Relevance();
    }

    return relevance;
  }

  public static final Relevance ALWAYS = new Relevance(YearMonthDay.EARLIEST, YearMonthDay.LATEST);
}
