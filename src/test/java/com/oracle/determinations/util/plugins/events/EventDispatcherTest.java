package com.oracle.determinations.util.plugins.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.util.plugins.events.handlers.EventHandler;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatchContainer;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationDispatcher;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationUtils;
import com.oracle.determinations.util.reflection.ReflectionTargetWrapperException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EventDispatcherTest
{
	public static class StartEvent implements Event
	{
	}

	public static class RestartEvent extends StartEvent
	{
	}

	public static class StopEvent implements Event
	{
	}

	public interface StartHandler extends EventHandler
	{
		void handleEvent(Object source, StartEvent event);
	}

	public interface StopHandler extends EventHandler
	{
		void handleEvent(Object source, StopEvent event);
	}

	private final List<String> calls = new ArrayList<>();

	private class Both implements StartHandler, StopHandler
	{
		private final String name;

		Both(String name)
		{
			this.name = name;
		}

		public void handleEvent(Object source, StartEvent event)
		{
			calls.add(name + " start " + event.getClass().getSimpleName() + " from " + source);
		}

		public void handleEvent(Object source, StopEvent event)
		{
			calls.add(name + " stop from " + source);
		}
	}

	private EventDispatcher dispatcher()
	{
		Map<Class<?>, Class<?>> map = new HashMap<>();
		map.put(StartEvent.class, StartHandler.class);
		map.put(StopEvent.class, StopHandler.class);
		return new EventDispatcher(map);
	}

	@Test
	void firesToTheHandlersOfTheEventsKindInRegistrationOrder()
	{
		EventDispatcher d = dispatcher();
		d.registerHandler(new Both("a"));
		d.registerHandler((StartHandler) (source, event) -> calls.add("b start"));

		d.fireEvent("engine", new StartEvent());
		d.fireEvent("engine", new StopEvent());
		// an event subclass goes to the handlers of its mapped superclass
		d.fireEvent("engine", new RestartEvent());

		assertEquals(List.of("a start StartEvent from engine", "b start", "a stop from engine", "a start RestartEvent from engine", "b start"), calls);
	}

	@Test
	void deregistersByEventClassOrByHandlerType()
	{
		EventDispatcher d = dispatcher();
		d.registerHandler(new Both("a"));
		d.registerHandler((StopHandler) (source, event) -> calls.add("c stop"));

		d.deregisterHandlers(StopEvent.class);
		d.fireEvent("s", new StopEvent());
		d.fireEvent("s", new StartEvent());
		// "a" still handles the other event
		assertEquals(List.of("a start StartEvent from s"), calls);

		d.registerHandler(new Both("d"));
		d.deregisterHandlers(StartHandler.class);
		calls.clear();
		d.fireEvent("s", new StartEvent());
		assertEquals(List.of(), calls);
	}

	@Test
	void aHandlerFailureReachesTheCallerWrapped()
	{
		EventDispatcher d = dispatcher();
		IllegalStateException failure = new IllegalStateException("handler failed");
		d.registerHandler((StartHandler) (source, event) -> {
			throw failure;
		});
		d.registerHandler((StartHandler) (source, event) -> calls.add("not reached"));

		ReflectionTargetWrapperException ex = assertThrows(ReflectionTargetWrapperException.class, () -> d.fireEvent("s", new StartEvent()));
		assertSame(failure, ex.getCause());
		assertEquals(List.of(), calls);
	}

	public static class Tick implements InstrumentationEvent
	{
	}

	@Test
	void instrumentationPluginsReceiveEventsAndMayStopTheWork()
	{
		InstrumentationDispatcher dispatcher = new InstrumentationDispatcher();
		InstrumentationDispatchContainer container = () -> dispatcher;
		dispatcher.registerInstrumentationPlugin((sender, event) -> calls.add("logged from " + sender));

		InstrumentationUtils.log(container, "batch", new Tick());
		InstrumentationUtils.log(null, new Tick());
		assertEquals(List.of("logged from batch"), calls);

		dispatcher.registerInstrumentationPlugin((sender, event) -> {
			throw new RuntimeException("Too many Batch Assess API calls are already running.");
		});
		assertThrows(RuntimeException.class, () -> InstrumentationUtils.log(container, new Tick()));
	}
}
