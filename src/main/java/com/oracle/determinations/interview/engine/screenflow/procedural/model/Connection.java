/*
 * Directed edge from a start node to a destination node, carrying the value conditions that decide
 * whether a decision may take it. addCondition checks each expected value against the start
 * decision's attribute and builds the matching condition object. A connection with no conditions
 * acts as the otherwise branch when Decision picks a connection.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.local.temporal.TemporalValue;
import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowParseError;
import com.oracle.determinations.interview.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Connection
{
	private final Node destinationNode;
	private final Node startNode;

	/**
	 * Holds ConnectionCondition objects; Decision takes a connection only when all of them hold.
	 */
	private List valueConditions = new ArrayList();
	private String sourceId;

	Connection(Node startNode, Node destinationNode)
	{
		this.startNode = startNode;
		this.destinationNode = destinationNode;
	}

	public Node getDestinationNode()
	{
		return destinationNode;
	}

	public Node getStartNode()
	{
		return startNode;
	}

	public boolean isUnconditional()
	{
		return valueConditions.size() == 0;
	}

	public List getConditions()
	{
		// Callers get a read-only view; conditions are added only through addCondition.
		return Collections.unmodifiableList(valueConditions);
	}

	void addCondition(ConnectionConditionType type, Object expectedVal)
	{
		NodeType startNodeType = startNode.getNodeType();

		// Non-decision start nodes have no attribute to test, so they reject conditions.
		if (startNodeType.equals(NodeType.TYPE_DECISION)) 

		{
			Attribute attr = ((Decision) startNode).getAttribute();

			//Check expected value is valid for start node attribute
			if(!ValidationUtils.isValidValue(attr, expectedVal))
			{
				// This check runs before the operator check, so an invalid value is reported
				// first; a null value is shown as unknown.
				throw new ProceduralFlowParseError("Expected value' " 
						+ (expectedVal == null ? "unknown" : expectedVal.toString())
						+ "'" + " is not valid for flow decision node attribute '" + attr.getName());
			}
			
			// value type 1 is boolean
			if((attr.getValueType() == 1 ||
					expectedVal instanceof TemporalValue)
					&& !ConnectionConditionType.CONDITION_EQUALS.equals(type) 
					&& !ConnectionConditionType.CONDITION_NOT_EQUALS.equals(type))
			{
				// For example, a greater than condition on a boolean attribute, or any ordering
				// with a TemporalValue, is refused here, while equals and not equals pass.
				throw new ProceduralFlowParseError("Only equality conditions are allowable for boolean or temporal values");				
			}
			
			// Each operator maps to one condition class; the ordering classes also check the value
			// type in their constructors.
			if (ConnectionConditionType.CONDITION_EQUALS.equals(type))
			{
				valueConditions.add(new ConditionEquals(expectedVal));
			}
			else if (ConnectionConditionType.CONDITION_NOT_EQUALS.equals(type))
			{
				valueConditions.add(new ConditionNotEquals(expectedVal));
			}
			else if (ConnectionConditionType.CONDITION_GREATER_THAN.equals(type))
			{
				valueConditions.add(new ConditionGreaterThan(expectedVal));
			}
			else if (ConnectionConditionType.CONDITION_LESS_THAN.equals(type))
			{
				valueConditions.add(new ConditionLessThan(expectedVal));
			}
			else if (ConnectionConditionType.CONDITION_GREATER_THAN_EQUALS.equals(type))
			{
				valueConditions.add(new ConditionGreaterThanOrEqual(expectedVal));
			}
			else if (ConnectionConditionType.CONDITION_LESS_THAN_EQUALS.equals(type))
			{
				valueConditions.add(new ConditionLessThanOrEqual(expectedVal));
			}
			else
			{
				throw new ProceduralFlowParseError("Don't know what to do with condition type: " + type.toString());
			}
		}
		else
		{
			throw new ProceduralFlowParseError("Conditions can only be added to connections from Decision nodes");
		}
	}
}
