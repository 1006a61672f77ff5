/*
 * Evaluates a call to a user-supplied custom function inside an expression tree and coerces its
 * result to the declared return type. The declaration given through setDeclaration may supply a
 * CustomFunction handler, which is preferred; when it has none, the session's
 * CustomFunctionHandler is used. When evaluateSlice receives a relevance array, it only marks
 * which parameters matter over which dates and returns null. Otherwise it calls the handler and
 * checks the returned object against the return type. getTemporalSliceMask feeds the relevance
 * pass by asking the handler which parameters it reads across the whole timeline.
 */
package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.CustomFunction;
import com.oracle.determinations.engine.CustomFunctionDeclaration;
import com.oracle.determinations.engine.CustomFunctionHandler;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.local.CustomComponentException;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.util.datetime.YearMonthDay;
import com.oracle.determinations.engine.TemporalValue;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class ExpressionCustomFunction extends SimpleExpression
{
	private final String m_Name;
	private final byte m_ReturnType;
	/**
	 * Must be set through setDeclaration before evaluateSlice or getTemporalSliceMask runs, since
	 * both read it without a null check.
	 */
	private CustomFunctionDeclaration m_Declaration;

	private static final long serialVersionUID = 5545016175793284204L;

	public ExpressionCustomFunction(String name, byte returnType, Expression[] parameters)
	{
		super(parameters);
		if (!AttributeType.isValidType(returnType))
			throw new IllegalArgumentException("Invalid return type specified: " + returnType);
		m_Name = name;
		m_ReturnType = returnType;
	}

	public void setDeclaration(CustomFunctionDeclaration declaration)
	{
		m_Declaration = declaration;
	}

	public Object evaluateSlice(EntityInstance instance, YearMonthDay startDate, YearMonthDay endDate, Object[] params, Relevance[] relevance)
	{
		Session session = instance.getSession();
		// A handler on the declaration takes precedence; the session-wide handler is used only
		// when the declaration has none.
		CustomFunction newHandler = m_Declaration.getHandler();
		CustomFunctionHandler oldHandler = session.getCustomFunctionHandler();
		if (newHandler == null && oldHandler == null)
			throw new IllegalStateException("Custom function cannot be evaluated without a custom function handler: " + getName());
		Object result;
		int paramCount = m_SubExpressions.length;
		if (newHandler != null)
		{
			// The handler's class loader stays active for the whole call, and the finally block
			// deactivates it even when the handler throws.
			m_Declaration.getHandlerClassLoader().activate();
			try
			{
				if (relevance != null)
				{
					boolean[] temporalSliceMask = this.getTemporalSliceMask();
					boolean[] relevanceFlags = null;
					// A handler that accepts unknown parameters reports for itself which ones it
					// used. Otherwise relevanceFlags stays null and every parameter counts as
					// relevant.
					if (!newHandler.requireKnownParameters())
					{
						relevanceFlags = new boolean[params.length];
						newHandler.markRelevance(instance, params, relevanceFlags);
					}
					for (int i = 0; i < params.length; i++)
					{
						if (relevanceFlags == null || relevanceFlags[i])
						{
							// A false entry, from a parameter the handler's temporal mask flags,
							// is marked relevant from EARLIEST to LATEST instead of only over the
							// current slice; a null mask slices every parameter.
							if (temporalSliceMask == null || temporalSliceMask[i])
								relevance[i].setRelevance(startDate, endDate);
							else
								relevance[i].setRelevance(YearMonthDay.EARLIEST, YearMonthDay.LATEST);
						}
					}
					return null;
				}
				// An Uncertain parameter wins even after a null one: for [null, Uncertain] the
				// loop reaches index 1 and returns Uncertain, while [null, 5.0] yields null
				// without calling the handler.
				if (newHandler.requireKnownParameters())
				{
					boolean unknown = false;
					for (int i = 0; i < params.length; i++)
					{
						if (params[i] == Uncertain.INSTANCE)
							return Uncertain.INSTANCE;
						else if (params[i] == null)
							unknown = true;
					}
					if (unknown)
						return null;
				}
				result = newHandler.evaluate(instance, params);
			}
			catch (Exception ex)
			{
				throw new CustomComponentException("A custom function threw an exception", ex);
			}
			finally
			{
				m_Declaration.getHandlerClassLoader().deactivate();
			}
		}
		else
		{
			// The session-level handler gets parameters from index 1 onward, shifted down one
			// place, so params[0] is not forwarded; for three parameters oldParams holds params[1]
			// and params[2].
			Object[] oldParams = new Object[params.length - 1];
			for (int i = 0; i < paramCount; i++)
			{
				Relevance.setRelevance(relevance, i, startDate, endDate);
				if (i > 0)
					oldParams[i - 1] = params[i];
			}
			if (relevance != null)
				return null;
			try
			{
				result = oldHandler.evaluate(m_Declaration, instance, oldParams);
			}
			catch (Exception ex)
			{
				throw new CustomComponentException("A custom function threw an exception", ex);
			}
		}

		// Null (unknown) and Uncertain pass through untouched; a TemporalValue is validated
		// against the return type as a whole instead of being converted.
		if (result == null || result == Uncertain.INSTANCE)
			return result;
		else if (result instanceof TemporalValue)
		{
			((TemporalValue)result).ensureValidType(m_ReturnType);
			return result;
		}

		switch (m_ReturnType)
		{
			case AttributeType.BOOLEAN:
				if (result instanceof Boolean)
					return ((Boolean)result).booleanValue() ? Boolean.TRUE : Boolean.FALSE;
				else
					throw new IllegalArgumentException("Custom function returned result of incorrect type, expecting " + Boolean.class.toString() + ", got " + result.getClass().toString());
			case AttributeType.TEXT:
				if (result instanceof String)
					return result;
				else
					throw new IllegalArgumentException("Custom function returned result of incorrect type, expecting " + String.class.toString() + ", got " + result.getClass().toString());
			case AttributeType.NUMBER:
			case AttributeType.CURRENCY:
				// Any other Number is widened to Double, so an Integer 5 comes back as 5.0;
				// CURRENCY shares this rule.
				if (result instanceof Double)
					return result;
				else if (result instanceof Number)
					return new Double(((Number)result).doubleValue());
				else
					throw new IllegalArgumentException("Custom function returned result of incorrect type, expecting " + Number.class.toString() + " or " + Double.class.toString() + ", got " + result.getClass().toString());
			case AttributeType.DATE:
				if (result instanceof Date)
				{
					// clear time from date
					Calendar gc = new GregorianCalendar(instance.getSession().getRulebase().getTimeZone());
					gc.setTime((Date)result);
					gc.clear(Calendar.MILLISECOND);
					gc.clear(Calendar.SECOND);
					gc.clear(Calendar.MINUTE);
					gc.set(Calendar.HOUR_OF_DAY, 0);
					return gc.getTime();
				}
				else
					throw new IllegalArgumentException("Custom function returned result of incorrect type, expecting " + Date.class.toString() + ", got " + result.getClass().toString());
			case AttributeType.DATETIME:
				if (result instanceof Date)
					return result;
				else
					throw new IllegalArgumentException("Custom function returned result of wrong type, expecting " + Date.class.toString() + ", got " + result.getClass().toString());
			case AttributeType.TIME_OF_DAY:
				if (result instanceof TimeOfDay)
					return result;
				else
					throw new IllegalArgumentException("Custom function returned result of improper type, expecting " + TimeOfDay.class.toString() + ", got " + result.getClass().toString());
			default:
				throw new IllegalStateException("Unknown return type encountered in custom function");
		}
	}

	public byte getValueType()
	{
		return m_ReturnType;
	}

	public short getFeatures()
	{
		return 1;
	}

	public String getName()
	{
		return m_Name;
	}

	public boolean[] getTemporalSliceMask()
	{
		boolean[] sliceMask = null;
		// Only a declaration-level handler can supply a mask. With the session handler, or a null
		// mask from the handler, this returns null and every parameter is sliced.
		if (m_Declaration.getHandler() != null)
		{
			m_Declaration.getHandlerClassLoader().activate();
			boolean[] temporalMask;
			try { temporalMask = m_Declaration.getHandler().getTemporalMask(); }
			catch (Exception ex)
			{
				throw new CustomComponentException("A custom function threw an exception", ex);
			}
			finally
			{
				m_Declaration.getHandlerClassLoader().deactivate();
			}
			if (temporalMask != null)
			{
				// A mask may be longer than the parameter list but not shorter. The whole mask is
				// inverted, so true in the returned array means the parameter is limited to the
				// current slice.
				if (temporalMask.length < m_SubExpressions.length)
					throw new IllegalArgumentException("temporal mask returned by custom function '" + m_Name + "' has wrong number of arguments");
				sliceMask = new boolean[temporalMask.length];
				for (int i = 0; i < temporalMask.length; i++)
					sliceMask[i] = !temporalMask[i];
			}
		}
		return sliceMask;
	}

	public String toString()
	{
		return "ExpressionCustomFunction { " + m_Name + "(" + m_SubExpressions + ") : " + AttributeType.toString(m_ReturnType) + " }";
	}
}
