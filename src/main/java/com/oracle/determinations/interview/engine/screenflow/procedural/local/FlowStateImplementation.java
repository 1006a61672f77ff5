package com.oracle.determinations.interview.engine.screenflow.procedural.local;

import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Connection;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Decision;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Flow;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Node;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.NodeType;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.Screen;
import com.oracle.determinations.interview.engine.screenflow.procedural.model.SubFlow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Allows traversal and movement within a Flow and also provides the ability of getting
 * state based information about the current Flow.
 */
public class FlowStateImplementation implements FlowState
{
    private final Flow flow;
    /**
     * Visited path: normally the flow itself first, then each node in visiting order. currentNode
     * is always the last entry.
     */
    private List flowPosition = new ArrayList();
    private Node currentNode;
    public static final String ILLEGAL_CONNECTION_TRAVERSAL = "The association supplied does not connect to the currentNode.";
    public static final String NO_CONNECTION_PATH_SPECIFIED = "The current model has multiple destinations and the association to traverse was not specified";
    public static final String NODE_SEPERATOR = "/";

    /**
     * Whether sub-flows should be traversed.
     */
    private boolean traverseSubFlow = true;


    /**
     * Instantiate a FlowStateImplementation with its flow and current node
     */
    public FlowStateImplementation(Flow flow)
    {
        this.flow = flow;

        flowPosition.add(flow);
        currentNode = flow.getStartNode();
        flowPosition.add(currentNode);
    }


    /**
     * Instantiate a FlowStateImplementation with its flow and current node. The current node is
     * derived from the supplied flow state, or is the start node if no state is given.
     */
    public FlowStateImplementation(Flow flow, String state)
    {
        this.flow = flow;

        // Setup the start node goal state
        if ((state != null) && (state.length() > 0))
        {
            initialiseWithState(state);
        }
        else
        {
            flowPosition.add(flow);
            currentNode = flow.getStartNode();
            flowPosition.add(currentNode);
        }
    }


    /*
     * Will parse a representation of a current goal state for this
     * flow and thus move the flow to a point consistent with that
     * string representation.
     */
    private void initialiseWithState(String state)
    {
        /**
         * State is not null here based on the pervious 'if' so there
         * is no need to perform further validations while processing it.
         */
        Flow currentParentFlow = flow;

        // validataion
        int index;

        // A non-empty state must begin with the separator. With no separator the whole state is
        // rejected; otherwise the text before the first separator is reported as invalid.
        if ((state == null) || (state.length() <= 0) || ((index = state.indexOf(NODE_SEPERATOR)) == 0))
        {
        }
        else if (index == -1)
        {
            throw new IllegalArgumentException(
                          "The  flow state " + "'" + state + "' is not valid.");
        }
        else
        {
            String invalidPart = state.substring(0, index);
            throw new IllegalArgumentException(
                          "The flow state " + "'" + state + "' could not be processed because the part " + "'" + invalidPart
                          + "' is invalid.");
        }

        // Iterate through the State and extracting the nodes.
        Iterator nodeIterator = splitString(state).iterator();
        Node newlyBuiltNode;

        while (nodeIterator.hasNext())
        {
            String nodeRepresentation = (String)nodeIterator.next();

            // currentNode starts as null, so the first token must be the flow or the start node.
            // Any other type throws InvalidGoalStateException.
            newlyBuiltNode = buildNodeFromString(nodeRepresentation, currentNode, currentParentFlow);

            if (newlyBuiltNode == null)
            {
                throw new IllegalArgumentException(
                              "The flow state " + "'" + state + "' could not be processed "
                              + "because the node " + "'" + nodeRepresentation + "' "
                              + "is not the next expected node in the flow " + "'" + flow.getId() + "'."
                              + " Please check your work flow.");
            }
            else
            {
                flowPosition.add(newlyBuiltNode);
                currentNode = newlyBuiltNode;
            }
        }
    }


    /**
     * Splits on "/" but keeps a "/" that falls inside an unclosed "[". For example,
     * "/flow[flow-id=a]/screen[screen-id=x/y]/end" gives "flow[flow-id=a]",
     * "screen[screen-id=x/y]" and "end". A trailing separator adds an empty final entry.
     */
    public static List splitString(String stateString)
    {
        List stringList = new ArrayList();
        int startNodeIndex = stateString.indexOf(NODE_SEPERATOR);
        String stringQualifier = "";

        for (int nextNodeIndex; startNodeIndex < stateString.length();)
        {
            nextNodeIndex = stateString.indexOf(NODE_SEPERATOR, startNodeIndex + 1);

            if (nextNodeIndex == -1)
                nextNodeIndex = stateString.length();

            stringQualifier = stringQualifier + stateString.substring(startNodeIndex + 1, nextNodeIndex);

            if ((stringQualifier.indexOf('[') > 0) && (stringQualifier.indexOf(']') == -1))
            {
                stringQualifier = stringQualifier + NODE_SEPERATOR;
            }
            else
            {
                stringList.add(stringQualifier);
                stringQualifier = "";
            }

            startNodeIndex = nextNodeIndex;
        }

        return stringList;
    }


