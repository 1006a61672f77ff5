package com.oracle.determinations.util.plugins.events;

import com.oracle.determinations.util.plugins.events.handlers.EventHandler;
import com.oracle.determinations.util.reflection.ReflectionTargetWrapperException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Delivers events to registered handlers. The dispatcher is built with a map from each event class
 * to the handler interface for it; that interface declares <code>handleEvent(Object source,
 * EventClass event)</code>. A handler is registered for every event whose handler interface it
 * implements; firing an event calls that method on each of its handlers, in the order they were
 * registered.
 */
public class EventDispatcher
{
	private final Map<Class<?>, Class<?>> eventsAgainstHandlers;

	/** The registered handlers of each handler interface, in registration order. */
	private final Map<Class<?>, List<EventHandler>> handlers = new ConcurrentHashMap<Class<?>, List<EventHandler>>();

	/**
	 * @param eventsAgainstHandlers event class to the handler interface that receives it
	 */
	public EventDispatcher(Map<Class<?>, Class<?>> eventsAgainstHandlers)
	{
		this.eventsAgainstHandlers = eventsAgainstHandlers;
	}

	/**
	 * Adds a handler for every event whose handler interface it implements. A handler registered
	 * twice is called once.
	 */
	public void registerHandler(EventHandler handler)
	{
		if (handler == null)
		{
			return;
		}

		for (Class<?> handlerClass : new HashSet<Class<?>>(eventsAgainstHandlers.values()))
		{
			if (handlerClass.isInstance(handler))
			{
				List<EventHandler> list = handlers.computeIfAbsent(handlerClass, c -> new CopyOnWriteArrayList<EventHandler>());

				if (!list.contains(handler))
				{
					list.add(handler);
				}
			}
		}
	}

	/**
	 * Removes handlers. Given an event class of this dispatcher, its handlers no longer receive
	 * that event; given a handler type, every handler of that type is removed from all events.
	 */
	public void deregisterHandlers(Class<?> eventOrHandlerClass)
	{
		Class<?> handlerClass = eventsAgainstHandlers.get(eventOrHandlerClass);

		if (handlerClass != null)
		{
			handlers.remove(handlerClass);
			return;
		}

		for (List<EventHandler> list : handlers.values())
		{
			List<EventHandler> remove = new ArrayList<EventHandler>();

			for (EventHandler handler : list)
			{
				if (eventOrHandlerClass.isInstance(handler))
				{
					remove.add(handler);
				}
			}

			list.removeAll(remove);
		}
	}

	/**
	 * Calls the handleEvent method of every registered handler of the event's kind. An exception
	 * thrown by a handler stops the dispatch and is rethrown wrapped in a
	 * {@link ReflectionTargetWrapperException}.
	 *
	 * @param sender the object firing the event, handed to the handlers as their source
	 * @param event the event
	 */
	public void fireEvent(Object sender, Event event)
	{
		if (event == null)
		{
			return;
		}

		Class<?> handlerClass = findHandlerClass(event.getClass());

		if (handlerClass == null)
		{
			return;
		}

		Method method = findHandleMethod(handlerClass, event.getClass());

		if (method == null)
		{
			throw new IllegalStateException("Handler type " + handlerClass.getName() + " declares no handleEvent(Object, "
					+ event.getClass().getName() + ")");
		}

		List<EventHandler> list = handlers.get(handlerClass);

		if (list == null)
		{
			return;
		}

		for (EventHandler handler : list)
		{
			try
			{
				method.invoke(handler, sender, event);
			}
			catch (InvocationTargetException ex)
			{
				throw new ReflectionTargetWrapperException(ex.getCause());
			}
			catch (IllegalAccessException ex)
			{
				throw new ReflectionTargetWrapperException("Cannot call " + method + " on " + handler.getClass().getName(), ex);
			}
		}
	}

	/**
	 * The handler interface mapped to the event class, or else to its nearest superclass or
	 * interface that is mapped.
	 */
	private Class<?> findHandlerClass(Class<?> eventClass)
	{
		for (Class<?> c = eventClass; c != null; c = c.getSuperclass())
		{
			Class<?> handlerClass = eventsAgainstHandlers.get(c);

			if (handlerClass != null)
			{
				return handlerClass;
			}

			for (Class<?> i : c.getInterfaces())
			{
				Class<?> found = findHandlerClass(i);

				if (found != null)
				{
					return found;
				}
			}
		}

		return null;
	}

	private static Method findHandleMethod(Class<?> handlerClass, Class<?> eventClass)
	{
		Method best = null;

		for (Method m : handlerClass.getMethods())
		{
			Class<?>[] params = m.getParameterTypes();

			if ("handleEvent".equals(m.getName()) && params.length == 2 && params[1].isAssignableFrom(eventClass))
			{
				// the most specific event parameter wins
				if (best == null || best.getParameterTypes()[1].isAssignableFrom(params[1]))
				{
					best = m;
				}
			}
		}

		if (best != null)
		{
			best.setAccessible(true);
		}

		return best;
	}
}
