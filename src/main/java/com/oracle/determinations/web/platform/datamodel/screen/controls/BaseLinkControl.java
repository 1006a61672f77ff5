/*
 * Holds a link control's target URI and an enabled flag on top of the shared control state, and
 * builds the link's URL on demand. Both constructors hand the common control data to the
 * superclass first and then store the URI and flag. getURL reads the screen's session context on
 * every call, so that context must exist when the link is rendered.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * Represents a link control that points to a URI and can be enabled or
 * disabled.
 */
public class BaseLinkControl extends LocalAbstractControl implements LinkControl {

    //~ Fields -----------------------------------------------------------------

    protected URI uri;

    /**
     * Fixed at construction; nothing in this class changes it afterwards.
     */
    private boolean enabled;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new BaseLinkControl object.
     */
    public BaseLinkControl(
            InterviewControl ctrl,
            URI uri,
            boolean enabled,
            ControlContainer parent,
            NativeScreen screen) {
        super(ctrl, parent, screen);

        this.uri = uri;
        this.enabled = enabled;
    }

    /**
     * Creates a new BaseLinkControl object.
     */
    public BaseLinkControl(
            boolean visible,
            String rawId,
            String rawLabel,
            String textStyle,
            URI uri,
            boolean enabled,
            Map properties,
            ControlContainer parent,
            NativeScreen screen) {
        // This form has no interview control behind it, so all state comes from arguments; the
        // fixed false and two empty strings match what the other hand-built controls in this
        // package pass in the same positions.
        super(visible, rawId, rawLabel, textStyle, false, "", "", properties, parent, screen);

        this.uri = uri;
        this.enabled = enabled;
    }

    //~ Methods ----------------------------------------------------------------

    public String getURL() {
        // The context path and the encoded URI path are joined by plain concatenation with no
        // separator added (context "/web" plus "x/y" gives "/web" followed directly by "x/y"), and
        // the result goes through the session's URL rewriter with false as its second argument.
        return screen.getSessionContext().getURLRewriter().getURL(screen.
                                getSessionContext().getContextPath() +
                        uri.getEncodedURIPath(), false);
    }
    /**
     * Gets the value of the enabled property.
     */
    public boolean isEnabled() {
        return this.enabled;
    }


}
