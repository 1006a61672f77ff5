package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowParseError;

/**
 * The model object that represents the start of a document flow.
 */
public class Start extends DefaultNodeImplementation {

	/**
	 * Create a new instance.
	 */
	Start() {
		super.setNodeType(NodeType.TYPE_START);
	}

	/**
	 * The start node can have no incoming connections.
	 * 
	 * @param connection
	 *            The connection to register.
	 */
	void registerConnection(final Connection connection) {
		// Any connection ending at the start node is refused. Only one outgoing connection passes
		// to the base class.
		if (connection.getDestinationNode() == this) {
			throw new ProceduralFlowParseError("A start node does not have any to connections.");
		} else if (super.getFromConnections().size() > 0) {
			throw new ProceduralFlowParseError("Start nodes can not have more than one from connection");
		} else {
			super.registerConnection(connection);
		}
	}
}
