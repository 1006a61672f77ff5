package com.oracle.determinations.web.platform.datamodel.screen.controls;

/**
 * A LinkControl represents a control for linking other screens or pages. It 
 * provides a uri that the user can use to be transferred to a different webpage.
 */
public interface LinkControl extends Control
{

    /**
     * Get the url to be linked
     * @return url
     */
    public String getURL();
    
    /**
     * Indicates if the control is enabled or not
     * @return true if it is enabled; otherwise, false
     */
    public boolean isEnabled();

}
