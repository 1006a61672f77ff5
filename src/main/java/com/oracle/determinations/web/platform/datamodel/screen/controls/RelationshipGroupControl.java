/*
 * Group control for relationships that adds nothing to the base group: both constructors pass
 * through, either from an engine control or from plain values.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * Represents a relationship group control.
 *
 */
public class RelationshipGroupControl extends LocalAbstractGroupControl implements GroupControl {

	
	public RelationshipGroupControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen) {
		super(ctrl, parent, screen);
	}

	public RelationshipGroupControl(boolean visible, String rawId, String rawText, String textStyle, Map properties, ControlContainer parent, NativeScreen screen) {
		// The base group constructor fixes non-HTML text and empty CSS overrides.
		super(visible, rawId, rawText, textStyle, properties, parent, screen);
	}

}
