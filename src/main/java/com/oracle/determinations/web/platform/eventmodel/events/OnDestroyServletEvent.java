package com.oracle.determinations.web.platform.eventmodel.events;

/**
 * An event raised by the platform before the servlet is shut down.
 *
 */
public class OnDestroyServletEvent implements ServletEvent {

}
