package com.oracle.determinations.web.platform.eventmodel.events;

import com.oracle.determinations.web.platform.datamodel.screen.Screen;

/**
 * Event carrying a {@link Screen} model; listeners may replace the screen.
 * 
 * 
 */
public final class OnGetScreenEvent implements PlatformEvent {
    private Screen screenModel;

    public OnGetScreenEvent(Screen screenModel) {
        this.screenModel = screenModel;
    }


    public Screen getScreen() {
        return this.screenModel;
    }
    
    /**
     * A listener may replace the screen, and null is not rejected, so getScreen can return null
     * afterwards.
     */
    public void setScreen(Screen screen) {
    	this.screenModel = screen;
    }

}
