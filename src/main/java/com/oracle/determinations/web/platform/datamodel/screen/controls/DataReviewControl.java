/*
 * Group control for a data review screen. All grouping and child handling come from
 * LocalAbstractGroupControl; both constructors only forward their arguments.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

public class DataReviewControl extends LocalAbstractGroupControl implements GroupControl
{ 
    /**
     * Builds the group from an interview control; no check is made on the type of ctrl here.
     */
    public DataReviewControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        super(ctrl, parent, screen);
    }
    /**
     * Builds the group from explicit values, without an interview control.
     */
    public DataReviewControl(boolean visible, String rawId, String rawText, String style, Map properties,
                     ControlContainer parent, NativeScreen screen)
    {
        super(visible, rawId, rawText, style, properties, parent, screen);
    }
}
