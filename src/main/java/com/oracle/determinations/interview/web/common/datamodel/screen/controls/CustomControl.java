package com.oracle.determinations.interview.web.common.datamodel.screen.controls;

/**
 * A control made by a custom control provider plug-in in place of the standard one.
 */
public interface CustomControl
{
    String getRawId();

    String getControlType();
}
