package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.InferencingType;

/**
 * Represents an attribute within a decision report. Holds the attribute details used to build up the decision report.
 */
public final class AssessAttributeDecisionNode extends AssessDecisionNode
{
	public static final String INF_TYPE_BASE = "base-level";
	public static final String INF_TYPE_GOAL = "goal";
	public static final String INF_TYPE_INTERMEDIATE = "intermediate";
	public static final String INF_TYPE_STANDALONE = "stand-alone";
	
	/** the attr id */
	private String attrId;
	
	/** the inferencing type */
	private String infType;
	
	/** the val */
	private Object val = null;
	
	/** the datatype */
	private byte type;
	
	
	/**
	 * Init a report
	 * @param node the node
	 */
	AssessAttributeDecisionNode(DecisionReportNode node)
	{
		super(makeNodeId(node), node.getAttributeText(), new AssessEntityInstanceIdentifier(node.getEntityInstance().getEntity().getName(),
				node.getEntityInstance().getName()), node.getEntityInstance().isHypothetical(),
				node.getAttribute().isInferred(node.getEntityInstance()), node.getStartRelevance(), node.getEndRelevance(),
				node.getRuleTags());
		
		Attribute attr = node.getAttribute();
		EntityInstance inst = node.getEntityInstance();		
		attrId = attr.getName();
		
		// Any inferencing type other than goal, base-level or intermediate is reported as
		// stand-alone.
		InferencingType infType = attr.getInferencingType();
		if (infType == InferencingType.GOAL_ATTR) {
			this.infType = INF_TYPE_GOAL;
		} else if (infType == InferencingType.BASE_LEVEL_ATTR) {
			this.infType = INF_TYPE_BASE;
		} else if (infType == InferencingType.INTERMEDIATE_ATTR) {
			this.infType = INF_TYPE_INTERMEDIATE;
		} else {
			this.infType = INF_TYPE_STANDALONE;
		}		
		// This is the same value already passed to the superclass constructor.
		isInferred = attr.isInferred(inst);
		
		// The value and its type are captured once here. Later changes in the session are not
		// reflected.
		val = attr.getValue(inst);
		type = attr.getValueType();
	}
	
	/**
	 * Get attr id
	 * @return the attr id
	 */
	public String getAttributeId()
	{
		return attrId;
	}
	
	/**
	 * Get the inferencing type
	 * @return the type
	 */
	public String getInferencingType() 
	{
		return infType;
	}
	
	/**
	 * Get the attr val
	 * @return the val
	 */
	public Object getVal()
	{
		return val;
	}
	
	/**
	 * Get the attr type
	 * @return the type
	 */
	public byte getValueType()
	{
		return type;
	}
}
