package com.oracle.determinations.interview.engine.screens;

/**
 * The state rule of a control on a screen: its hide-if, read-only-if and optional-if premises
 * (a constant false premise where the template has none), bound to the control's entity instance,
 * and the state when none holds.
 */
public class ControlStateRule
{
	private final StateExpression hideIf;
	private final StateExpression readOnlyIf;
	private final StateExpression optionalIf;
	private final ControlState defaultState;

	public ControlStateRule(StateExpression hideIf, StateExpression readOnlyIf, StateExpression optionalIf, ControlState defaultState)
	{
		this.hideIf = hideIf;
		this.readOnlyIf = readOnlyIf;
		this.optionalIf = optionalIf;
		this.defaultState = defaultState;
	}

	public StateExpression getHideIfExpression()
	{
		return hideIf;
	}

	public StateExpression getReadOnlyIfExpression()
	{
		return readOnlyIf;
	}

	public StateExpression getOptionalIfExpression()
	{
		return optionalIf;
	}

	public ControlState getDefaultState()
	{
		return defaultState;
	}

	/**
	 * True if a client can evaluate every premise: each is constant or compares a value entered
	 * on the screen.
	 */
	public boolean canEvaluateClientSide()
	{
		return clientSide(hideIf) && clientSide(readOnlyIf) && clientSide(optionalIf);
	}

	private static boolean clientSide(StateExpression expr)
	{
		return expr == null || expr instanceof ConstantExpression || expr instanceof ClientEvalExpression;
	}

	/**
	 * The state the premises give now.
	 */
	public ControlState evaluate()
	{
		if (hideIf != null && hideIf.evaluate())
			return ControlState.HIDDEN;
		if (readOnlyIf != null && readOnlyIf.evaluate())
			return ControlState.READ_ONLY;
		if (optionalIf != null && optionalIf.evaluate())
			return ControlState.OPTIONAL;
		return defaultState;
	}
}
