/*
 * Carries the rendered screen HTML. Listeners can replace it through setScreenHTML, and
 * getScreenHTML returns whichever string was set last.
 */
package com.oracle.determinations.web.platform.eventmodel.events;

public final class OnRenderScreenEvent implements PlatformEvent {
    private String screenHTML;

    public OnRenderScreenEvent(String screenHTML) {
        this.screenHTML = screenHTML;
    }

    public String getScreenHTML() {
        return this.screenHTML;
    }
    
    public void setScreenHTML(String screenHTML) {
    	this.screenHTML = screenHTML;
    }
}
