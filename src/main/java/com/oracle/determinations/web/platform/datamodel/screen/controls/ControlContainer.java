package com.oracle.determinations.web.platform.datamodel.screen.controls;

import java.util.List;

/**
 * Base of all container controls.
 */
public interface ControlContainer {

    /**
     * Retrieves the list of child controls.
     *
     * @return  The list of child controls
     */
    public List getControls ();

    /**
     * Adds a child control
     *
     * @param  ctrl       The child control
     */
    public void addControl (
                             final Control ctrl);

    /**
     * Looks up a child by the same raw id that Control.getRawId returns.
     */
    public Control getControl (
                                String rawId);
}
