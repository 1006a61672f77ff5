package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import java.util.List;

/**
 * A screen or group that holds controls.
 */
public interface ControlContainer
{
    List<LocalEngineControl> getControls();

    void addControl(LocalEngineControl control);
}
