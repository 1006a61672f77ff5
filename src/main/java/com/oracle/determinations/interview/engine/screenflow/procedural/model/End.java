package com.oracle.determinations.interview.engine.screenflow.procedural.model;

/**
 * A model that marks the end of a flow.
 */
public class End extends DefaultNodeImplementation {

	/**
	 * Creates a new instance with default member variable values.
	 */
	End() {
		super.setNodeType(NodeType.TYPE_END);
	}

	/**
	 * End nodes do not accept any from connections.
	 * 
	 * @param connection
	 *            The connection to register.
	 */
	void registerConnection(final Connection connection) {
		// Only outgoing connections are refused; incoming ones pass to the base class. This throws
		// IllegalArgumentException rather than a parse error.
		if (connection.getStartNode() == this) {
			throw new IllegalArgumentException("An end model should not have any from connections.");
		} else {
			super.registerConnection(connection);
		}
	}
}
