/*
 * Runs a per-slice evaluator across time by cutting the parameters that are temporal values into
 * periods in which each of them holds a single value, then calling the evaluator once per period
 * with plain values. evaluateWithSlices stitches the per-period results back into one result,
 * either a plain value or a TemporalValue. backwardChainWithSlices walks the periods of a
 * relevance interval only for the evaluator's work on the relevance array. A slice mask, when
 * given, picks which parameters are sliced; unmasked temporal values are passed through whole.
 */
package com.oracle.determinations.engine.temporal;

import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.ChangePoint;
import com.oracle.determinations.engine.TemporalValue;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.eval.SliceEvaluator;

import java.util.ArrayList;

public final class TemporalEvaluation
{
	private TemporalEvaluation()
	{
	}

	/**
	 * Null-aware inequality: two nulls count as equal, and one null against a value counts as
	 * different.
	 */
	private static boolean valuesDifferent(
		Object v1,
		Object v2)
	{
		if(v1 == v2) return(false);
		if(v1 == null || v2 == null) return(true);
		if(!v1.equals(v2)) return(true);
		return(false);
	}

	/**
	 * Sweeps the merged change dates of all sliced parameters in order, calling the evaluator for
	 * each period from the current date to the next one. For example, one parameter changing at D1
	 * and another at D2, with D1 before D2, give slices [EARLIEST,D1), [D1,D2) and [D2,LATEST).
	 * After the first slice, a plain slice result becomes a change point only when it differs from
	 * the last recorded value. A temporal slice result is spliced in, keeping only its changes
	 * that fall inside the slice.
	 */
	public static Object evaluateWithSlices(
		EntityInstance instance,
		Object[] params,
		boolean[] sliceMask,
		SliceEvaluator evaluator)
	{
		int count = params.length;

		//	Parameter index - values will be index into the TemporalValue, unused if not a TemporalValue
		int[] currentIndices = new int[count];
		boolean[] isTemporalParam = new boolean[count];
		boolean bAnyTemporal = false;

		//	Modifcations in result
		ArrayList changePoints = null;

		//	Base value of result
		Object baseValue = null;

		//	First pass, see if we have any TemporalValues
		int idx;
		for(idx = 0; idx < count; ++idx)
		{
			currentIndices[idx] = 0;
			// A null mask slices every parameter.
			isTemporalParam[idx] =	(sliceMask == null || sliceMask[idx]) &&
						params[idx] instanceof TemporalValue;
			bAnyTemporal |= isTemporalParam[idx];
		}

		//	Fast and common special case
		if(!bAnyTemporal)
		{
			// With nothing to slice, one call covers the whole timeline and its result is returned
			// as is.
			return(evaluator.evaluateSlice(
				instance,
				YearMonthDay.EARLIEST,
				YearMonthDay.LATEST,
				params,
				null));
		}

		//	Now I need to delve in....
		boolean bFoundNext = false;
		YearMonthDay currentDateStamp = null;
		YearMonthDay minNextDateStamp;
		YearMonthDay nextDateStamp;
		Object lastValue = null;
		Object sliceResult;
		Object[] slice = new Object[count];
		Object v;
		int slotIdx;

		// Each pass evaluates the slice that starts at currentDateStamp, where null means
		// EARLIEST, and ends at the soonest next change date among the sliced parameters, or at
		// LATEST when none has a change left.
		do
		{
			bFoundNext = false;
			minNextDateStamp = null;

			//	Get the parameter value at this point
			for(idx = 0; idx < count; ++idx)
			{
				if(isTemporalParam[idx]) v = ((TemporalValue)params[idx]).getValue(currentIndices[idx]);
				else v = params[idx];
				slice[idx] = v;
			}

			//	Find the next date to process
			for(idx = 0; idx < count; ++idx)
			{
				if(isTemporalParam[idx])
				{
					slotIdx = currentIndices[idx];
					// A slot index plus one below size means this parameter still has a later
					// change date.
					if((slotIdx + 1) < ((TemporalValue)params[idx]).size())
					{
						nextDateStamp = ((TemporalValue)params[idx]).getDate(slotIdx + 1);
						if(!bFoundNext)
						{
							bFoundNext = true;
							minNextDateStamp = nextDateStamp;
						}
						else if(nextDateStamp.before(minNextDateStamp)) minNextDateStamp = nextDateStamp;
					}
				}
			}

			//	Evaluate...
			sliceResult =	evaluator.evaluateSlice(
						instance,
						(currentDateStamp == null ? YearMonthDay.EARLIEST : currentDateStamp),
						(minNextDateStamp == null ? YearMonthDay.LATEST : minNextDateStamp),
						slice,
						null);

			//	And process...
			if(sliceResult instanceof TemporalValue)
			{
				TemporalValue temporalSlice = (TemporalValue)sliceResult;

				// The first slice supplies the base value and those of its own changes that come
				// before the first boundary; the break relies on the slice result's dates rising.
				if(currentDateStamp == null) // First point in time
				{
					baseValue = temporalSlice.getValue(0);

					for(idx = 1; idx < temporalSlice.size(); ++idx)
					{
						YearMonthDay d = temporalSlice.getDate(idx);
						if(!bFoundNext || d.before(minNextDateStamp))
						{
							if(changePoints == null) changePoints = new ArrayList();
							changePoints.add(new ChangePoint(d, temporalSlice.getValue(idx)));
						}
						else break;
					}
				}
				else // Next point in time
				{
					//	Append current slice value at this point in time
					if(changePoints == null) changePoints = new ArrayList();
					// A later slice always opens with a change point at its start date carrying
					// the slice result's value there, followed by the result's later changes up to
					// the next boundary or, for the final slice, to the result's end.
					changePoints.add(new ChangePoint(
						currentDateStamp,
						temporalSlice.valueAtDate(currentDateStamp)));

					//	All following change dates are now valid
					if(bFoundNext)
					{
						for(YearMonthDay dt = temporalSlice.nextDate(currentDateStamp); dt != null && dt.before(minNextDateStamp); dt = temporalSlice.nextDate(dt))
							changePoints.add(new ChangePoint(dt, temporalSlice.valueAtDate(dt)));
					}
					else
					{
						for(YearMonthDay dt = temporalSlice.nextDate(currentDateStamp); dt != null; dt = temporalSlice.nextDate(dt))
							changePoints.add(new ChangePoint(dt, temporalSlice.valueAtDate(dt)));
					}
				}
			}
			else
			{
				//	The result is a single value for this slice
				if(currentDateStamp == null) baseValue = sliceResult;
				else if(valuesDifferent(lastValue, sliceResult))
				{
					if(changePoints == null) changePoints = new ArrayList();
					changePoints.add(new ChangePoint(currentDateStamp, sliceResult));
				}
			}

			//	Set last value for valueDifferent() call above
			if(changePoints != null) lastValue = ((ChangePoint)changePoints.get(changePoints.size() - 1)).getValue();
			else lastValue = baseValue;

			//	Increment all the temporal parameter indexes to follow
			if(bFoundNext)
			{
				// Every sliced parameter whose next change falls on the minimum date advances
				// together, so parameters sharing a change date never yield an empty slice.
				for(idx = 0; idx < count; ++idx)
				{
					if(isTemporalParam[idx])
					{
						slotIdx = currentIndices[idx];
						if((slotIdx + 1) < ((TemporalValue)params[idx]).size())
						{
							nextDateStamp = ((TemporalValue)params[idx]).getDate(slotIdx + 1);
							if(nextDateStamp.equals(minNextDateStamp))
							{
								++(currentIndices[idx]);
							}
						}
					}
				}

				// The loop ends after the slice that runs to LATEST, once no parameter has a
				// change left.
				currentDateStamp = minNextDateStamp;
			}
		} while(bFoundNext);

		//	Normalise
		if(changePoints == null) return(baseValue);
		else return(new TemporalValue(baseValue, changePoints));
	}

