/*
 * Immutable decision report settings: which nodes appear (irrelevant, silent, invisible,
 * hypothetical), whether relevance is shown, and the date window. Two shared presets start the
 * chain. Each with*, from, upTo and withDateRange call returns this when the requested value
 * already matches and a new instance otherwise, so callers must keep the returned object. Compare
 * instances with equals rather than ==, since equal settings can sit in different instances. Call
 * validate after setting dates to reject a start later than the end.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.datetime.YearMonthDay;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * This class is used to control which attributes will be included in calls to functions
 * that return a decision report.
 */
public final class DecisionReportOptions implements Serializable
{
  // shows only relevant nodes, with relevance information
  public static final DecisionReportOptions RELEVANT =
    new DecisionReportOptions(/* showIrr */ false, /* showRel */ true, /* showSi */ false, /* showIv */ false, /* showHypo */ false, YearMonthDay.EARLIEST, YearMonthDay.LATEST);

  // shows irrelevant nodes as well, without relevance information
  public static final DecisionReportOptions ALL =
    new DecisionReportOptions(/* showIrr */ true, /* showRel */ false, /* showSi */ false, /* showIv */ false, /* showHypo */ false, YearMonthDay.EARLIEST, YearMonthDay.LATEST);


  /**
   * All fields are final and are set only by the private constructor, so a shared preset such as
   * RELEVANT cannot be changed by a caller.
   */
  private final boolean showIrrelevant;
  private final boolean showRelevance;
  private final boolean showSilent;
  private final boolean showInvisible;
  private final boolean showHypothetical;
  private final YearMonthDay startDate;
  private final YearMonthDay endDate;




  /**
   * Private, so new combinations arise only from the presets and the with*, from, upTo and
   * withDateRange methods.
   */
  private DecisionReportOptions(final boolean showIrrelevant, final boolean showRelevance,
                                final boolean showSilent, final boolean showInvisible, final boolean showHypothetical,
                                final YearMonthDay startDate, final YearMonthDay endDate)
  {
    this.showIrrelevant = showIrrelevant;
    this.showRelevance = showRelevance;
    this.showSilent = showSilent;
    this.showInvisible = showInvisible;
    this.showHypothetical = showHypothetical;
    this.startDate = startDate;
    this.endDate = endDate;
  }

  /**
   * Returns the shared RELEVANT preset rather than a new object; chain with* calls on it to vary
   * the settings.
   */
  public static DecisionReportOptions create()
  {
    return RELEVANT;
  }

  /**
   * Create based on a flag.
   * @param irr True or false.
   * @return An options object with the proper flag.
   */
  public static DecisionReportOptions irrelevant(final boolean irr)
  {
    // irrelevant(true) gives ALL and irrelevant(false) gives RELEVANT, so the silent, invisible,
    // hypothetical and date settings are always the preset defaults.
    if (irr)
    {
      return ALL;
    }
    else
    {
      return RELEVANT;
    }
  }

  /**
   * Mirror of irrelevant: relevant(true) is RELEVANT and relevant(false) is ALL.
   */
  public static DecisionReportOptions relevant(final boolean rel)
  {
    if (rel)
    {
      return RELEVANT;
    }
    else
    {
      return ALL;
    }
  }

  public DecisionReportOptions withIrrelevant(final boolean irr)
  {
    // Changing the irrelevant flag also sets showRelevance to its opposite. For example,
    // withIrrelevant(true) on RELEVANT gives showIrrelevant true and showRelevance false. When the
    // flag is unchanged, the existing relevance setting is kept.
    if (irr != showIrrelevant)
    {
      return new DecisionReportOptions(irr, !irr,
                                       showSilent, showInvisible, showHypothetical, startDate, endDate);
    }
    return this;
  }

  public DecisionReportOptions withIrrelevantAndRelevance()
  {
    // The only way to turn both flags on together; it always builds a new instance, even when both
    // are already true.
    return new DecisionReportOptions(true, true,
                                     showSilent, showInvisible, showHypothetical, startDate, endDate);
  }

  public DecisionReportOptions withSilent(final boolean silent)
  {
    if (silent != showSilent)
    {
      return new DecisionReportOptions(showIrrelevant, showRelevance,
                                       silent, showInvisible, showHypothetical, startDate, endDate);
    }
    return this;
  }

  public DecisionReportOptions withInvisible(final boolean invis)
  {
    if (invis != showInvisible)
    {
      return new DecisionReportOptions(showIrrelevant, showRelevance,
                                       showSilent, invis, showHypothetical, startDate, endDate);
    }
    return this;
  }

  public DecisionReportOptions withSilentInvisible(final boolean silent, final boolean invisible)
  {
    // Returns this only when both values already match; one differing value is enough to build a
    // new instance with both.
    if ((silent == showSilent) && (invisible == showInvisible))
    {
      return this;
    }
    return new DecisionReportOptions(showIrrelevant, showRelevance,
                                     silent, invisible, showHypothetical, startDate, endDate);
  }

