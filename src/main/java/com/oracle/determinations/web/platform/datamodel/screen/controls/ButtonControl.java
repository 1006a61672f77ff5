package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;

import java.util.Map;

/**
 * A button control with a css class that can be enabled or disabled.
 */
public class ButtonControl extends LocalAbstractControl implements Control {

    //~ Fields -----------------------------------------------------------------

    private String cssClass = "submit";

    /**
     * The constructor always sets this to true, so a button starts enabled until
     * setEnabled(false).
     */
    private boolean enabled;

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new ButtonControl object.
     */
    public ButtonControl (
                           boolean visible,
                           String rawId,
                           String rawText,
                           String textStyle,
                           Map properties,
                           ControlContainer parent,
                           NativeScreen screen,
                           String cssClass) {

        super (
                visible,
                rawId,
                rawText,
                textStyle,
                false,
                "",
                "",
                properties,
                parent,
                screen);

        // The only constructor overwrites the "submit" initial value. A null or empty argument
        // therefore yields "button", not "submit".
        this.cssClass = cssClass;
        this.enabled = true;
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Returns the css class
     *
     * @return  "disabled", the css class, or "button" when none is set
     */

    public String getButtonClass() {


        // Disabled takes precedence over any css class. For example, a disabled "add" button
        // renders as "disabled".
        String result = "button";

        if (!this.enabled) {
            result = "disabled";
        } else if ((this.cssClass != null) && !this.cssClass.equals("")) {
            result = this.cssClass;
        }

        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

}