	/**
	 * Same as the full form with no instance and every parameter sliced.
	 */
	public static Object evaluateWithSlices(
		Object [] params,
		SliceEvaluator evaluator)
	{
		return(evaluateWithSlices(
			null,
			params,
			null,
			evaluator));
	}

	/**
	 * Walks expressionRelevance from its start date to its end date in slices bounded by the next
	 * change date of each sliced parameter, clipped to the end date. For each slice it calls the
	 * evaluator with the values at the slice start and the relevance array, and discards the
	 * evaluator's results. Nothing runs when the expression has no relevance.
	 */
	public static void backwardChainWithSlices(
		EntityInstance	instance,
		Relevance		expressionRelevance,
		Object[] 		params,
		boolean[]		sliceMask,
		SliceEvaluator		evaluator,
		Relevance[] 		relevance)
	{
		//	Early escape...
		if(!expressionRelevance.hasRelevance()) return;

		//	Initialise the slice stuff
		YearMonthDay endDate = expressionRelevance.getEndDate();
		YearMonthDay currentDate = expressionRelevance.getStartDate();
		int count = params.length;
		int idx;
		Object[] callParams = new Object[count];

		// The body runs at least once, so a start date equal to the end date still yields one call
		// with an empty range.
		do
		{
			//	Calculate the range of this slice
			YearMonthDay nextDate = endDate;
			for(idx = 0; idx < count; ++idx)
			{
				if((params[idx] instanceof TemporalValue) &&
				   (sliceMask == null || sliceMask[idx]))
				{
					TemporalValue	tv = (TemporalValue)params[idx];
					YearMonthDay	n = tv.nextDate(currentDate);
					// A parameter with no later change, or with its next change past the end,
					// bounds the slice at the end date.
					if(n == null || n.after(endDate)) n = endDate;
					if(n.before(nextDate)) nextDate = n;
				}
			}

			//	Get the parameters for this slice
			for(idx = 0; idx < count; ++idx)
			{
				if((params[idx] instanceof TemporalValue) &&
				   (sliceMask == null || sliceMask[idx]))
				{
					TemporalValue tv = (TemporalValue)params[idx];
					callParams[idx] = tv.valueAtDate(currentDate);
				}
				else
					callParams[idx] = params[idx];
			}

			//	And evaluate
			evaluator.evaluateSlice(
				instance,
				currentDate,
				nextDate,
				callParams,
				relevance);

			//	Iterate...
			currentDate = nextDate;
		} while(!currentDate.equals(endDate));
	}
}
