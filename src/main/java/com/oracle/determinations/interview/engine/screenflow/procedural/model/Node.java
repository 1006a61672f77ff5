package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import java.util.List;

/**
 * The interface definition for all the flow nodes that can be contained in a document flow.
 */
public interface Node {

	/**
	 * Gets the unique identifier for this node.
	 * 
	 * @return The unique identifier for this node.
	 */
	public int getNodeId();

	/**
	 * Returns all to connections for this node object. Empty lists are returned if no to connections exist. The
	 * resulting list provides access to connection objects.
	 * 
	 * @return A list object that will never be <code>null</code> and whose size indicates the number of to connections
	 *         that exist..
	 */
	public List getToConnections();

	/**
	 * Returns all from connections for this node object. Empty lists are returned if no from connections exist. The
	 * resulting list provides access to connection objects.
	 * 
	 * @return A list object that will never be <code>null</code> and whose size has the number of from connections that
	 *         exst.
	 */
	public List getFromConnections();

	/**
	 * Gets the node type associated with this node instance.
	 * 
	 * @return The type of this node instnace.
	 */
	public NodeType getNodeType();

	/**
	 * Gets the document flow that this node is contained in.
	 * 
	 * @return The document flow that contains this node object.
	 */
	public Flow getParentFlow();

	/**
	 * This is a recursive method that finds the connection with the lowest level that satisfies the supplied criteria
	 * (i.e item values that have been captured). The following scenarios can occur depending on whether this node is
	 * traversable out of and whether there is a from connection the following outcomes can happen:
	 * 
	 * 1.) If this node is traversable and there is not a from connection, then this node is returned.
	 * 
	 * 2.) If this node is traversable and there is a from connection, then the return value will be based on the
	 * following criteria:
	 * 
	 * a.) If the first from connection's traversable is true, then the traversable for this node will be that of the
	 * from connection
	 * 
	 * b.) If the first from connection's traversable is false, then we will recursively call this method for the node
	 * at the end of the first from connection. If this recursive call returns something then we traverse to that from
	 * that node. If it returns null, then this node will be traversable, so return this node.
	 * 
	 * 3.) If this node is not traversable and there is not a from connection, then ask the flow to give us the next
	 * possible node for traversing based on the supplied criteria. If we get nothing back, then we return this node. If
	 * we get something back, then we will attempt to recursively find that node.
	 * 
	 * 4.) If this node is not traversble and there is a from connection, then we will recursively find the node at the
	 * end of this from connection base on this criteria
	 * 
	 * @param traversableMetadataProvider
	 *            to access item values for this attribute
	 * @return The connection at the correct level according to the criteria.
	 */
	public Connection getConnectionToTraverse(Object traversableMetadataProvider);

	/**
	 * Obtains a connection to traverse to obtain the next document flow node to display. This method is equivalent to
	 * calling <code>getConnectionToTraverse( (Object) null);</code>.
	 * 
	 * @return Obtains a connection to traverse to obtain the next document flow node to display.
	 * @see #getConnectionToTraverse(Object)
	 */
	public Connection getConnectionToTraverse();

	/**
	 * Indicates whether this node can be traversed without needing to evaluate metadata.
	 * 
	 * @return <code>true</code> if this node can be traversed without needing to evaluate metadata, otherwise
	 *         <code>false</code>.
	 */
	public boolean canTraverseDirectly();
}