    private Node buildNodeFromString(String nodeStringRepresentation, Node previousNode, Flow flow)
    {
        Node result = null;
        String nodeName;
        String qualifier = "";
        // A "[" at index 0 does not count as a qualifier. For "X[k=v]" the name is "X" and the
        // qualifier is "v"; the key before "=" is ignored.
        boolean hasQualifier = nodeStringRepresentation.indexOf('[') > 0;

        if (hasQualifier)
        {
            nodeName = nodeStringRepresentation.substring(0, nodeStringRepresentation.indexOf('['));
            qualifier = nodeStringRepresentation.substring(nodeStringRepresentation.indexOf('=') + 1,
                                                           nodeStringRepresentation.indexOf(']'));
        }
        else
            nodeName = nodeStringRepresentation;

        NodeType nodeType = NodeType.getNodeTypeForString(nodeName);

        // The flow and start tokens resolve without looking at the previous node or any qualifier.
        if (nodeType.equals(NodeType.TYPE_FLOW))
        {
            return flow;
        }
        else if (nodeType.equals(NodeType.TYPE_START))
        {
            result = flow.getStartNode();
        }
        else
        {
            // all other nodes need to be relative to the current flow position.
            if (previousNode == null)
                throw new InvalidGoalStateException("Missing expected previous node while processing "
                                                    + "the node " + "'" + nodeName + "' in the flow " + "'"
                                                    + flow.getId() + "'.");

            // no node can follow the end of the flow
            if (previousNode.getNodeType().equals(NodeType.TYPE_END))
                throw new InvalidGoalStateException("The flow state indicates that "
                                                    + "we are past the end of the flow.");

            // The first outgoing connection whose destination matches both type and qualifier
            // wins.
            Iterator destinationIterator = previousNode.getFromConnections().iterator();

            while (destinationIterator.hasNext() && (result == null))
            {
                Node destinationNode = ((Connection)destinationIterator.next()).getDestinationNode();

                if (isModelMatch(destinationNode, nodeType, qualifier))
                {
                    result = destinationNode;
                }
            }

            if (result == null)
                throw new InvalidGoalStateException("Can not parse flow node state: " + nodeStringRepresentation);
        }

        return result;
    }


    /**
     * Determine whether the specified Node is of the specified NodeType and, for screens,
     * decisions and sub-flows, has the indicated qualifier. End nodes match by type alone;
     * other node types never match.
     */
    private boolean isModelMatch(Node node, NodeType nodeType, String qualifier)
    {
        boolean matchFound = false;

        // try to match the expected node type.
        if (node.getNodeType().equals(nodeType))
        {
            if (node.getNodeType().equals(NodeType.TYPE_SCREEN))
            {
                if (((Screen)node).getScreenId().equals(qualifier))
                    matchFound = true;
            }
            else if (node.getNodeType().equals(NodeType.TYPE_DECISION))
            {
                if (((Decision)node).getAttribute().getName().equals(qualifier))
                    matchFound = true;
            }
            else if (node.getNodeType().equals(NodeType.TYPE_SUB_FLOW))
            {
                if (((SubFlow)node).getFlowId().equals(qualifier))
                    matchFound = true;
            }
            else if (node.getNodeType().equals(NodeType.TYPE_END))
            {
                matchFound = true;
            }
        }

        return matchFound;
    }


    /**
     * Get the next node in the Flow, this method assumes the
     * existence of only one next node
     */
    public Node peekAtNextNode()
    {
        // Unlike getNextNode, the connection is not required to be unconditional. With no outgoing
        // connections, get(0) throws IndexOutOfBoundsException.
        if (currentNode.getFromConnections().size() > 1)
        {
            throw new IllegalStateException(NO_CONNECTION_PATH_SPECIFIED);
        }

        Connection nextDirectConnection = (Connection)currentNode.getFromConnections().get(0);
        return nextDirectConnection.getDestinationNode();
    }


    /**
     * Determine whether there is another node to visit in the current flow
     */
    public boolean hasNextNode()
    {
        return !currentNode.getNodeType().equals(NodeType.TYPE_END);
    }


