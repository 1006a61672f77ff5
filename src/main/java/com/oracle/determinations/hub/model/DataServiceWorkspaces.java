/*
 * Maps data-service ids to the sorted names of their workspaces; the map is filled through the
 * Builder and then queried by id. Builder.add groups names per id in TreeSets, and build hands the
 * same map to the instance without copying it.
 */
package com.oracle.determinations.hub.model;

import java.util.HashMap;
import java.util.SortedSet;
import java.util.TreeSet;

public class DataServiceWorkspaces
{
	HashMap<Integer, SortedSet<String>> lookup;

	public static Builder builder()
	{
		return new Builder();
	}

	private DataServiceWorkspaces(HashMap<Integer, SortedSet<String>> lookup)
	{
		this.lookup = lookup;
	}

	public SortedSet<String> getWorkspacesForDataServiceId(int dsId)
	{
		SortedSet<String> workspaces = lookup.get(dsId);
		if (workspaces == null)
		{
			// An unknown id gets a fresh empty set that is not stored, so adding to that set
			// registers nothing.
			return new TreeSet<>();
		}
		return workspaces;
	}

	public static class Builder
	{
		HashMap<Integer, SortedSet<String>> lookup = new HashMap<>();

		Builder()
		{
			// hide
		}

		/**
		 * Creates the id's set on first use; a repeated workspace name collapses into one entry,
		 * and names come back in natural string order.
		 */
		public Builder add(int dsId, String workspace)
		{
			SortedSet<String> workspaces = lookup.get(dsId);
			if (workspaces == null)
			{
				workspaces = new TreeSet<>();
				lookup.put(dsId, workspaces);
			}
			workspaces.add(workspace);
			return this;
		}

		public DataServiceWorkspaces build()
		{
			return new DataServiceWorkspaces(lookup);
		}
	}
}
