package com.oracle.determinations.util.monitoring;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Registry of monitoring events, grouped in watch groups that can be switched on and off. It
 * keeps the declarations and the active groups in memory; nothing is published outside the
 * process.
 */
public final class Reporting
{
	/** Declared events. */
	public static final Reporting INSTANCE = new Reporting();
	/** Notifications: which watch groups are active. */
	public static final Reporting NOTIFICATION_INSTANCE = new Reporting();

	private final Map<String, Map<String, String>> events = new LinkedHashMap<String, Map<String, String>>();
	private final Set<String> activeGroups = new HashSet<String>();
	private boolean registered;

	private Reporting() {}

	/**
	 * Declares an event of the watch group, with its description. Declaring it again replaces the
	 * description.
	 */
	public synchronized void declareEvent(String watchGroup, String event, String description)
	{
		Map<String, String> group = events.get(watchGroup);
		if (group == null)
		{
			group = new LinkedHashMap<String, String>();
			events.put(watchGroup, group);
		}
		group.put(event, description);
	}

	public synchronized void activateWatchGroup(String watchGroup)
	{
		activeGroups.add(watchGroup);
	}

	public synchronized void deactivateWatchGroup(String watchGroup)
	{
		activeGroups.remove(watchGroup);
	}

	public synchronized boolean isWatchGroupActive(String watchGroup)
	{
		return activeGroups.contains(watchGroup);
	}

	/** The events declared in the watch group, event name to description. */
	public synchronized Map<String, String> getEvents(String watchGroup)
	{
		Map<String, String> group = events.get(watchGroup);
		return group == null ? Collections.<String, String>emptyMap() : new LinkedHashMap<String, String>(group);
	}

	/** Marks the declarations as complete; calling it again has no further effect. */
	public synchronized void register()
	{
		registered = true;
	}

	public synchronized boolean isRegistered()
	{
		return registered;
	}
}
