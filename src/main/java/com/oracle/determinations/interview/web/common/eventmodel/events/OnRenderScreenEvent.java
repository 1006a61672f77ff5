package com.oracle.determinations.interview.web.common.eventmodel.events;

/**
 * Carries a rendered screen's HTML; a handler may replace it.
 */
public final class OnRenderScreenEvent implements PlatformEvent
{
    private String screenHTML;

    public OnRenderScreenEvent(String screenHTML)
    {
        this.screenHTML = screenHTML;
    }

    public String getScreenHTML()
    {
        return this.screenHTML;
    }

    public void setScreenHTML(String screenHTML)
    {
        this.screenHTML = screenHTML;
    }
}
