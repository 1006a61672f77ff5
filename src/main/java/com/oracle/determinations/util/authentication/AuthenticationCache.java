package com.oracle.determinations.util.authentication;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe cache of authentication answers by key. Expired entries are still returned (callers
 * check {@link AuthenticationInfo#isExpired()}), and are dropped when new entries are added.
 */
public class AuthenticationCache
{
	private final Map<String, AuthenticationInfo> entries = new ConcurrentHashMap<String, AuthenticationInfo>();

	public AuthenticationInfo get(String key)
	{
		return entries.get(key);
	}

	public void put(String key, AuthenticationInfo info)
	{
		purgeExpired();
		entries.put(key, info);
	}

	public void remove(String key)
	{
		entries.remove(key);
	}

	public void clear()
	{
		entries.clear();
	}

	public int size()
	{
		return entries.size();
	}

	private void purgeExpired()
	{
		for (Iterator<AuthenticationInfo> it = entries.values().iterator(); it.hasNext();)
		{
			if (it.next().isExpired())
			{
				it.remove();
			}
		}
	}
}
