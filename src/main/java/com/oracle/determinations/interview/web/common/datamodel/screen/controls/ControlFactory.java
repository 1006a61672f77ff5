package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.web.common.datamodel.screen.NativeScreen;
import com.oracle.determinations.interview.web.common.plugins.datamodel.CustomControlProviderPlugin;

/**
 * Makes the web layer's control for an interview control: the custom control provider's, if a
 * provider is registered and gives one.
 */
public final class ControlFactory
{
    private final CustomControlProviderPlugin provider;

    public ControlFactory()
    {
        this(null);
    }

    public ControlFactory(CustomControlProviderPlugin provider)
    {
        this.provider = provider;
    }

    /**
     * The provider's control, or null when there is no provider or it has none for this control.
     */
    public CustomControl getCustomControl(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        if (provider == null)
            return null;
        return provider.getControl(ctrl, parent, screen);
    }
}
