package com.oracle.determinations.interview.util;

import com.oracle.determinations.util.plugins.events.Event;
import com.oracle.determinations.util.plugins.events.EventDispatchContainer;
import com.oracle.determinations.util.plugins.events.EventDispatcher;
import com.oracle.determinations.util.reflection.ReflectionTargetWrapperException;

/**
 * Utility class used to simplify event dispatching. 
 */
public final class EventUtils {

  private EventUtils() {
    // Prevent instance creation.
  }
  
  /**
   * Fires the specified event through the event dispatcher on the given container. If the 
   * container or the dispatcher are null the event is simply ignored.
   * 
   * @param container The EventDispatchContainer that holds the event dispatcher to use.
   * @param event     The event to fire.
   */
  public static void fireEvent(EventDispatchContainer container, Event event) {
    // The container also acts as the sender of the event.
    fireEvent(container, container, event);
  }
  
  /**
   * Fires the specified event through the event dispatcher on the given container. If the 
   * container or the dispatcher are null the event is simply ignored.
   * 
   * @param container The EventDispatchContainer that holds the event dispatcher to use.
   * @param sender    The object that is the source of the event.
   * @param event     The event to fire.
   */
  public static void fireEvent(EventDispatchContainer container, Object sender, Event event) {
    // A null container or dispatcher drops the event silently without raising an error.
    if (container != null) {
      EventDispatcher eventDispatcher = container.getEventDispatcher();
      if (eventDispatcher != null) {
        try {
          // Listener failures arrive wrapped in ReflectionTargetWrapperException and are unwrapped
          // below.
          eventDispatcher.fireEvent(sender, event);
        }
        catch (ReflectionTargetWrapperException e) {
          // Rethrow runtime exceptions raised by the listener; other causes are rethrown wrapped.
          if (e.getCause() instanceof RuntimeException) {
            throw (RuntimeException)e.getCause();
          }
          throw new RuntimeException(e);
        }
      }
    }
  }
  
}
