/*
 * Evaluates a relevance premise by asking the session's relevance data whether the template's
 * attribute is relevant in the bound instance, then applying the operator and the IF/UNLESS type
 * as two equality flips.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ExpressionOperator;
import com.oracle.determinations.interview.engine.screens.template.ExpressionType;

/**
 * A RELEVANT or NOT_RELEVANT premise: whether the premise's attribute is relevant to the
 * session's goals in the given entity instance.
 */
public class RelevanceEvalExpression implements StateExpression
{
	private final ConditionalExpressionTemplate expression;
	private final InterviewSession session;
	private final EntityInstance instance;

	public RelevanceEvalExpression(ConditionalExpressionTemplate expression, InterviewSession session, EntityInstance instance)
	{
		this.expression = expression;
		this.session = session;
		this.instance = instance;
	}

	public ConditionalExpressionTemplate getExpression()
	{
		return expression;
	}

	public boolean evaluate()
	{
		// A missing attribute or instance counts as not relevant, and the session's relevance data
		// is not generated in that case.
		boolean relevant = expression.getAttribute() != null && instance != null
				&& session.generateRelevanceData().isAttributeRelevant(instance, expression.getAttribute());
		// Any operator other than RELEVANT inverts relevance.
		boolean result = (expression.getOp() == ExpressionOperator.RELEVANT) == relevant;
		// UNLESS inverts again: UNLESS NOT_RELEVANT on a relevant attribute gives false, then
		// true.
		return (expression.getExprType() == ExpressionType.IF) == result;
	}
}
