package com.oracle.determinations.interview.engine.screens.template;

import com.oracle.determinations.interview.engine.screens.ControlState;

/**
 * The state rule of a control template: the first of hide-if, read-only-if and optional-if that
 * holds gives the state; when none holds (or none is given) the default state applies.
 */
public final class ControlStateTemplate {

    private final ConditionalExpressionTemplate hideIf;
    private final ConditionalExpressionTemplate readOnlyIf;
    private final ConditionalExpressionTemplate optionalIf;
    private final ControlState defaultState;

    public ControlStateTemplate(ConditionalExpressionTemplate hideIf, ConditionalExpressionTemplate readOnlyIf,
            ConditionalExpressionTemplate optionalIf, ControlState defaultState) {
        this.hideIf = hideIf;
        this.readOnlyIf = readOnlyIf;
        this.optionalIf = optionalIf;
        this.defaultState = defaultState;
    }

    public ConditionalExpressionTemplate getHideIfExpression() { return hideIf; }

    public ConditionalExpressionTemplate getReadOnlyIfExpression() { return readOnlyIf; }

    public ConditionalExpressionTemplate getOptionalIfExpression() { return optionalIf; }

    public ControlState getDefaultState() { return defaultState; }
}
