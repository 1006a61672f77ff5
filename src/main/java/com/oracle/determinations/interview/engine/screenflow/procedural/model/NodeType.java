package com.oracle.determinations.interview.engine.screenflow.procedural.model;

/**
 * Enumerated style class that lists all the supported flow node types.
 */

public class NodeType {

	/**
	 * Sub-flow node type.
	 */
	public static final String NAME_TYPE_SUB_FLOW = "sub-flow";

	/**
	 * Decision node type.
	 */
	public static final String NAME_TYPE_DECISION = "decision";

	/**
	 * Screen node type.
	 */
	public static final String NAME_TYPE_SCREEN = "screen";

	/**
	 * Start node type.
	 */
	public static final String NAME_TYPE_START = "start";

	/**
	 * End node type.
	 */
	public static final String NAME_TYPE_END = "end";

	/**
	 * Flow container type.
	 */
	public static final String NAME_TYPE_FLOW = "flow";
	

	/**
	 * getNodeTypeForString always returns one of these shared instances, but equality is by name,
	 * not identity.
	 */
	public static final NodeType TYPE_SUB_FLOW = new NodeType(NAME_TYPE_SUB_FLOW);
	

	public static final NodeType TYPE_DECISION = new NodeType(NAME_TYPE_DECISION);

	public static final NodeType TYPE_SCREEN = new NodeType(NAME_TYPE_SCREEN);

	public static final NodeType TYPE_START = new NodeType(NAME_TYPE_START);
	 

	public static final NodeType TYPE_END = new NodeType(NAME_TYPE_END);
	 

	public static final NodeType TYPE_FLOW = new NodeType(NAME_TYPE_FLOW);
	

	/**
	 * The actual value of this node type
	 */
	private final String nodeName;

	/**
	 * Hold the value of the type.
	 * @param value
	 */
	private NodeType(final String value) {
		nodeName = value;
	}
	
	public String toString() {
		return nodeName;
	}

	/**
	 * Indicate if the the other NodeType is the same.
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(final Object source) {
		// Equality compares names only, so any NodeType with the same name matches. hashCode uses
		// the same name to stay consistent with this.
		boolean areEqual = false;
		if (source instanceof NodeType) {
			final NodeType nodeSource = (NodeType) source;
			areEqual = nodeName.equals(nodeSource.toString());
		}
		return areEqual;
	}
	
	/**
	 * overides the hash function to be consistent with equals
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return nodeName.hashCode();
	}

	/**
	 * Gets the node type that is associated with the supplied name parameter.
	 * 
	 * @param typeName
	 *            The name of the node type (set of NodeType constants)
	 * @return The NodeType associated with the supplied name parameter.
	 */
	public static NodeType getNodeTypeForString(final String typeName) {
		NodeType result = null;

		// Matching is exact and case-sensitive. A null name throws NullPointerException, and any
		// other unknown name throws IllegalArgumentException.
		if (typeName.equals(NAME_TYPE_SUB_FLOW)) {
			result = TYPE_SUB_FLOW;
		}
		else if (typeName.equals(NAME_TYPE_DECISION)) {
			result = TYPE_DECISION;
		}
		else if (typeName.equals(NAME_TYPE_SCREEN)) {
			result = TYPE_SCREEN;
		}
		else if (typeName.equals(NAME_TYPE_START)) {
			result = TYPE_START;
		}
		else if (typeName.equals(NAME_TYPE_END)) {
			result = TYPE_END;
		}
		else if (typeName.equals(NAME_TYPE_FLOW)) {
			result = TYPE_FLOW;
		}
		else {
			throw new IllegalArgumentException("Cannot process unsupported type '" + typeName + "' in flow state.");
		}

		return result;
	}
}
