package com.oracle.determinations.interview.engine.screenflow.procedural.local;

import com.oracle.determinations.interview.engine.screenflow.procedural.model.Connection;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Node;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.NodeType;

import java.util.Iterator;

/**
 * Allows traversal and movement within a Flow and also provides state based
 * information which may be relevant to a session.
 */
public interface FlowState
{
    /**
     * Get the next node in the Flow, this method assumes the
     * existence of only one next node
     */
    public Node peekAtNextNode();


    /**
     * Determine whether there is another node to visit in the current flow
     */
    public boolean hasNextNode();


    /**
     * This determines the next node in the Flow based
     * on the association supplied.
     */
    public Node peekAtNextNode(Connection association)
                throws IllegalStateException;


    /**
     * Return the current Node/position of traversal
     */
    public Node currentNode();


    /**
     * This determines the next node in the Flow based
     * on the association supplied.
     */
    public Node getNextNode(Connection association)
                throws IllegalStateException;


    /**
     * Get the next node in the Flow, this method assumes the
     * existence of only one unconditional next node
     */
    public Node getNextNode()
                throws IllegalStateException;


    /**
     * Provides an Iterator to traverse the history of Nodes from the 
     * start through to the point where we currently are.
     */
    public Iterator iterator();


    /**
     * Moves backwards from our current posiiton in the flow looking for a node of
     * the specified type to move back to. Will search from the current position
     * "up" until it finds the first match.
     */
    public Node moveBackwardsToFirstNodeType(NodeType nodeTypeEnd);


    /**
     * Moves backwards one node in the flow.
     */
    public Node moveBackwards();
}
