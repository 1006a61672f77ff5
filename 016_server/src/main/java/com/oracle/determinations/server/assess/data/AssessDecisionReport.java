package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.server.assess.AssessConfig;
import com.oracle.determinations.server.assess.RuleSessionUtils;

import java.util.HashMap;

/**
 *  The Assess server decision report.
 *  <p>
 *  An Assess decision report is not a data-model dependent structure, but rather is an
 *  exact serialization of the engine's decision report that is safe to
 *  cache and parse without any knowledge of the underlying data model.
 *  <p>
 *  The Assess decision report is a hierarchical tree of nodes, which can represent either
 *  attributes or relationships. Each node contains a set of properties that have been
 *  assigned to that item in the data model.
 *  <p>
 *  The following types of nodes are found within the report:
 *  <ul>
 *    <li><strong>Attribute node</strong> - an attribute</li>
 *    <li><strong>Relationship node</strong> - a relationship</li>
 *    <li><strong>Reference node</strong> - a reference to a node that has already been
 *        generated within the decision report (used to prevent repetitive output of
 *        common, low-level nodes)</li>
 *  </ul>
 *
 *  @see AssessDecisionNode
 */
public final class AssessDecisionReport extends AssessDecisionNodeHolder
{
  /**
   * Style 0 yields a report with no children; 2 changes how addChildren walks the engine tree.
   * Both generate methods overwrite this default.
   */
  private byte  style      = (byte) 1;
  
  private boolean showSilent    = false;
  private boolean showInvisible = false;
  private boolean resolveRels   = false;
  private boolean showIrrelevant = false;
  
  /**
   * Engine node id to the node already emitted for it, so a repeated subtree is output once and
   * later occurrences become reference nodes.
   */
  private HashMap<Object, AssessDecisionNode> allNodes = new HashMap<Object, AssessDecisionNode>();

  private AssessDecisionReport()
  {
  }

  /**
   * Walks the engine tree depth first, appending to parent. A node that adds nothing (neither
   * relationship nor attribute, a relationship under style 2, an inferred attribute under style 2)
   * still has its children walked and attached to parent, which flattens those levels.
   */
  private void addChildren( AssessDecisionNodeHolder parent, DecisionReportNode n )
  {
    AssessDecisionNodeHolder nextParent = parent;
    boolean alreadyProven = false;
    if( n.getRelationship() != null )
    {
      if( this.style != 2 )
      {
        // A relationship already emitted becomes a reference node and its subtree is not walked
        // again.
        AssessDecisionNode alreadyProveNode = allNodes.get( n.getNodeId() );
        alreadyProven = alreadyProveNode != null;
        if( alreadyProven )
        {
          parent.addChild( new AssessReferenceDecisionNode( alreadyProveNode ));
        }
        else
        {
          AssessDecisionNode an = new AssessRelationshipDecisionNode( n );
          allNodes.put( n.getNodeId(), an );
          parent.addChild( an );
          nextParent = an;
        }
      }
    }
    else if( n.getAttribute() != null )
    {
      // Inferred means inferred for this instance, or still unknown and of intermediate
      // inferencing type.
      boolean isInferred = (n.getAttribute().isUnknown( n.getEntityInstance() ) && n.getAttribute().getInferencingType() == InferencingType.INTERMEDIATE_ATTR) || n.getAttribute().isInferred( n.getEntityInstance() );
      if( !isInferred || (isInferred && this.style != 2 ))
      {
        AssessDecisionNode alreadyProveNode = allNodes.get( n.getNodeId() );
        alreadyProven = alreadyProveNode != null;
        // Under style 2 a repeated non-inferred attribute adds nothing at all, and alreadyProven
        // stops descent into it.
        if( alreadyProven && this.style != 2 )
        {
          parent.addChild( new AssessReferenceDecisionNode( alreadyProveNode ));
        }
        else if( !alreadyProven )
        {
          AssessDecisionNode an = new AssessAttributeDecisionNode( n );
          allNodes.put( n.getNodeId(), an );
          parent.addChild( an );
          nextParent = an;
        }
      }
    }
    
    // A node seen before is not descended again; its subtree already hangs under the first
    // occurrence.
    if( !n.isLeaf() && !alreadyProven )
    {
      for( Object obj : n.getChildren() )
      {
        DecisionReportNode child = (DecisionReportNode) obj;
        addChildren( nextParent, child );
      }
    }
  }
  
  // getters

  public byte getStyle()
  {
    return this.style;
  }

  public boolean isShowSilent()
  {
    return this.showSilent;
  }

  public boolean isShowInvisible()
  {
    return this.showInvisible;
  }

  public boolean isResolveRelationships()
  {
    return this.resolveRels;
  }
  
  public boolean showIrrelevant()
  {
    return this.showIrrelevant;
  }
  
  /**
   * The outcome's parent must be set. Known or unknown style is taken from the outcome;
   * hypothetical resolution and showing irrelevant nodes apply only when the value is unknown.
   */
  public static AssessDecisionReport generate(AssessOutcome outcome, AssessConfig config, Session session)
  {
    AssessDecisionReport dr = new AssessDecisionReport();

    dr.showInvisible = config.showInvisible();
    dr.showSilent    = config.showSilent();
    dr.resolveRels   = config.resolveRelationships();

    DecisionReportNode n      = null;
    EntityInstance inst = outcome.getParent().getIdentifier().getEntityInstance( session );
    
    DecisionReportOptions opts = DecisionReportOptions.create();
    opts = opts.withSilentInvisible( dr.showSilent, dr.showInvisible );

    if( outcome instanceof AttributeOutcome )
    {
      Attribute attr = RuleSessionUtils.getAttribute( outcome.getId(), outcome.getParent(), session);
      if( attr.isUnknown( inst ) )
      {
        dr.style = outcome.getUnknownOutcomeStyle();
        if(config.isShowIrrelevantIfUnknown())
          dr.showIrrelevant = true;
        opts = opts.withHypothetical( dr.resolveRels );
      }
      else
        dr.style  = outcome.getKnownOutcomeStyle();
      
      // Set only for attribute outcomes; relationship outcomes never pass this option.
      opts = opts.withIrrelevant( dr.showIrrelevant() );
      
      // Style 0 skips the engine call, so n stays null and addChildren must not run.
      if( dr.style != 0 )
        n = attr.getDecisionReport(inst, opts);
    }
    else
    {
      Relationship rel = RuleSessionUtils.getRelationship( session,outcome.getParent().getIdentifier().getEntityId(), outcome.getId() );
      
      if( !rel.isKnown( inst ) )
      {
        dr.style  = outcome.getUnknownOutcomeStyle();
        opts = opts.withHypothetical( dr.resolveRels );
      }
      else
        dr.style  = outcome.getKnownOutcomeStyle();

      if( dr.style != 0 )
        n = rel.getDecisionReport(inst, opts );
    }

    if( dr.style != 0 )
      dr.addChildren( dr, n );

    return dr;
  }
  
  /**
   * n must be non-null unless style is 0. showIrrelevant stays false here.
   */
  public static AssessDecisionReport generate(DecisionReportNode n, boolean showSilent, boolean showInvisible, boolean resolveRels, byte style)
  {
    AssessDecisionReport dr = new AssessDecisionReport();
    dr.showSilent = showSilent;
    dr.showInvisible = showInvisible;
    dr.resolveRels = resolveRels;
    dr.style = style;
    if( dr.style != 0 )
      dr.addChildren( dr, n );
    return dr;
  }

}
