package com.oracle.determinations.interview.engine.screens.template;

/**
 * How a control takes part in what-if analysis: NONE for an ordinary input, WHAT_IF for an input
 * whose value is only explored, not collected as an answer.
 */
public enum WhatIfType
{
	NONE,
	WHAT_IF
}