  public DecisionReportOptions withHypothetical(final boolean hypo)
  {
    if (hypo != showHypothetical)
    {
      return new DecisionReportOptions(showIrrelevant, showRelevance,
                                       showSilent, showInvisible, hypo, startDate, endDate);
    }
    return this;
  }

  public DecisionReportOptions from(YearMonthDay f)
  {
    // A null start means no lower bound and maps to EARLIEST, so from(null) on an instance already
    // starting at EARLIEST returns this.
    if (f == null)
    {
      f = YearMonthDay.EARLIEST;
    }
    if (!f.equals(startDate))
    {
      return new DecisionReportOptions(showIrrelevant, showRelevance,
                                       showSilent, showInvisible, showHypothetical, f, endDate);
    }
    return this;
  }

  public DecisionReportOptions upTo(YearMonthDay t)
  {
    // A null end maps to LATEST in the same way.
    if (t == null)
    {
      t = YearMonthDay.LATEST;
    }
    if (!t.equals(endDate))
    {
      return new DecisionReportOptions(showIrrelevant, showRelevance,
                                       showSilent, showInvisible, showHypothetical, startDate, t);
    }
    return this;
  }

  public DecisionReportOptions withDateRange(YearMonthDay st, YearMonthDay en)
  {
    // Each null bound is widened on its own, so withDateRange(null, d) covers EARLIEST to d.
    if (st == null)
    {
      st = YearMonthDay.EARLIEST;
    }
    if (en == null)
    {
      en = YearMonthDay.LATEST;
    }
    if (st.equals(startDate) && en.equals(endDate))
    {
      return this;
    }
    return new DecisionReportOptions(showIrrelevant, showRelevance,
                                     showSilent, showInvisible, showHypothetical, st, en);
  }

  public DecisionReportOptions validate()
    throws IllegalStateException
  {
    // Equal start and end dates pass; only a start strictly after the end throws
    // IllegalArgumentException, with both dates in the message. It returns this so it can end a
    // call chain.
    if (startDate.compareTo(endDate) > 0)
    {
      throw new IllegalArgumentException(MessageFormat.format("The start date {0} should be less than the end date {1}", startDate, endDate));
    }
    return this;
  }

  public boolean isShowIrrelevant()
  {
    return showIrrelevant;
  }

  public boolean isShowRelevance()
  {
    return showRelevance;
  }

  public boolean isShowSilent()
  {
    return showSilent;
  }

  public boolean isShowInvisible()
  {
    return showInvisible;
  }

  public boolean isShowHypothetical()
  {
    return showHypothetical;
  }

  public YearMonthDay getStartDate()
  {
    return startDate;
  }

  public YearMonthDay getEndDate()
  {
    return endDate;
  }

  private static final long serialVersionUID = 1359148663168625005L;

  public boolean equals(final Object o)
  {
    if (this == o)
    {
      return true;
    }
    if ((o == null) || (getClass() != o.getClass()))
    {
      return false;
    }

    final DecisionReportOptions options = (DecisionReportOptions) o;

    // Every field takes part, both dates included, so instances built by different chains are
    // equal when their settings match.
    if (showHypothetical != options.showHypothetical)
    {
      return false;
    }
    if (showInvisible != options.showInvisible)
    {
      return false;
    }
    if (showIrrelevant != options.showIrrelevant)
    {
      return false;
    }
    if (showRelevance != options.showRelevance)
    {
      return false;
    }
    if (showSilent != options.showSilent)
    {
      return false;
    }
    if (!endDate.equals(options.endDate))
    {
      return false;
    }
    if (!startDate.equals(options.startDate))
    {
      return false;
    }

    return true;
  }

  public int hashCode()
  {
    int result;
    // Mixes the same seven fields that equals compares, with multiplier 31, so equal options hash
    // alike. For RELEVANT the five flags (0,1,0,0,0) fold to 1, 31, 961 and then 29791 before the
    // dates are mixed in.
    result = (showIrrelevant ? 1 : 0);
    result = 31 * result + (showRelevance ? 1 : 0);
    result = 31 * result + (showSilent ? 1 : 0);
    result = 31 * result + (showInvisible ? 1 : 0);
    result = 31 * result + (showHypothetical ? 1 : 0);
    result = 31 * result + startDate.hashCode();
    result = 31 * result + endDate.hashCode();
    return result;
  }


  public String toString()
  {
    // Lists every field in declaration order; the dates print through YearMonthDay's own toString.
    final StringBuffer sb = new StringBuffer();
    sb.append("DecisionReportOptions ");
    sb.append("{ showIrrelevant = ").append(showIrrelevant);
    sb.append(", showRelevance = ").append(showRelevance);
    sb.append(", showSilent = ").append(showSilent);
    sb.append(", showInvisible = ").append(showInvisible);
    sb.append(", showHypothetical = ").append(showHypothetical);
    sb.append(", startDate = ").append(startDate);
    sb.append(", endDate = ").append(endDate);
    sb.append(" }");
    return sb.toString();
  }
}
