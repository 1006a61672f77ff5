package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Relationship;

/**
 * A sub-flow node that encapsulates a separate flow document.
 */
public class SubFlow extends DefaultNodeImplementation {

	/**
	 * The unique identifier for the flow document contained in this sub-flow node.
	 */
	private String flowId = "";
	
	/**
	 * This is null when the one-argument constructor is used, as the reader does when no
	 * relationship-id is given.
	 */
	private Relationship rel;

	/**
	 * Creates a new instance of a sub-flow node.
	 * 
	 * @param name
	 *            The flow identifier for the flow document associated within this sub-flow node.
	 */
	SubFlow(final String name) {
		this.flowId = name;
		super.setNodeType(NodeType.TYPE_SUB_FLOW);
	}
	
	/**
	 * The reader calls this only after confirming that the relationship exists on the flow's
	 * entity.
	 */
	SubFlow(final String name, final Relationship relationship) {
		this.flowId = name;
		this.rel = relationship;
		super.setNodeType(NodeType.TYPE_SUB_FLOW);
	}

	public Relationship getRelationship() {
		return this.rel;
	}

	/**
	 * Gets the flow identifier for the flow document associated within this sub-flow node
	 * 
	 * @return The flow identifier for the flow document associated within this sub-flow node
	 */
	public String getFlowId() {
		return flowId;
	}
}
