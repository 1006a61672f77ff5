package com.oracle.determinations.server.assess.data;

public final class AssessReferenceDecisionNode extends AssessDecisionNode {
	
	private AssessDecisionNode refNode;
	
	/**
	 * Creates a node that refers back to the given, already reported node.
	 * @param assessNode
	 * 
	 */
	AssessReferenceDecisionNode(AssessDecisionNode assessNode) {
		// Id, instance, relevance and tags are copied from the referenced node. Only the text
		// differs, for example "See above: n12".
		super(assessNode.getId(), "See above: " + assessNode.getId(), assessNode.getInstance(), assessNode.isHypotheticalInstance(), assessNode.isInferred(), assessNode.getRelevanceStart(), assessNode.getRelevanceEnd(), assessNode.getRuleTags());
		this.refNode = assessNode;
	}
	
	public AssessDecisionNode getReferencedNode() {
		return refNode;
	}
}