    /**
     * This determines the next node in the Flow based
     * on the association supplied.
     */
    public Node peekAtNextNode(Connection association)
                                               throws IllegalStateException
    {
        // This is an identity comparison; an equal but distinct start node is rejected.
        if (association.getStartNode() != currentNode)
            throw new IllegalStateException(ILLEGAL_CONNECTION_TRAVERSAL);

        return association.getDestinationNode();
    }


    /**
     * Return the current Node/position of traversal
     */
    public Node currentNode()
    {
        return currentNode;
    }


    /**
     * This determines the next node in the Flow based
     * on the association supplied.
     */
    public Node getNextNode(Connection association)
                                            throws IllegalStateException
    {
        if (association.getStartNode() != currentNode)
            throw new IllegalStateException(ILLEGAL_CONNECTION_TRAVERSAL);

        Node result = association.getDestinationNode();
        currentNode = result;
        flowPosition.add(result);
        return result;
    }


    /**
     * Get the next node in the Flow, this method assumes the
     * existence of only one unconditional next node
     */
    public Node getNextNode()
                             throws IllegalStateException
    {
        // Requires exactly one outgoing connection, and it must be unconditional. With none,
        // get(0) throws IndexOutOfBoundsException.
        if ((currentNode.getFromConnections().size() > 1) || !((Connection)currentNode.getFromConnections().get(0)).isUnconditional())
        {
            throw new IllegalStateException(NO_CONNECTION_PATH_SPECIFIED);
        }
        else
        {
            Connection nextDirectConnection = (Connection)currentNode.getFromConnections().get(0);
            Node result = nextDirectConnection.getDestinationNode();
            currentNode = result;
            flowPosition.add(result);
            return result;
        }
    }


    /**
     * This String representation of a flow contains the nodes visited so far, from the flow
     * itself up to the current node, each prefixed by the node separator.
     */
    @Override
    public String toString()
    {
        // Produces the same "/"-prefixed format that initialiseWithState parses, so a saved string
        // can rebuild this position.
        String result = "";
        Iterator flowIterator = flowPosition.iterator();

        while (flowIterator.hasNext())
        {
            Node node = (Node)flowIterator.next();
            result = result + NODE_SEPERATOR + getNodeRepresentation(node);
        }

        return result;
    }


    public Iterator iterator()
    {
        return flowPosition.iterator();
    }


    /**
     * Searches from the current node backwards, including the current node itself, but never index
     * 0. If nothing matches, it returns null and leaves the position unchanged. On a match, the
     * history is cut to end at that node.
     */
    public Node moveBackwardsToFirstNodeType(NodeType nodeType)
    {
        Node result = null;

        boolean foundNodeType = false;
        int i = flowPosition.size() - 1;

        while ((i > 0) && !foundNodeType)
        {
            Node node = (Node)flowPosition.get(i);

            if (node.getNodeType().equals(nodeType))
            {
                result = node;
                foundNodeType = true;
            }
            else
            {
                i--;
            }
        }

        if (result != null)
        {
            currentNode = result;
            flowPosition = flowPosition.subList(0, i + 1);
        }

        return result;
    }


    public Node moveBackwards()
    {
        // At least two entries are needed, so the first entry (normally the flow) is never
        // removed.
        if (flowPosition.size() < 2)
            throw new RuntimeException("Unable to move backward as no preceeding model.");

        // Remove the current node from the flow position.
        flowPosition.remove(flowPosition.size() - 1);

        // the previous node is now the last one accross the current flow
        Node result = (Node)flowPosition.get(flowPosition.size() - 1);
        currentNode = result;

        return result;
    }


    /**
     * Start and end nodes render as their type alone. Screens, flows, sub-flows and decisions
     * append "[key=value]". On parsing, only the value is used.
     */
    private String getNodeRepresentation(Node node)
    {
        String result = node.getNodeType().toString();

        if (node instanceof Screen)
        {
            Screen screen = (Screen)node;
            result = result + "[screen-id=" + screen.getScreenId() + "]";
        }
        else if (node instanceof Flow)
        {
            Flow flowNode = (Flow)node;
            result = result + "[flow-id=" + flowNode.getId() + "]";
        }
        else if (node instanceof SubFlow)
        {
            SubFlow subFlowNode = (SubFlow)node;
            result = result + "[flow-id=" + subFlowNode.getFlowId() + "]";
        }
        else if (node instanceof Decision)
        {
            Decision decision = (Decision)node;
            result = result + "[attribute-id=" + decision.getAttribute().getName() + "]";
        }

        return result;
    }
}
