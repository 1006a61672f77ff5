package com.oracle.determinations.connector.plugin.servicecloud.plugins;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ButtonGroup;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.ControlContainer;
import com.oracle.determinations.interview.web.common.datamodel.screen.controls.CustomControl;

import java.util.HashMap;

/**
 * An empty button group, using the id of the given control, that can be
 * added to a Blank screen.
 */
public class RightNowBlankControl extends ButtonGroup implements CustomControl
{
    public RightNowBlankControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        // Reuses the id of the interview control, with an empty label, style "Normal" and an empty
        // attribute map.
        super(false, ctrl.getId(), "", "Normal", new HashMap<String, String>(0), parent, screen);
    }
    
    /**
     * Reports "ButtonGroup" instead of this subclass name, so it is handled as an ordinary button
     * group.
     */
    @Override
    public String getControlType()
    {
        // Reports itself as a plain button group.
        return ButtonGroup.class.getSimpleName();
    }
}
