/*
 * Holds the display data of a button group that has no interview engine control behind it. Every
 * field is set once at construction and read back through plain getters, and the attributes map is
 * kept as the same reference that was passed in.
 */
package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * A group of buttons with a label, a text style and attributes.
 */
public class ButtonGroup extends LocalEngineControl
{
    private final boolean visible;
    private final String label;
    private final String style;
    private final Map<String, String> attributes;

    public ButtonGroup(boolean visible, String id, String label, String style, Map<String, String> attributes,
                       ControlContainer parent, NativeScreen screen)
    {
        // Passes null as the engine control, so getInterviewControl returns null for a button
        // group and its raw id comes only from the id argument.
        super(null, id, parent, screen);
        this.visible = visible;
        this.label = label;
        this.style = style;
        this.attributes = attributes;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public String getLabel()
    {
        return label;
    }

    public String getStyle()
    {
        return style;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }
}
