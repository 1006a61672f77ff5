package com.oracle.determinations.interview.util;

import com.oracle.determinations.util.plugins.events.Event;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.reflection.ReflectionTargetWrapperException;

/**
 * Utility functions used to fire events
 */
public final class EventUtils {

    /**
     * Private constructor to prevent instantiating utility classes.
     */
    private EventUtils() { }

    /**
     * Fire an event using the EventDispatcher provided by the container
     * @param container
     * @param evt
     */
    public static void fireEvent(EventDispatchContainer container, Event evt) {
        // The container itself is passed as the sender.
        fireEvent(container, container, evt);
    }
    
    
    /**
     * Fire an event using the EventDispatcher provided by the container
     * @param container
     * @param sender
     * @param evt
     */
    public static void fireEvent(EventDispatchContainer container, Object sender, Event evt) {
        // A null container, or a container without a dispatcher, means the event is not fired and
        // nothing is thrown.
        if (container != null) {
            EventDispatcher ed = container.getEventDispatcher();
            
            if (ed != null) {
                try {
                    ed.fireEvent(sender, evt);
                }
                catch (ReflectionTargetWrapperException e) {
                    // Listener exceptions arrive wrapped by the reflective call. A
                    // RuntimeException cause is rethrown unwrapped, so callers see the listener's
                    // own exception.
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }                    
                    // Any other cause is rethrown wrapped in a RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        }
    }
    
}
