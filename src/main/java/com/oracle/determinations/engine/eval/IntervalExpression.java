package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.ExpressionUtils;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;

/**
 * Base class providing default implementations for expressions which are capable of
 * being evaluated over an optional {@link Date} time interval. Provides common implementations
 * for temporal-sensitive features.
 */
public abstract class IntervalExpression
    extends SimpleExpression {

    private static final long serialVersionUID = -5274578832289664503L;

    /**
     * Initialise the expression with the start and end date expressions and the given
     * subexpressions.
     */
    public IntervalExpression(Expression startDateExpression, Expression endDateExpression,
                              Expression subExpression1, Expression subExpression2) {

        super(new Expression[] { startDateExpression, endDateExpression, subExpression1, subExpression2 });
    }

    /**
     * Support 3-param subclasses.
     */
    public IntervalExpression(Expression startDateExpression, Expression endDateExpression,
                              Expression subExpression1) {

        super(new Expression[] { startDateExpression, endDateExpression, subExpression1 });
    }

    /**
     * Evaluate the given interval and subexpressions. The actual start and end dates are
     * passed in along with the individual parameter values and their corresponding relevance
     * arrays. If either interval date is {@link Uncertain#INSTANCE}, the result is Uncertain.
     * If either interval date is null, the result is null.
     * <br><br>
     * A null interval date is treated as the earliest or latest {@link YearMonthDay}
     * respectively when setting the relevance of the remaining parameters.
     */
    public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate,
                                Object[] params, Relevance[] relevance) {

        // The mask marks which parameters take their relevance from the enquiry slice; the rest
        // take it from the interval.
        boolean[] temporalSliceMask = getTemporalSliceMask();
        YearMonthDay intervalStartDate = YearMonthDay.EARLIEST;
        YearMonthDay intervalEndDate = YearMonthDay.LATEST;

        // Sanitise the date values
        if( params[0] != null && params[0] != Uncertain.INSTANCE ) {
            // Only a known date is converted; a null or Uncertain date keeps the EARLIEST/LATEST
            // default, so the interval still has both ends when relevance is set below.
            intervalStartDate = YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(params[0]));
        }
        if( params[1] != null && params[1] != Uncertain.INSTANCE ) {
            intervalEndDate = YearMonthDay.fromEngineDate(ExpressionUtils.toEngineDate(params[1]));
        }

        // Uncertain is tested before null, so a null date paired with an Uncertain date gives
        // Uncertain. Only the uncertain date parameters are marked relevant; sub-expression
        // relevance is left untouched.
        if( params[0] == Uncertain.INSTANCE || params[1] == Uncertain.INSTANCE ) {
            if( relevance  != null ) {
                if( params[0] == Uncertain.INSTANCE )
                    relevance[0].setRelevance(startDate, endDate);
                if( params[1] == Uncertain.INSTANCE )
                    relevance[1].setRelevance(startDate, endDate);
            }

            return Uncertain.INSTANCE;
        }

        if( relevance != null ) {
            relevance[0].setRelevance(startDate, endDate);
            relevance[1].setRelevance(startDate, endDate);
        }

        // A null date makes the result null, but the sub-expressions still get relevance. Masked
        // ones get it over the enquiry slice; the others get it over the interval, where the null
        // end is open (EARLIEST or LATEST).
        if( params[0] == null || params[1] == null ) {
            if( relevance != null ) {
                for( int paramLoop = 2; paramLoop < m_SubExpressions.length; ++paramLoop ) {
                    if( temporalSliceMask[paramLoop] )
                        relevance[paramLoop].setRelevance(startDate, endDate);
                    else
                        relevance[paramLoop].setRelevance(intervalStartDate, intervalEndDate);
                }
            }

            return null;
        }

        // Be sure to protect against end-before-start date scenarios
        if( intervalEndDate.before(intervalStartDate) )
            return Uncertain.INSTANCE;

        // Reached only when both dates are known and the end is not before the start.
        return evaluateSliceInterval(instance, startDate, endDate, intervalStartDate,
                intervalEndDate, params, relevance);
    }

    // Override default behaviour - to make all but the first two parameters temporal in nature
    public boolean[] getTemporalSliceMask() {
        // Only indexes 0 and 1 are true; every sub-expression from index 2 onward is false.
        // evaluateSlice therefore marks those over the interval, not the enquiry slice.
        boolean[] sliceMask = new boolean[m_SubExpressions.length];
        
        sliceMask[0] = true;
        sliceMask[1] = true;
        for( int loop = 2; loop < m_SubExpressions.length; ++loop )
            sliceMask[loop] = false;

        return sliceMask;
    }

    /**
     * Evaluate the interval expression over the given date interval and given subexpressions.
     * The parameter array includes the from and to dates as params[0] and params[1] respectively,
     * and all other subexpression value in parameters 2...n, with n being the number of sub-expressions.
     * Both interval dates are known and the end is not before the start at this point.
     *
     * @param instance of the entity
     * @param startDate the start date of the enquiry
     * @param endDate the end date of the enquiry
     * @param intervalStartDate the start date of the interval
     * @param intervalEndDate the end date of the interval
     * @param params values of the parameters - element 0 is intervalStartDate and element 1 is intervalEndDate
     * @param paramRelevance where to sets bits in the relevance arrays
     */
    public abstract Object evaluateSliceInterval(EntityInstance instance, YearMonthDay startDate, 
            YearMonthDay endDate, YearMonthDay intervalStartDate, YearMonthDay intervalEndDate, Object[] params,
            Relevance[] paramRelevance);

}
