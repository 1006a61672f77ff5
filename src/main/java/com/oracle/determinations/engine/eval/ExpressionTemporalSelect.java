package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.util.ArrayList;

/**
 * This class evaluates a complex expression:  it takes n groups (where n > 0) of four expressions
 * representing a start date, an end date, a qualifier and a value, and a default value, to
 * select the value that is best for each date within all of those ranges.  For each start date,
 * the answer will be the value that begins on the latest start date, unless the start dates are
 * all the earliest date, in which case the earliest end date is used.  If two values have the same
 * start date (and, for the earliest start date, the same end date), the answer is "indeterminate".
 * These values are then combined across the given slice of time in a temporal value.
 */
public final class ExpressionTemporalSelect extends RelationshipExpression
{
	private static final long serialVersionUID = 7214115777689621096L;
	
	/**
	 * Construct an Expression instance from expressions.
	 * @param defaultExpr The default value.
	 * @param relationship The relationship from which values are derived.
	 * @param startDate The expression that yields the start date of a range.
	 * @param endDate The expression that yields the end date of a range
	 * @param qualifier The expression that yields the inclusion qualifier for a value into the
	 * result-set.
	 * @param value The value of a range.
	 * @throws IllegalArgumentException if the given startDate and endDate 
     * are not supported date types or if the given qualifier is not of type boolean.	
	 * @throws NullPointerException if any of the expressions are <b>null</b>.
	 */
	private ExpressionTemporalSelect(Expression defaultExpr, RelationshipRef relationship, Expression startDate, Expression endDate, Expression qualifier, Expression value)
	{
		// The default is the only non-relationship expression. Each relationship entry holds
		// start, end, qualifier and value in that order, which doEvaluateSlice, getValueType and
		// toString index by.
		super(new Expression[] { defaultExpr }, relationship, new Expression[] { startDate, endDate, qualifier, value });
		
		// The default fills any date that no range covers, so it must be type-compatible with the
		// value.
		if (!AttributeType.isCompatible(value.getValueType(), defaultExpr.getValueType()))
			throw new IllegalArgumentException("The value and default arguments are not compatible for TemporalSelect.  Value is " + AttributeType.toString(value.getValueType()) + ", default is " + AttributeType.toString(defaultExpr.getValueType()));
		if  (!((startDate.getValueType() & 0x50) != 0))
			throw new IllegalArgumentException("Cannot perform TemporalSelect for startExpr with type " + AttributeType.toString(startDate.getValueType()) + ": " + startDate.toString());
		if  (!((endDate.getValueType() & 0x50) != 0))
			throw new IllegalArgumentException("Cannot perform TemporalSelect for endExpr with type " + AttributeType.toString(endDate.getValueType()) + ": " + endDate.toString());
		// The qualifier must have type exactly 1.
		if  (!(qualifier.getValueType() == AttributeType.BOOLEAN))
			throw new IllegalArgumentException("Cannot perform TemporalSelect for qualifierExpr with type " + AttributeType.toString(qualifier.getValueType()) + ": " + qualifier.toString());
	} // End constructor.
	
	
	/**
	 * Construct an Expression instance from expressions.
	 * @param defaultExpr The default value.
	 * @param relationship The relationship from which values are derived.
	 * @param startDate The expression that yields the start date of a range.
	 * @param endDate The expression that yields the end date of a range
	 * @param qualifier The expression that yields the inclusion qualifier for a value into the
	 * result-set.
	 * @param value The value of a range.
	 * @param scopeId The unique scope identifier this expression will be applied to.
	 * @throws IllegalArgumentException if the given startDate and endDate 
     * are not supported date types.	
	 * @throws NullPointerException if any of the arguments, except scopeId are <b>null</b>.
	 */
	private ExpressionTemporalSelect(Expression defaultExpr, RelationshipRef relationship, Expression startDate, Expression endDate, Expression qualifier, Expression value, String scopeId)
	{
		super(new Expression[] { defaultExpr }, relationship, new Expression[] { startDate, endDate, qualifier, value }, scopeId);
		
		if (!AttributeType.isCompatible(value.getValueType(), defaultExpr.getValueType()))
			throw new IllegalArgumentException("The value and default arguments are not compatible for TemporalSelect.  Value is " + AttributeType.toString(value.getValueType()) + ", default is " + AttributeType.toString(defaultExpr.getValueType()));
		// This check runs after type compatibility, so an incompatible default is reported before
		// a null relationship.
		if (relationship == null)
			throw new NullPointerException("Relationship for TemporalSelect cannot be null");
		if  (!((startDate.getValueType() & 0x50) != 0))
			throw new IllegalArgumentException("Cannot perform TemporalSelect for startExpr with type " + AttributeType.toString(startDate.getValueType()) + ": " + startDate.toString());
		if  (!((endDate.getValueType() & 0x50) != 0))
			throw new IllegalArgumentException("Cannot perform TemporalSelect for endExpr with type " + AttributeType.toString(endDate.getValueType()) + ": " + endDate.toString());
	} // End constructor.


