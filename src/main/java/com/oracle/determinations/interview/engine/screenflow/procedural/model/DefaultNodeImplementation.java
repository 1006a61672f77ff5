/*
 * Shared node base: it keeps a node's incoming and outgoing connections, its id, type and parent
 * flow, and provides unconditional traversal. registerConnection files each connection by whether
 * this node is its start. getConnectionToTraverse follows the single outgoing connection when
 * there is exactly one and it has no conditions.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowStateTraversalException;

import java.util.ArrayList;
import java.util.List;

public abstract class DefaultNodeImplementation implements Node
{
	private final List toConnections = new ArrayList();
	private final List fromConnections = new ArrayList();
	private Flow parentFlow = null;
	private NodeType nodeType;
	/**
	 * Holds -1 until the package sets a real id.
	 */
	private int nodeId = -1;

	public int getNodeId()
	{
		return nodeId;
	}

	void setNodeId(int nodeId)
	{
		this.nodeId = nodeId;
	}

	/**
	 * Connections ending at this node; the field itself is returned, so changes made by callers
	 * affect the node.
	 */
	public List getToConnections()
	{
		return toConnections;
	}

	void registerConnection(Connection connection)
	{
		// Connections starting here go to fromConnections, and every other one counts as incoming.
		if(connection.getStartNode() == this)
		{
			fromConnections.add(connection);
		}
		else
		{
			toConnections.add(connection);
		}
	}

	public List getFromConnections()
	{
		return fromConnections;
	}

	public NodeType getNodeType()
	{
		return nodeType;
	}

	void setNodeType(NodeType nodeType)
	{
		if(this.nodeType != null)
		{
			throw new IllegalArgumentException("Node type is immutable on a model.");
		}
		this.nodeType = nodeType;
	}

	public Flow getParentFlow()
	{
		return parentFlow;
	}

	public Connection getConnectionToTraverse(Object actualValue)
	{
		return getConnectionToTraverse();
	}
	
	public Connection getConnectionToTraverse()
	{
		if(canTraverseDirectly())
		{
			// Index 0 is the only entry, because canTraverseDirectly checked the size.
			return (Connection) fromConnections.get(0);
		}

		else
		{
			throw new ProceduralFlowStateTraversalException(
					"This node can not be traversed unconditionally"); 
		}
	}

	public boolean canTraverseDirectly()
	{
		// a single unconditional outgoing connection
		return fromConnections.size() == 1 && ((Connection) fromConnections.get(0)).isUnconditional();
	}

	void setParentFlow(Flow flow)
	{
		this.parentFlow = flow;
	}
}
