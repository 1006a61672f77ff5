/*
 * Builds a tree of interview controls for a decision report that explains one attribute or one
 * relationship of a given entity instance. The constructors only store settings;
 * populateChildControls must run before getControls, getContext, getRawText, getText, getTextStyle
 * or getTopLevelNode are used, because they all read topLevelNode, which is null until then.
 * populateChildControls asks the attribute or relationship for its report, wraps the root node in
 * a control, and then populateChildNodes walks the children recursively. Each expanded node is
 * registered in allNodes under a key from generateIDForNode, so a later non-leaf node with the
 * same key becomes a reference to the first control instead of being expanded again. Relationship
 * nodes also get one entity node per known target.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DecisionReportInterviewControl controls the report of the reasoning for an attribute or relationship.
 * 
 */
public final class DecisionReportInterviewControl implements
                                                 GroupInterviewControl
{
  /**
   * The InterviewScreen containing this interview control.
   */
  private final InterviewScreen screen;

  /**
   * A reference to the containing InterviewControl
   */
  private final InterviewControlContainer parent;

  /**
   * The id which uniquely identifies this control.
   */
  private final String id;

  /**
   * The root node of the decision report.
   */
  private DecisionReportNodeInterviewControl topLevelNode;

  /**
   * All nodes retrieved in a decision report mapped by key.
   */
  private final HashMap allNodes = new HashMap();

  /**
   * The type of decision report that will be performed.
   */
  private final DecisionReportFlag flag;

  /**
   * Whether or not the rules that have not generated statements should be
   * excluded from any explanation.
   */
  private final boolean ignoreSilent;

  /**
   * Whether or not invisible rules should be excluded from any explanation.
   */
  private final boolean ignoreInvisible;

  /**
   * The relationship being explained or null if explaining an attribute.
   */
  private final Relationship rel;

  /**
   * The attribute being explained or null if explaining a relationship.
   */
  private final Attribute attr;

  /**
   * Context for the control.
   */
  private final InterviewInstanceIdentifier ctx;

  /**
   * start and end bound the period passed to the attribute report; the relationship report takes
   * no period, so the relationship constructor just fills them with EARLIEST and LATEST.
   */
  private final YearMonthDay start;

  private final YearMonthDay end;

  /**
   * Create the root object for a decision report for relationships.
   * 
   * @param screen
   * @param parent
   * @param id
   * @param rel
   */
  DecisionReportInterviewControl(InterviewScreen screen,
                                 InterviewControlContainer parent,
                                 String id,
                                 Relationship rel,
                                 InterviewInstanceIdentifier ctx,
                                 DecisionReportFlag flag,
                                 boolean ignoreSilent,
                                 boolean ignoreInvisible)
  {
    // This constructor leaves attr null, which is what makes populateChildControls choose the
    // relationship report.
    this.screen = screen;
    this.parent = parent;
    this.id = id;
    this.flag = flag;
    this.rel = rel;
    this.ignoreSilent = ignoreSilent;
    this.ignoreInvisible = ignoreInvisible;
    this.attr = null;
    this.ctx = ctx;
    this.start = YearMonthDay.EARLIEST;
    this.end = YearMonthDay.LATEST;
  }

  /**
   * Create the root object for a decision report for attributes.
   * 
   * @param screen
   * @param parent
   * @param id
   * @param attr
   */
  DecisionReportInterviewControl(InterviewScreen screen,
                                 InterviewControlContainer parent,
                                 String id,
                                 Attribute attr,
                                 InterviewInstanceIdentifier ctx,
                                 DecisionReportFlag flag,
                                 boolean ignoreSilent,
                                 boolean ignoreInvisible,
                                 YearMonthDay start,
                                 YearMonthDay end)
  {
    // This constructor leaves rel null, so populateChildControls takes the attribute branch as
    // long as attr is non-null.
    this.screen = screen;
    this.parent = parent;
    this.id = id;
    this.flag = flag;
    this.rel = null;
    this.ignoreSilent = ignoreSilent;
    this.ignoreInvisible = ignoreInvisible;
    this.attr = attr;
    this.ctx = ctx;
    this.start = start;
    this.end = end;
  }

  /**
   * Builds the decision report and creates the node controls for it.
   */
  void populateChildControls()
  {
    // The report is built from the entity instance that the context identifier resolves to in the
    // current interview session.
    EntityInstance inst = ctx.findEntityInstance(screen.getInterviewSession());

    // A non-null attr selects the attribute report, limited to the start to end period; otherwise
    // the relationship report is used, and it has no period arguments.
    DecisionReportNode n = attr != null? attr.getDecisionReport(inst,
                                                                flag,
                                                                ignoreSilent,
                                                                ignoreInvisible,
                                                                start,
                                                                end) : rel
                                                  .getDecisionReport(inst,
                                                                     flag,
                                                                     ignoreSilent,
                                                                     ignoreInvisible);

    // The root control is parented to this report control; every deeper control is parented to the
    // node control above it.
    this.topLevelNode = createControlForNode(n, this);

    // The root is stored under its generated control id rather than a generateIDForNode key, so a
    // child with the same attribute, instance and period as the root does not match this entry.
    allNodes.put(topLevelNode.getId(), topLevelNode);

    populateChildNodes(n, topLevelNode);
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.GroupInterviewControl#getControls()
   */
  public List getControls()
  {
    // Returns a new one-element list on each call, so the root is the only direct child; the
    // element is null if populateChildControls has not run.
    ArrayList l = new ArrayList(1);
    l.add(topLevelNode);
    return l;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.GroupInterviewControl#findControl(java.lang.String)
   */
  public InterviewControl findControl(String id)
  {
    // The lookup is handed to ScreenUtils, starting from this container, so it can reach node
    // controls below the root.
    return ScreenUtils
      .findControlByID(this, id);
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getContext()
   */
  public InterviewInstanceIdentifier getContext()
  {
    // Delegates to the root node, so it needs populateChildControls to have run first.
    return topLevelNode.getContext();
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getId()
   */
  public String getId()
  {
    return id;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getRawText()
   */
  public String getRawText()
  {
    return topLevelNode.getRawText();
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getText()
   */
  public String getText()
  {
    return topLevelNode.getText();
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#isHTML()
   */
  public boolean isHTML()
  {
    return false;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getCSSStyle()
   */
  public String getCSSStyle()
  {
    return "";
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getCSSClass()
   */
  public String getCSSClass()
  {
    return "";
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getTextStyle()
   */
  public String getTextStyle()
  {
    return topLevelNode.getTextStyle();
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#isVisible()
   */
  public boolean isVisible()
  {
    return true;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getParent()
   */
  public InterviewControlContainer getParent()
  {
    return parent;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getScreen()
   */
  public InterviewScreen getScreen()
  {
    return screen;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getProperties()
   */
  public Map getProperties()
  {
    // A new empty map on each call; this control has no properties of its own.
    return new HashMap(0);
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getPropertyValue(java.lang.String)
   */
  public String getPropertyValue(String key)
  {
    return null;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.InterviewControl#getPropertyValue(java.lang.String,
   *      java.lang.String)
   */
  public String getPropertyValue(String key, String defaultValue)
  {
    return defaultValue;
  }

  /**
   * @return the topLevelNode
   */
  public DecisionReportNodeInterviewControl getTopLevelNode()
  {
    return this.topLevelNode;
  }

  /**
   * @return the flag
   */
  public DecisionReportFlag getFlag()
  {
    return this.flag;
  }

  /**
   * @return the ignoreSilent
   */
  public boolean ignoreSilent()
  {
    return this.ignoreSilent;
  }

  /**
   * @return the ignoreInvisible
   */
  public boolean ignoreInvisible()
  {
    return this.ignoreInvisible;
  }

  /**
   * The key joins a kind prefix, the attribute or relationship name, the entity name, the instance
   * name and the relevance period. For example, attribute "eligible" on instance "p1" of entity
   * "person" gives "attreligibleperson:p1" followed by the start and end values. It expects the
   * node to carry either an attribute or a relationship.
   */
  static String generateIDForNode(DecisionReportNode n)
  {
    String id = n.getAttribute() == null? "rel"
                                          + n.getRelationship().getName() : "attr"
                                                                            + n
                                                                              .getAttribute()
                                                                              .getName();
    id += n.getEntityInstance().getEntity().getName() + ':'
          + n.getEntityInstance().getName();

    id += n.getStartRelevance().toString() + n.getEndRelevance().toString();

    return id;
  }

  /**
   * Recurses depth-first through the report. Each report child gets a control that is added to
   * ctrl whether it is expanded or only referenced.
   */
  private void populateChildNodes(DecisionReportNode n,
                                  DecisionReportNodeInterviewControl ctrl)
  {
    for(Iterator nodeObjIter = n.getChildren().iterator(); nodeObjIter
      .hasNext();)
    {
      Object nodeObj = nodeObjIter.next();
      DecisionReportNode childNode = (DecisionReportNode)nodeObj;

      // This cast holds for AttributeDecisionReportNodeInterviewControl, which extends that class,
      // and it requires the relationship node control to extend it as well.
      LocalAbstractDecisionReportNodeInterviewControl childCtrl = (LocalAbstractDecisionReportNodeInterviewControl)createControlForNode(childNode,
                                                                                                                                        ctrl);

      ((LocalAbstractDecisionReportNodeInterviewControl)ctrl)
        .addChildNode(childCtrl);

      String nodeKey = generateIDForNode(childNode);

      // Leaf nodes are always processed in full. A non-leaf node is expanded only the first time
      // its key is seen; for example, if the same rule conclusion appears under two parents, the
      // second occurrence only points to the first control. A repeated leaf replaces the earlier
      // allNodes entry with its own control.
      if(childNode.isLeaf() || !allNodes.containsKey(nodeKey))
      {
        if(childNode.getRelationship() != null)
        {
          // getKnownTargets can return null, which the check below guards against; then no entity
          // nodes are added.
          List targets = childNode.getRelationship()
            .getKnownTargets(childNode.getEntityInstance());

          if(targets != null)
          {
            for(Iterator targetObjIter = targets.iterator(); targetObjIter
              .hasNext();)
            {
              Object targetObj = targetObjIter.next();

              // Each known target gets its own entity node with a fresh unique id. It is added to
              // the relationship node before that node's report children are added by the
              // recursive call.
              DecisionReportNodeInterviewControl entNode = new EntityDecisionReportNodeInterviewControl((EntityInstance)targetObj,
                                                                                                        screen,
                                                                                                        this,
                                                                                                        screen
                                                                                                          .generateUniqueID());

              childCtrl.addChildNode(entNode);
            }
          }
        }

        // The node is registered before recursing, so if the same non-leaf node appears again in
        // its own subtree it becomes a reference, which keeps cyclic reports from recursing
        // forever.
        allNodes.put(nodeKey, childCtrl);

        populateChildNodes(childNode, childCtrl);
      }
      else
      {
        // an already explained non-leaf node is referenced rather than expanded again
        childCtrl.setRefNode((DecisionReportNodeInterviewControl)allNodes
          .get(nodeKey));
      }
    }
  }

  private DecisionReportNodeInterviewControl createControlForNode(DecisionReportNode n,
                                                                  InterviewControlContainer parent)
  {
    DecisionReportNodeInterviewControl ctrl;
    // A node with an attribute gets an attribute control, whose constructor throws ScreenException
    // if the attribute is missing. Any other node gets a relationship control.
    if(n.getAttribute() != null)
      ctrl = new AttributeDecisionReportNodeInterviewControl(screen,
                                                             parent,
                                                             screen
                                                               .generateUniqueID(),
                                                             n);
    else
      ctrl = new RelationshipDecisionReportNodeInterviewControl(screen,
                                                                parent,
                                                                screen
                                                                  .generateUniqueID(),
                                                                n);

    return ctrl;
  }
}
