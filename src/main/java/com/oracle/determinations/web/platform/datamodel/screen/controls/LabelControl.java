package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * LabelControl provides support for labels.<br>
 * <P>
 * If no text style is provided a default "label" style will be returned.
 */
public class LabelControl extends LocalAbstractControl
{
    /**
     * Constructor for live interview controls.
     */
    public LabelControl( InterviewControl ctrl, ControlContainer parent,
                         NativeScreen screen )
    {
        super( ctrl, parent, screen );
    }

    /**
     * Constructor for static screen controls.
     */
    public LabelControl( boolean visible, String rawId, String rawText,
                         String textStyle, Map properties,
                         ControlContainer parent,
                         NativeScreen screen )
    {
        // Static labels are never HTML and have an empty CSS style and class.
        super( visible, rawId, rawText, textStyle, false, "", "", properties,
               parent, screen );
    }
    
    /**
     * If no text style is provided a default 'label' is returned.
     */
    @Override
    public String getTextStyle()
    {
        // Cuts out white spaces.
        return textStyle == null ? "label" : textStyle.replace( " ", "" );
    }
}