	/**
	 * Construct a TemporalSelect that returns the latest value from, or uncertain if none are
	 * selected, using the given startDate, and where the end date being used is the "latest".
	 * @param relationship The relationship.
	 * @param startDate Each value-returning path from the relationship has this start-date.
	 * @param value The value of each path.
	 * @return A fully constructed Expression instance.
	 */
	public static ExpressionTemporalSelect newTemporalFromStartDate(RelationshipRef relationship, Expression startDate, Expression value)
	{
		// With the end fixed at LATEST every range is open-ended, so at each date the range with
		// the latest start wins. Equal starts give Uncertain.
		return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship, startDate, ExpressionDateConstant.LATEST, PremiseConstant.TRUE_VALUE, value);
	} // End method newTemporalFromStartDate.
	

	/**
	 * Construct a TemporalSelect that returns the latest value from, or uncertain if none are
	 * selected, using the given startDate, and where the end date being used is the "latest".
	 * @param relationship The relationship.
	 * @param startDate Each value-returning path from the relationship has this start-date.
	 * @param value The value of each path.
	 * @param scopeId The unique scope identifier this expression will be applied to.
	 * @return A fully constructed Expression instance.
	 */
	public static ExpressionTemporalSelect newTemporalFromStartDate(RelationshipRef relationship, Expression startDate, Expression value, String scopeId)
	{
		return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship, startDate, ExpressionDateConstant.LATEST, PremiseConstant.TRUE_VALUE, value, scopeId);
	} // End method newTemporalFromStartDate.
	
	
	/**
	 * Construct a TemporalSelect that returns the latest value from, or uncertain if none are
	 * selected, using the given endDate, and where the start date being used is the "earliest".
	 * @param relationship The relationship.
	 * @param endDate Each value-returning path from the relationship has this end-date.
	 * @param value The value of each path.
	 * @return A fully constructed Expression instance.
	 */
	public static ExpressionTemporalSelect newTemporalFromEndDate(RelationshipRef relationship, Expression endDate, Expression value)
	{
		// With the start fixed at EARLIEST every range falls under the end-date rule. At each date
		// the range ending soonest wins, and equal ends give Uncertain.
		return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship, ExpressionDateConstant.EARLIEST, endDate, PremiseConstant.TRUE_VALUE, value);
	} // End method newTemporalFromEndDate.
	
	
	/**
	 * Construct a TemporalSelect that returns the latest value from, or uncertain if none are
	 * selected, using the given endDate, and where the start date being used is the "earliest".
	 * @param relationship The relationship.
	 * @param endDate Each value-returning path from the relationship has this end-date.
	 * @param value The value of each path.
	 * @param scopeId The unique scope identifier this expression will be applied to.
	 * @return A fully constructed Expression instance.
	 */
	public static ExpressionTemporalSelect newTemporalFromEndDate(RelationshipRef relationship, Expression endDate, Expression value, String scopeId)
	{
		return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship, ExpressionDateConstant.EARLIEST, endDate, PremiseConstant.TRUE_VALUE, value, scopeId);
	} // End method newTemporalFromEndDate.


	/**
	 * Construct a TemporalSelect that returns the latest value from the given relationship, or 
	 * uncertain if none are selected, using the given startDate and endDate.
	 * @param relationship The relationship.
	 * @param startDate Each value-returning path from the relationship has this start-date.
	 * @param endDate Each value-returning path from the relationship has this end-date.
	 * @param value The value of each path.
	 * @return A fully constructed Expression instance.
	 */
	public static ExpressionTemporalSelect newTemporalFromRange(RelationshipRef relationship, Expression startDate, Expression endDate, Expression value)
	{
		return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship, startDate, endDate, PremiseConstant.TRUE_VALUE, value);
	} // End method newTemporalFromRange.
	
	
	/**
	 * Construct a TemporalSelect that returns the latest value from the given relationship, or 
	 * uncertain if none are selected, using the given startDate and endDate.
	 * @param relationship The relationship.
	 * @param startDate Each value-returning path from the relationship has this start-date.
	 * @param endDate Each value-returning path from the relationship has this end-date.
	 * @param value The value of each path.
	 * @param scopeId The unique scope identifier this expression will be applied to.
	 * @return A fully constructed Expression instance.
	 */
	public static ExpressionTemporalSelect newTemporalFromRange(RelationshipRef relationship, Expression startDate, Expression endDate, Expression value, String scopeId)
	{
		return new ExpressionTemporalSelect(ExpressionUncertain.INSTANCE, relationship, startDate, endDate, PremiseConstant.TRUE_VALUE, value, scopeId);
	} // End method newTemporalFromRange.

	
	/**
	 * @see com.oracle.determinations.engine.local.eval.Expression#getValueType()
	 */
	@Override
	public byte getValueType()
	{
		// The result type follows the value expression at index 3, not the default.
		return m_RelationshipSubExpressions[3].getValueType();
	} // End method getValueType.
	

	/**
	 * Evaluates the slice over the combined selectors and maps the relevance back onto the
	 * selectors.
	 */
	@Override
	public Object evaluateSlice(EntityInstance instance, YearMonthDay relevanceStartDate, YearMonthDay relevanceEndDate, Object[] params, Relevance[] relevance)
	{
		Object[] combinedParams = combineSelectors(params, 2, false);
		Relevance[] combinedRelevance = combineRelevance(relevance, 2);
		
		//
		// doEvaluateSlice sets the relevance based on the combined selectors.  Extract the
		// relevance based on the selectors.
		//
		Object ret = doEvaluateSlice(instance, relevanceStartDate, relevanceEndDate, combinedParams, combinedRelevance);
		if (relevance != null)
			extractSelectorRelevance(params, 2, false, combinedRelevance, relevance);
		return ret;
	}
	
	/*
	 * The second element in each 4 element chunk onward in 'params' is the start date, the 
	 * third is the end date, the fourth is the inclusion flag, and the fifth is the value of that stretch
	 * of time.
	 */
	private static Object doEvaluateSlice(EntityInstance instance, YearMonthDay relevanceStartDate, YearMonthDay relevanceEndDate, Object[] params, Relevance[] relevance)
	{
		int i = 0;
		int idx = 0;
		final int count = params.length;
		ArrayList changes = new ArrayList();
		ArrayList values = new ArrayList();

		// Retrieve the proposed default value
		Object defaultValue = params[0];
		
		// The default is relevant over the whole slice, whatever the ranges hold.
		Relevance.setRelevance(relevance, 0, relevanceStartDate, relevanceEndDate);

		// Get change points for all the periods in all relationships
		// We have to store them in order, so I will use an array list
		boolean bNullExpressions = false;
		boolean bUncertain = false;

		// First pass: any uncertain start, end or qualifier makes the whole result Uncertain
		// before any date is compared. With relevance every group is scanned so each uncertain
		// input gets marked. Without relevance the loop stops at the first one.
		for (i = 1; i < count; i += 4)
		{
			Object dtStart = params[i];
			Object dtEnd = params[i + 1];
			Object qualifier = params[i + 2];

			if (dtStart == Uncertain.INSTANCE || dtEnd == Uncertain.INSTANCE || qualifier == Uncertain.INSTANCE)
			{
				bUncertain = true;
				if (relevance != null)
				{
					if (dtStart == Uncertain.INSTANCE)
						relevance[i].setRelevance(relevanceStartDate, relevanceEndDate);
					if (dtEnd == Uncertain.INSTANCE)
						relevance[i + 1].setRelevance(relevanceStartDate, relevanceEndDate);
					if (qualifier == Uncertain.INSTANCE)
						relevance[i + 2].setRelevance(relevanceStartDate, relevanceEndDate);
				}
				else
					break;
			}
		}
		
		if (bUncertain)
			return Uncertain.INSTANCE;

		// Second pass: start, end and qualifier are relevant for every group. The value is
		// relevant only where the qualifier is TRUE or null, since FALSE drops the range. A null
		// start or end makes the result null, and the scan continues only to record relevance.
		for (i = 1; i < count; i += 4)
		{
			Object dtStart = params[i];
			Object dtEnd = params[i + 1];
			Object qualifier = params[i + 2];

			if (relevance != null)
			{
				relevance[i].setRelevance(relevanceStartDate, relevanceEndDate);
				relevance[i + 1].setRelevance(relevanceStartDate, relevanceEndDate);
				relevance[i + 2].setRelevance(relevanceStartDate, relevanceEndDate);
				if (qualifier == Boolean.TRUE || qualifier == null)
				{
					relevance[i + 3].setRelevance(relevanceStartDate, relevanceEndDate);
				}
			}
			
			if (dtStart == null || dtEnd == null)
			{
				bNullExpressions = true;
				if (relevance != null)
					continue;
				else
					break;
			}
		
			// Both start and end become change dates, kept sorted without duplicates, because the
			// best range can only change where some range begins or ends.
			YearMonthDay change = YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(dtStart));
			mergeChangeDate(changes, change);
			
			change = YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(dtEnd));
			mergeChangeDate(changes, change);
		}
		
		if (bNullExpressions)
			return null;

		// Third pass: values.get(i) becomes the value in force from changes.get(i) onward. A range
		// covers a date when start <= date < end, so a range is not in force on its own end date.
		for (i = 0; i < changes.size(); i ++)
		{
			YearMonthDay change = (YearMonthDay)changes.get(i);
			boolean contained = false;
			YearMonthDay bestStart = null;
			YearMonthDay bestEnd = null;
			Object bestValue = null;
			for (idx = 1; idx < count; idx += 4)
			{
				Object dtStart = params[idx];
				Object dtEnd = params[idx + 1];
				Object qualifier = params[idx + 2];
				Object value = params[idx + 3];
				YearMonthDay proposedStart = YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(dtStart));
				YearMonthDay proposedEnd = YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(dtEnd));
				
				// do nothing if the change is before or after the given range or if the qualifier
				// is false, which means this range is ignored.
				if (!change.before(proposedStart) && change.before(proposedEnd) && qualifier != Boolean.FALSE)
				{
					// For all values where the qualifier is not "false", consider the values,
					// with "true" working the same as the flag not existing.
					if (qualifier == Uncertain.INSTANCE)
						value = Uncertain.INSTANCE;
					else if (qualifier == null)
						value = null;
					
					// The first covering range is taken as is. A later one replaces it only if it
					// starts later, or, when the best starts at EARLIEST, ends sooner. An equal
					// start (with an equal end at EARLIEST) gives Uncertain, which a
					// later-starting range found afterwards still replaces. EARLIEST is compared
					// by identity.
					if (!contained)
					{
						bestStart = proposedStart;
						bestEnd = proposedEnd;
						bestValue = value;
						contained = true;
					}
					else if (bestStart.equals(proposedStart) && (bestStart != YearMonthDay.EARLIEST || (bestStart == YearMonthDay.EARLIEST && bestEnd.equals(proposedEnd))))
					{
						// Ranges with the same start date conflict, so we have to take the 
						// explicitly Indeterminate route
						bestValue = Uncertain.INSTANCE;
					}
					else if (bestStart.before(proposedStart) || (bestStart == YearMonthDay.EARLIEST && proposedEnd.before(bestEnd)))
					{
						// The new range starts later, or ends earlier when both start at the
						// earliest date, so it wins
						bestStart = proposedStart;
						bestEnd = proposedEnd;
						bestValue = value;
					}
					else
					{
						// The existing range wins; no need to do anything
					}
				}
			}
			
			// Now set the active value for that change point
			if (contained)
			{
				values.add(bestValue);
			}
			else
			{
				// Apply the default value for this change point
				values.add(defaultValue);
			}
		}
		
		// Now, combine the results in change points
		if (!changes.isEmpty())
		{
			ArrayList changePoints = new ArrayList();
			// Before the first change the value is the default, unless EARLIEST is among the
			// changes, in which case its value becomes the initial value. LATEST adds no change
			// point: no range ends after it, so its value is always the default.
			Object start = defaultValue;
			
			// Example: A from Jan 1 to Mar 1 with x, and B from Feb 1 to LATEST with y. The
			// changes are Jan 1, Feb 1, Mar 1 and LATEST, with values x, y, y and default. The
			// result is the default before Jan 1, x from Jan 1 and y from Feb 1.
			for (i = 0; i < changes.size(); i ++)
			{
				YearMonthDay change = (YearMonthDay)changes.get(i);
				
				// the earliest date sets the start value and the latest date adds no change point
				if (change == YearMonthDay.EARLIEST)
					start = values.get(i);
				else if (change == YearMonthDay.LATEST)
					continue;
				else
					changePoints.add(new ChangePoint(change, values.get(i)));
			}
			return TemporalValue.createAndMerge(start, changePoints);
		}
		else
			return defaultValue;
	}


	/*
	 * Place change point in a position that keeps start dates in ascending order.
	 */
	private static void mergeChangeDate(ArrayList changes, YearMonthDay change)
	{
		// Linear insertion keeps the list ascending. The new date goes before the first later one,
		// an equal date is dropped, and a date later than all others is appended because i then
		// equals the size. Inserting Feb 1 into Jan 1, Mar 1 puts it at index 1.
		int i;
		// Place the change point in a position that keeps start dates in ascending order
		for (i = 0; i < changes.size(); i ++)
		{
			YearMonthDay proposedStart = (YearMonthDay)changes.get(i);
			if (change.before(proposedStart))
			{
				break;
			}
			else if (change.equals(proposedStart))
			{
				return;
			}
		}
		changes.add(i, change);
	}
	
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "ExpressionTemporalSelect { relationship = " + m_RelationshipRef + " ; startExpr = " + m_RelationshipSubExpressions[0] + " ; endExpr = " + m_RelationshipSubExpressions[1] + " ; qualifierExpr = " + m_RelationshipSubExpressions[2] + " ; valueExpr = " + m_RelationshipSubExpressions[3] + " ; defaultExpr = " + m_NonRelationshipExpressions[0] + " ; scopeId = " + m_ScopeId + " }";
	}

} // End class ExpressionTemporalSelect
