package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.ScreenException;

import java.util.Map;

/**
 * Decision report node control for a node that explains an attribute.
 */
public final class AttributeDecisionReportNodeInterviewControl
  extends LocalAbstractDecisionReportNodeInterviewControl
  implements DecisionReportNodeInterviewControl
{
  /**
   * The attribute this node explains; the constructor guarantees it is never null.
   */
  private final Attribute attr;

  /**
   * @param screen The screen containing this control
   * @param parent
   * @param id
   * @param node
   */
  AttributeDecisionReportNodeInterviewControl(InterviewScreen screen,
                                              InterviewControlContainer parent,
                                              String id,
                                              DecisionReportNode node)
  {
    super(screen,
          id,
          parent,
          new InterviewInstanceIdentifier(node.getEntityInstance()));

    // Nodes without an attribute are rejected here because every accessor below dereferences attr.
    // Relationship nodes get RelationshipDecisionReportNodeInterviewControl instead.
    if (node.getAttribute() == null)
      throw new ScreenException(
        "Decision report node does not contain an attribute");

    this.attr = node.getAttribute();
  }

  /**
   * @see InterviewControl#getProperties()
   */
  public Map getProperties()
  {
    return attr.getProperties();
  }

  /**
   * @see InterviewControl#getPropertyValue(java.lang.String)
   */
  public String getPropertyValue(String key)
  {
    return attr.getPropertyValue(key);
  }

  /**
   * @see InterviewControl
   */
  public String getPropertyValue(String key, String defaultValue)
  {
    return attr.getPropertyValue(key, defaultValue);
  }


  /**
   * @see DecisionReportNodeInterviewControl#isBaseLevel()
   */
  public boolean isBaseLevel()
  {
    // Base level means no rule concludes this attribute, yet it feeds at least one other rule. It
    // is an input to the reasoning rather than a derived value.
    return !attr.hasInfluencingRule() && attr.hasInfluencedRules();
  }

  /**
   * @see DecisionReportNodeInterviewControl#isUserSet()
   */
  public boolean isUserSet()
  {
    // The entity instance is looked up from the session on every call, so the answer follows the
    // current session state.
    return attr.isUserSet(ctx
      .findEntityInstance(screen.getInterviewSession()));
  }

  /**
   * @see DecisionReportNodeInterviewControl#isKnown()
   */
  public boolean isKnown()
  {
    return !attr.isUnknown(ctx
      .findEntityInstance(screen.getInterviewSession()));
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getRawText()
   */
  public String getRawText()
  {
    // Text without substitution, unlike getText, which fills values in from this node's entity
    // instance.
    return attr.getStaticText(SentenceForm.CURRENT);
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getText()
   */
  public String getText()
  {
    return attr.getSubstitutedText(ctx.findEntityInstance(screen
      .getInterviewSession()), SentenceForm.CURRENT);
  }

  /**
   * @return the attribute explained by this node
   */
  public Attribute getAttribute()
  {
    return attr;
  }

  /**
   * @return the value of the attribute for this node's entity instance
   */
  public Object getValue()
  {
    return attr.getValue(ctx.findEntityInstance(screen.getInterviewSession()));
  }

}
