package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowParseError;

/**
 * The model for displaying a single screen during a process flow.
 */
public class Screen extends DefaultNodeImplementation {

	/**
	 * The unique identifier for the screen object.
	 */
	private String screenId = "";

	/**
	 * Creates an empty screen model instance.
	 */
	Screen() {
		super.setNodeType(NodeType.TYPE_SCREEN);
	}

	/**
	 * Gets the unique identifier for this screen object.
	 * 
	 * @return The unique identifier for this screen object.
	 */
	public String getScreenId() {
		return screenId;
	}

	/**
	 * Sets the unique identifier for this screen object.
	 * 
	 * @param screenId
	 *            The unique identifier for this screen object.
	 */
	void setScreenId(final String screenId) {
		this.screenId = screenId;
	}
	
	/**
	 * Insure that only one from connection is allowed per screen.
	 * @param connection
	 *            The connection to register.
	 */
	void registerConnection(final Connection connection) {
		// The check runs before registering, so the first from connection is accepted and any
		// second one fails. Incoming connections are not limited.
		if (connection.getStartNode() == this && super.getFromConnections().size() > 0) {
			throw new ProceduralFlowParseError("Screens can not have more than one from connection");
		} else {
			super.registerConnection(connection);
		}
	}
	
}
