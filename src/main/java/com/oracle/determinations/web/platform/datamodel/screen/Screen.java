package com.oracle.determinations.web.platform.datamodel.screen;

/**
 * Marks the screen implementations used by the controller.
 */
public interface Screen {

}
