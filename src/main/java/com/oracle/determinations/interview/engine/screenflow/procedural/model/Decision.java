/*
 * Decision node that branches on the value of its attribute. getConnectionToTraverse scans every
 * outgoing connection, keeping at most one unconditional otherwise connection and at most one
 * whose conditions all hold. It returns the matched connection, else null for an unknown value,
 * else the otherwise connection, and otherwise throws.
 */
package com.oracle.determinations.interview.engine.screenflow.procedural.model;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.exceptions.ProceduralFlowStateTraversalException;
import com.oracle.determinations.interview.util.StringUtils;

import java.util.Iterator;

public class Decision extends DefaultNodeImplementation 
{
	private Attribute attr;

	Decision(Attribute attribute)
	{
		super();
		
		// The type can be set only once, and Connection.addCondition relies on it to accept
		// conditions.
		super.setNodeType(NodeType.TYPE_DECISION);
		
		this.attr = attribute;
	}

	public Attribute getAttribute()
	{
		return attr;
	}

	@Override
	public Connection getConnectionToTraverse(Object actualValue)
	{
		//we need to find the condition that satisfies the provided value
				
		Connection directlySatisfies = null;
		Connection otherwiseConnection = null;
	
		for (Iterator oConIter = super.getFromConnections().iterator(); oConIter.hasNext();) 
		{
			Object oCon = oConIter.next();
			
			Connection connection = (Connection)oCon;
			if(connection.isUnconditional())
			{
				// A second unconditional connection throws even if a conditional one would match.
				if(otherwiseConnection == null)
				{
					otherwiseConnection = connection;
				}
				else
				{
					throw new ProceduralFlowStateTraversalException(
							"Multiple otherwise conditions detected for node: " 
									+ super.getNodeId());
				}
			}
			else
			{
				// Conditions on one connection combine with AND: the first failing one stops the
				// check.
				boolean satisfies = true;
				for (Iterator oCondIter = connection.getConditions().iterator(); oCondIter.hasNext();) 
				{
					Object oCond = oCondIter.next();
					ConnectionCondition condition = (ConnectionCondition)oCond;
					
					if(!condition.satisfies(actualValue))
					{
						satisfies = false;
						break;
					}
				}
	
				if(satisfies)
				{
					// Overlapping conditions are an error; for example, greater than 5 and less
					// than 10 both match 7.
					if (directlySatisfies == null)
					{
						directlySatisfies = connection;
					}
					else
					{
						throw new ProceduralFlowStateTraversalException(
								"Detected multiple connections from node '" 
										+ super.getNodeId() 
										+ "' that can be satisfied by value '" 
										+ StringUtils.getDefaultFormattedValue(actualValue));
					}
				}
			}
		}
		
		if (directlySatisfies != null) 
		{
			return directlySatisfies;
		} 

		else if (actualValue == null)
		{
			// An unknown value with no matching condition yields null instead of the otherwise
			// branch; a condition expecting unknown can still match it above.
			return null;
		}
		
		else if(otherwiseConnection != null)
		{
			return otherwiseConnection;
		} 
		else 
		{
			throw new ProceduralFlowStateTraversalException(
					"Can not find a condition from node  '" 
							+ super.getNodeId() 
							+ "' that is satisified by value '" 
							+ StringUtils.getDefaultFormattedValue(actualValue) + "'");
		}
	}
}
