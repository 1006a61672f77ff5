package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implementation of an AssessDecisionNode to represent a relationship.
 */
public final class AssessRelationshipDecisionNode extends AssessDecisionNode
{

  private String           relId;
  private ArrayList        targets;
  private String           state;
  private String           targetEnt;

  public static final String STATE_UNKNOWN   = "unknown";
  public static final String STATE_UNCERTAIN = "uncertain";
  public static final String STATE_KNOWN     = "known";


  AssessRelationshipDecisionNode( DecisionReportNode node )
  {
    
    // The identifier is built from engine names directly, so the global entity keeps its engine
    // name rather than "global".
    super( makeNodeId(node), 
           node.getRelationship().getText(),
           new AssessEntityInstanceIdentifier(
             node.getEntityInstance().getEntity().getName(),
             node.getEntityInstance().getName()),
           node.getEntityInstance().isHypothetical(),
           node.getRelationship().isInferred( node.getEntityInstance() ),
           node.getStartRelevance(),
           node.getEndRelevance(),
           node.getRelationship().getProperties());
    
    Relationship rel = node.getRelationship();
    EntityInstance inst = node.getEntityInstance();

    this.relId = rel.getName();
    this.targetEnt = rel.getTargetEntity().getName();
    List targetInsts;
    
    // Uncertain is tested before known. Uncertain and unknown relationships list only known
    // targets; known lists all targets.
    if( rel.isUncertain( inst ) )
    {
      this.state = STATE_UNCERTAIN;
      targetInsts = rel.getKnownTargets( inst );
    }
    else if( rel.isKnown( inst ) )
    {
      this.state = STATE_KNOWN;
      targetInsts = rel.getAllTargets( inst );
    }
    else
    {
      this.state = STATE_UNKNOWN;
      targetInsts = rel.getKnownTargets( inst );
    }

    // targets stays null when the engine returns null, so getTargets may return null.
    if( targetInsts != null )
    {
      this.targets = new ArrayList( targetInsts.size() );

      // Only instance names are kept; their entity is recorded once in targetEnt.
      for( Iterator it = targetInsts.iterator(); it.hasNext(); )
        this.targets.add(((EntityInstance)it.next()).getName());
    }
  }


  /**
   * Relationship identifier from the data model.
   * 
   * @return string relationship identifier
   */
  public String getRelationshipId()
  {
    return this.relId;
  }

  /**
   * A list of instances that this relationship points to.
   * 
   * @return the list of instances that this relationship points to
   */
  public ArrayList getTargets()
  {
    // Returns the internal list, so caller changes alter this node.
    return this.targets;
  }

  /**
   * The state of the relationship.
   * A value of STATE_UNCERTAIN is not uncertain for the entire relationship,
   * instances within it may still be certain.
   * 
   * @return the state of the relationship
   */
  public String getState()
  {
    return this.state;
  }

  /**
   * Returns the entity identifier of targets this relationship points to.
   * 
   * @return the entity identifier of targets this relationship points to
   */
  public String getTargetEntityId()
  {
    return this.targetEnt;
  }

}
