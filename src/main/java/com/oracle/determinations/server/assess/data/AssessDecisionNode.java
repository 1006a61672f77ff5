package com.oracle.determinations.server.assess.data;

import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.RuleTag;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.List;

/**
 * Abstract impl for decision nodes
 */
public abstract class AssessDecisionNode extends AssessDecisionNodeHolder
{
	/** Prefix for a node id */
	public static final String ID_PREFIX = "dn:";
	
	/** text */
	private String text;
	
	/** inst */
	private AssessEntityInstanceIdentifier inst;
	
	/** id */
	private String id;
	
	/** the relevance. These can be null */
	private YearMonthDay relevanceStart;
	private YearMonthDay relevanceEnd;
	
	/** Indicates if this node references a hypothetical instance */
	private boolean hypotheticalInstance = false;
	
	/** Indicates if the attribute was inferred */
	protected boolean isInferred;

	/**
	 * Create a decision node 
	 * @param id the id
	 * @param nodeText the text
	 * @param instId the instance identifier
	 * @param isHypothetical the flag to indicate this node references a hypothetical instance
	 * @param isInferred the flag to indicate whether the node was inferred or not
	 * @param relStart the relevance start date. Can be  null
	 * @param relEnd the relevance end date. Can be null
	 * @param ruleTags the tags
	 */
	AssessDecisionNode(String id, String nodeText, AssessEntityInstanceIdentifier instId, 
		boolean isHypothetical, boolean isInferred, YearMonthDay relStart, YearMonthDay relEnd, 
		List<RuleTag> ruleTags)
	{
		this.id = id;
		this.text = nodeText;
		this.inst = instId;
		// The hypothetical and inferred flags are captured once, when the node is built.
		hypotheticalInstance = isHypothetical; 
		this.isInferred = isInferred; 
		this.relevanceStart = relStart;
		this.relevanceEnd = relEnd;
		// The list reference is kept as given. getRuleTags wraps it read-only, or returns null.
		setRuleTags(ruleTags);
	}

	/**
	 * Get the id 
	 * 
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	

	/**
	 * Get the text 
	 * 
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	
	/**
	 * Get the instance
	 * 
	 * @return the instance
	 */
	public AssessEntityInstanceIdentifier getInstance() {
		return inst;
	}
	
	/**
	 * @return the relevanceStart
	 */
	public YearMonthDay getRelevanceStart() 
	{
		return relevanceStart;
	}
	
	/**
	 * @return the relevanceEnd
	 */
	public YearMonthDay getRelevanceEnd()
	{
		return relevanceEnd;
	}
	
	/**
	 * @return the hypotheticalInstance
	 */
	public boolean isHypotheticalInstance() 
	{
		return hypotheticalInstance;
	}
	
	/**
	 * @return the isInferred
	 */
	public boolean isInferred() 
	{
		return isInferred;
	}
	
	/**
	 * Make an id
	 * @param n the node
	 * @return the node id
	 */
	static String makeNodeId(DecisionReportNode n)
	{
		// For example, engine node id 42 gives "dn:42".
		return ID_PREFIX + n.getNodeId();
	}
}
