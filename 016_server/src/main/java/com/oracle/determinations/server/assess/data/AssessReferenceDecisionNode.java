package com.oracle.determinations.server.assess.data;

/**
 *  A decision report node that references a previously generated Assess
 *  decision report node.
 *  <p>
 *  An Assess reference decision node is not a data-model dependent structure, but rather
 *  is an exact serialization of an individual node from the engine's decision
 *  report tree that is safe to cache and parse without any knowledge
 *  of the underlying data model.
 *  <p>
 *  This class references an individual {@link AssessDecisionNode}
 *  that has been previously generated within the decision report.
 *  The reference node simply points to a previously generated node; its properties
 *  and sub-tree will always be the same as the node that it refers to.
 *  Client code handling a reference node should simply
 *  use the underlying referenced node.
 *
 *  @see AssessDecisionNode
 */
public final class AssessReferenceDecisionNode extends AssessDecisionNode
{

  private AssessDecisionNode refNode;

  /**
   * Copies id, instance, hypothetical and inferred flags, relevance range and properties from the
   * referenced node; only the text differs, e.g. id "n5" gives "See above: n5". The subtree is
   * reached through getReferencedNode.
   */
  AssessReferenceDecisionNode( AssessDecisionNode assessNode)
  {
    super( assessNode.getId(), "See above: " + assessNode.getId(), assessNode.getInstance(),
           assessNode.isHypotheticalInstance(), assessNode.isInferred(),
           assessNode.getRelevanceStart(), assessNode.getRelevanceEnd(),
           assessNode.getProperties() );
    this.refNode  = assessNode;
  }


  public AssessDecisionNode getReferencedNode()
  {
    return refNode;
  }

}
