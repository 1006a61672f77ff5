package com.oracle.determinations.interview.web.common.datamodel.screen;

/**
 * Marks the screen models used by the controller.
 */
public interface Screen
{
}
