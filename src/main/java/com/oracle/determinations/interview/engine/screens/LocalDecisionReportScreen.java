/*
 * Screen holding a single decision report control, built either for a relationship or for an
 * attribute over a start/end span. The report is populated while the screen is constructed, so the
 * screen is complete once created. The screen has no template and marks itself automatic. Its
 * name, title and control lookup all come from its id or from the report.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocalDecisionReportScreen implements InterviewScreen {

  private final String id;
  private final InterviewInstanceIdentifier ctx;
  private final DecisionReportInterviewControl report;
  private final InterviewSession session;
  private int ctrlCounter = 0;
  
  LocalDecisionReportScreen(InterviewSession session, String id, Relationship rel, InterviewInstanceIdentifier ctx, DecisionReportFlag flag, boolean ignoreSilent, boolean ignoreInvisible)
  {
    this.id = id;
    this.ctx = ctx;
    this.session = session;
      
    // The report's id is the screen id followed by the character '1'. Its children are filled in
    // at once.
    this.report = new DecisionReportInterviewControl(this, this, this.id + '1', rel, ctx, flag, ignoreSilent, ignoreInvisible);
    this.report.populateChildControls();
  }

  LocalDecisionReportScreen(InterviewSession session, String id, Attribute attr, InterviewInstanceIdentifier ctx, DecisionReportFlag flag, boolean ignoreSilent, boolean ignoreInvisible, YearMonthDay start, YearMonthDay end)
  {
    this.id = id;
    this.ctx = ctx;
    this.session = session;
      
    // For an attribute report, the start and end dates bound the span being reported.
    this.report = new DecisionReportInterviewControl(this, this, this.id + '1', attr, ctx, flag, ignoreSilent, ignoreInvisible, start, end);
    this.report.populateChildControls();
  }
  
  public String getId() {
    return this.id;
  }

  /**
   * The name is the screen id itself.
   */
  public String getName() {
    return getId();
  }
   
  public String getRawTitle() {
    return report.getRawText();
  }
  
  public String getTitle() {
    return report.getText();
  }

  public InterviewScreenType getScreenType() {
    return InterviewScreenType.DECISION_REPORT;
  }

  public boolean isAutomatic() {
    return true;
  }

  public String getTemplateId() {
    return null;
  }

  public InterviewSession getInteractiveSession() {
    return session;
  }

  public InterviewSession getInterviewSession() {
    return session;
  }

  public Attribute getScreenAttribute() {
    return null;
  }

  public Map getProperties() {
    return new HashMap(0);
  }

  public String getPropertyValue(String key) {
    return null;
  }

  public String getPropertyValue(String key, String defaultValue) {
    return defaultValue;
  }

  /**
   * Appends a counter to the screen id; the counter starts at zero and advances on each call.
   */
  public String generateUniqueID() {
    return this.id + "" + this.ctrlCounter++;
  }

  /**
   * Builds a new one-element list on each call, so changes to the returned list do not reach the
   * screen.
   */
  public List getControls() {
    ArrayList l = new ArrayList(1);
    l.add(report);
    return l;
  }

  /**
   * Lookup goes through the report, which is the screen's only top-level control.
   */
  public InterviewControl findControl(String id) {
    return report.findControl(id);
  }

  public InterviewInstanceIdentifier getContext() {
    return ctx;
  }
}
