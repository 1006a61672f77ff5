package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The model for capturing the nodes and connections of a document flow.
 */
public class Flow extends DefaultNodeImplementation {

	/**
	 * Unique identifier of this document flow.
	 */
	private String id;

	/**
	 * The object containing the nodes contained in this document flow.
	 */
	private final Map nodeMap = new HashMap();

	/**
	 * The object containing all the connections contained in this document flow.
	 */
	private final Map connectionsMap = new HashMap();

	/**
	 * The name of this document flow.
	 */
	private String flowName;

	/**
	 *The start node for this document flow.
	 */
	private Start startNode;

	/**
	 * The entity associated with this document flow.
	 */
	private Entity ent;

	/**
	 * Creates a new document flow instance.
	 * 
	 * @param name
	 *            The name associated with the document flow.
	 * @param entity
	 *            The entity associated with the document flow.
	 * @param id
	 *            The identifier of the document flow.
	 */
	public Flow(final String name, final Entity entity, final String id) {
		this.flowName = name;
		this.ent = entity;
		this.id = id;
		super.setNodeType(NodeType.TYPE_FLOW);
	}

	/**
	 * Return the identifier of this document flow instance.
	 * 
	 * @return The identifier of this document flow.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Adds a new connection to this document flow.
	 * 
	 * @param connection
	 *            The new connection being added.
	 */
	void addConnection(final Connection connection) {
		// Both nodes are added first so that each has its parent flow and an id, because the key
		// built in addFlowConnection uses those ids. If a node rejects the connection, both nodes
		// stay in the flow and no connection is stored.
		addChild(connection.getStartNode());
		addChild(connection.getDestinationNode());
		((DefaultNodeImplementation) connection.getStartNode()).registerConnection(connection);
		((DefaultNodeImplementation) connection.getDestinationNode()).registerConnection(connection);
		addFlowConnection(connection);
	}

	/**
	 * Helper method that adds a new connection to the map of connections contained in this document flow.
	 * 
	 * @param connection
	 *            The connection to add to the map of connections in this document flow.
	 */
	private void addFlowConnection(final Connection connection) {
		final String key = buildConnectionKey(connection);
		// A second connection between the same two nodes is ignored, and the first one is kept.
		if (!connectionsMap.containsKey(key)) {
			connectionsMap.put(key, connection);
		}
	}

	/**
	 * Helper method that builds the key value to use to identify connections contained in this document flow.
	 * 
	 * @param connection
	 *            The connection used to generate the key.
	 * @return The key that has been generated.
	 */
	private String buildConnectionKey(final Connection connection) {
		// The key is the two node ids joined by "to", so nodes 3 and 5 give "3to5". Direction
		// matters: 5 to 3 is a different key.
		return ((Node) connection.getStartNode()).getNodeId() + "to"
				+ ((Node) connection.getDestinationNode()).getNodeId();
	}

	/**
	 * Helper method for adding a node to this document flow object.
	 * 
	 * @param node
	 *            The node to add to this document flow.
	 */
	private void addChild(final Node node) {
		// A node already in the flow keeps its parent flow and id.
		if (!nodeMap.containsKey(node)) {
			((DefaultNodeImplementation) node).setParentFlow(this);
			// Only nodes with a negative id are numbered, using the count of nodes so far, so the
			// first node of an empty flow gets 0. Ids set before the node is added are kept.
			if (node.getNodeId() < 0) {
				((DefaultNodeImplementation) node).setNodeId(nodeMap.size());
			}
			nodeMap.put(node, node);
		}
	}

	/**
	 * Gets the name of this document flow.
	 * 
	 * @return The name of this document flow.
	 */
	public String getFlowName() {
		return this.flowName;
	}

	/**
	 * Gets the entity associated with this document flow.
	 * 
	 * @return The entity associated with this document flow.
	 */
	public Entity getEntity() {
		return ent;
	}

	/**
	 * Gets the start node contained in this document flow.
	 * 
	 * @return The start node contained in this document flow.
	 */
	public Start getStartNode() {
		return startNode;
	}

	/**
	 * Sets the start node for this document flow.
	 * 
	 * @param startNode
	 *            The start node for this document flow.
	 */
	void setStartNode(final Start startNode) {
		this.startNode = startNode;
	}

	/**
	 * Returns an iterator object that accesses the connections contained in this document flow.
	 * 
	 * @return An iterator object to access the connections contained in this document flow.
	 */
	public Iterator getConnectionsIterator() {
		// This returns a copy, so removing through the iterator leaves the flow unchanged. Order
		// follows the HashMap and is not defined.
		final List connectionList = new ArrayList();
		final Iterator connectionIterator = connectionsMap.entrySet().iterator();
		while (connectionIterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) connectionIterator.next();
			connectionList.add(entry.getValue());
		}
		return connectionList.iterator();
	}

	/**
	 * Returns an iterator object that can be used to access the nodes in this document flow.
	 * 
	 * @return An iterator object that is used to access the nodes in this document flow.
	 */
	public Iterator getNodesIterator() {
		// This returns a copy in undefined HashMap order, so the iterator does not change the
		// flow.
		final List nodeList = new ArrayList();
		final Iterator nodeIterator = nodeMap.entrySet().iterator();
		while (nodeIterator.hasNext()) {
			final Map.Entry entry = (Map.Entry) nodeIterator.next();
			nodeList.add(entry.getValue());
		}
		return nodeList.iterator();
	}
}
