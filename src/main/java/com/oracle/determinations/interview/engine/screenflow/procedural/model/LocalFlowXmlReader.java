/*
 * Reads a stream of flow definitions in one pass and builds a map from flow id to Flow. Each start
 * element updates a few "current" cursors (flow, connection, condition operator), and the matching
 * end element resets them. Nesting order therefore matters: a connection finds its endpoints only
 * among nodes already read in the same flow, and a value element must sit inside both a condition
 * and a connection. Sub-flow references are gathered across all flows and checked only after the
 * whole document is read, so a sub-flow node may name a flow that appears later.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowParseError;
import com.oracle.determinations.interview.engine.screenflow.procedural.local.xml.HaleyXmlReader;
import com.oracle.determinations.interview.engine.screenflow.procedural.local.xml.UncheckedXmlException;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reader to parse flows from the Local flows xml document.
 */
public class LocalFlowXmlReader {
	/**
	 * The schema version (local) that this reader works with.
	 */
	public static final String SCHEMA_VERSION = "2";

	/**
	 * Loads all flows contained in the Haley XML reader and the interview rulebase. Flows are returned as a map
	 * containing the flow identifier as the key and the flow object as the corresponding value.
	 * 
	 * @param reader
	 *            The Haley XML reader object that contains the flows data.
	 * @param iRulebase
	 *            The interview rulebase containing the entity data for the flow containers.
	 * @return A map object whose keys are the flow identifiers and values are the flow objects.
	 * @throws UncheckedXmlException
	 *             Thrown if an exception occurs parsing the Xml.
	 */
	public static Map loadFlows(final HaleyXmlReader reader, final InterviewRulebase iRulebase)
			throws UncheckedXmlException {
		// flowNodes maps each referenced sub-flow id to its node and is used only by the final
		// existence check.
		final HashMap flowMap = new HashMap();
		final HashMap flowNodes = new HashMap();
		Flow currentFlow = null;
		Connection currentConnection = null;
		ConnectionConditionType currentConnectionConditon = null;
		// Maps Integer node ids to nodes within the current flow; it is cleared at each flow
		// start.
		HashMap currentNodeMap = new HashMap();
		while (reader.hasNext()) {
			// Only event codes 1 and 2 are handled; text and other events fall through the loop
			// unchanged.
			final int nodeType = reader.next();
			// 1 = start element
			if (nodeType == 1) {
				final String elementName = reader.getLocalName();
				if (elementName.equals("flows")) {
					final String version = reader.getAttributeValue("schema-version");
					// This check runs only when a flows element is present; a missing version or
					// any value other than "2" is rejected.
					if (version == null || !version.equals(SCHEMA_VERSION)) {
						throw new ProceduralFlowParseError("Invalid schema version: "
								+ (version == null ? "<no schema version specified>" : version));
					}
				}
				if (elementName.equals("flow")) {
					final String currentFlowName = reader.getAttributeValue("name");
					final String entityName = reader.getAttributeValue("entity");
					final String id = reader.getAttributeValue("id");
					// The entity is resolved by name before the duplicate-id check runs.
					currentFlow = new Flow(currentFlowName, RuleSessionUtils.getEntity(iRulebase, entityName), id);
					if (flowMap.containsKey(id)) {
						throw new ProceduralFlowParseError("Duplicate flow id detected: " + id);
					}
					flowMap.put(id, currentFlow);
					// Clearing the map lets the same node ids be reused in different flows.
					currentNodeMap.clear();
				}
				if (elementName.equals("node")) {
					if (currentFlow == null) {
						throw new ProceduralFlowParseError(
								"The current flow must have been set if we are processing nodes.");
					}
					Node node = null;
					final String flowNodeTypeString = reader.getAttributeValue("node-type");
					final NodeType flownodeType = NodeType.getNodeTypeForString(flowNodeTypeString);
					if (flownodeType.equals(NodeType.TYPE_START)) {
						node = new Start();
						// Each start node calls setStartNode, so when a flow has two, the flow
						// keeps the later one.
						currentFlow.setStartNode((Start) node);
					} else if (flownodeType.equals(NodeType.TYPE_END)) {
						node = new End();
					} else if (flownodeType.equals(NodeType.TYPE_SCREEN)) {
						node = new Screen();
						((Screen) node).setScreenId(reader.getAttributeValue("screen-id"));
					} else if (flownodeType.equals(NodeType.TYPE_SUB_FLOW)) {
						final String flowId = reader.getAttributeValue("flow-id");
						final String relId = reader.getAttributeValue("relationship-id");
						// With a relationship-id, the relationship must exist on the current
						// flow's entity; the flow-id itself is checked only after the loop.
						if (relId != null) {

							final Relationship rel = currentFlow.getEntity().getRelationship(relId);
							if (rel == null) {
								throw new ProceduralFlowParseError("No relationship '" + relId
										+ "' exists in entity '" + currentFlow.getEntity().getName() + "'");
							}
							node = new SubFlow(flowId, rel);
						}
						else {
							node = new SubFlow(flowId);
						}
						flowNodes.put(flowId, node);
					} else if (flownodeType.equals(NodeType.TYPE_DECISION)) {
						final String attrName = reader.getAttributeValue("attribute-id");
						final Attribute attr = currentFlow.getEntity().getAttribute(attrName);
						if (attr == null) {
							throw new ProceduralFlowParseError("decison node attribute '" + attrName
									+ "' does not exist in entity '" + currentFlow.getEntity().getName() + "'");
						}
						node = new Decision(attr);
					}
					// getNodeTypeForString already throws on unknown names, so this branch catches
					// a known type with no case above, such as "flow".
					if (node == null) {
						throw new ProceduralFlowParseError("Found unsupported model type.");
					}
					final String nodeId = reader.getAttributeValue("node-id");
					((DefaultNodeImplementation) node).setNodeId(Integer.parseInt(nodeId));
					// A repeated node-id within one flow replaces the earlier entry here.
					currentNodeMap.put(new Integer(node.getNodeId()), node);
				}
				if (elementName.equals("connection")) {
					if (currentFlow == null) {
						throw new ProceduralFlowParseError(
								"The current flow must have been set if we are processing nodes.");
					}
					final String fromId = reader.getAttributeValue("from");
					final String toId = reader.getAttributeValue("to");
					final Node fromNode = (Node) currentNodeMap.get(new Integer(fromId));
					final Node toNode = (Node) currentNodeMap.get(new Integer(toId));
					currentConnection = new Connection(fromNode, toNode);
					// addConnection adds both endpoints to the flow and lets each node's
					// registerConnection apply its own rules, for example a Start refusing
					// incoming connections.
					currentFlow.addConnection(currentConnection);
				}
				if (elementName.equals("condition")) {
					if (currentConnection == null) {
						throw new ProceduralFlowParseError(
								"The current conneciton must be set if we are processing conditions");
					}
					// The operator stays set until the condition's end element, so every value
					// element inside that condition uses it.
					currentConnectionConditon = ConnectionConditionType.getConnectionConditionTypeForName(reader
							.getAttributeValue("operator"));
				}
				if (elementName.equals("unknown-val") || elementName.equals("uncertain-val")
						|| elementName.equals("text-val") || elementName.equals("boolean-val")
						|| elementName.equals("number-val") || elementName.equals("date-val")
						|| elementName.equals("datetime-val") || elementName.equals("time-val")) {
					if (currentConnection == null || currentConnectionConditon == null) {
						throw new ProceduralFlowParseError(
								"The current connection and condition must have been set if we are processing nodes.");
					}
					Object val;
					if (elementName.equals("unknown-val")) {
						// An unknown value is stored as null and passed to addCondition like any
						// other value.
						val = null;
					} else if (elementName.equals("uncertain-val")) {
						val = Uncertain.INSTANCE;
					} else if (elementName.equals("text-val")) {
						val = reader.getElementText();
					} else if (elementName.equals("boolean-val")) {
						// Boolean text is lower-cased first, so "TRUE" and "true" reach the parser
						// in the same form.
						val = StringUtils.parse((byte) 1, reader.getElementText().toLowerCase());
					} else if (elementName.equals("number-val")) {
						val = StringUtils.parse((byte) 4, reader.getElementText());
					} else if (elementName.equals("date-val")) {
						val = StringUtils.parse((byte) 16, reader.getElementText());
					} else if (elementName.equals("datetime-val")) {
						val = StringUtils.parse((byte) 64, reader.getElementText());
					} else if (elementName.equals("time-val")) {
						val = StringUtils.parse((byte) -128, reader.getElementText());
					} else {
						throw new ProceduralFlowParseError("don't know how to parse value of type: " + elementName);
					}
					// Each value element adds one condition entry, so a condition holding two
					// values adds two entries with the same operator.
					currentConnection.addCondition(currentConnectionConditon, val);
				}
			}
			// 2 = end element
			if (nodeType == 2) {
				final String elementName = reader.getLocalName();
				if (elementName.equals("flow")) {
					// Resetting the flow makes a node or connection that appears after this end
					// element, outside any flow, fail the null checks above.
					currentFlow = null;
				} else if (elementName.equals("connection")) {
					currentConnection = null;
				} else if (elementName.equals("condition")) {
					currentConnectionConditon = null;
				}
			}
		}

		// Because this runs after the whole document is read, a sub-flow naming a flow defined
		// later still passes; a sub-flow naming a flow that never appears fails.
		Iterator keyIter = flowNodes.keySet().iterator();
		while (keyIter.hasNext()) {
			Object key = keyIter.next();
			if (! flowMap.containsKey(key)) {
				throw new ProceduralFlowParseError("No flow exists for subflow node: " + key.toString());
			}
		}
		
		reader.close();
		return flowMap;
	}
}
