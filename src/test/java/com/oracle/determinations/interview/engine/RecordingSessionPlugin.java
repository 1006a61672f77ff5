/*
 * Records the session created, commit and destroyed events it receives by appending their names to
 * one JVM-wide system property. Because system properties are shared across class loaders, a test
 * can read what the plug-in saw even though the plug-in class came from its own loader.
 * getInstance hands each registration a new instance, but all instances write to the same
 * property.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.events.BeforeSessionDestroyedEvent;
import com.oracle.determinations.interview.engine.events.OnCommitEvent;
import com.oracle.determinations.interview.engine.events.OnSessionCreatedEvent;
import com.oracle.determinations.interview.engine.events.handlers.BeforeSessionDestroyedEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnCommitEventHandler;
import com.oracle.determinations.interview.engine.events.handlers.OnSessionCreatedEventHandler;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;

/**
 * A session plug-in for InterviewEngineJobsTest: records the events it receives in a system
 * property (it is loaded from a plug-in directory by its own class loader).
 */
public class RecordingSessionPlugin implements OnSessionCreatedEventHandler, OnCommitEventHandler, BeforeSessionDestroyedEventHandler
{
	/**
	 * The events are listed in arrival order and never cleared here, so a test reading them must
	 * reset the property before it starts.
	 */
	static final String EVENTS = "interview.test.plugin.events";

	public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args)
	{
		return new RecordingSessionPlugin();
	}

	/**
	 * Appends one event name; for example, an unset property followed by "created" and then
	 * "commit" reads "created,commit".
	 */
	private static void record(String event)
	{
		String events = System.getProperty(EVENTS);
		System.setProperty(EVENTS, events == null ? event : events + "," + event);
	}

	public void handleEvent(Object source, OnSessionCreatedEvent event)
	{
		record("created");
	}

	public void handleEvent(Object source, OnCommitEvent event)
	{
		record("commit");
	}

	public void handleEvent(Object source, BeforeSessionDestroyedEvent event)
	{
		record("destroyed");
	}
}
