/*
 * Holds a user's role bits per collection in a map sorted by collection name, plus a running OR of
 * all of them and a hub-admin flag. addCollectionRoles adds bits and setCollectionRoles replaces
 * them; both keep the cumulative bits equal to the OR of every collection's bits. The map is
 * created on first write, so readers treat a null map as no collections.
 */
package com.oracle.determinations.hub.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class HubPermissions
{

	/**
	 * Non-zero only after a write, since only the two role setters change it and both create the
	 * map first.
	 */
	private int cumulativeRoleBits = 0;
	private TreeMap<String, Integer> roleBitsByCollection;
	private boolean hubAdmin;


	public boolean isHubAdmin()
	{
		return hubAdmin;
	}


	public void setHubAdmin(boolean hubAdmin)
	{
		this.hubAdmin = hubAdmin;
	}


	public Set<String> getRoleSet()
	{
		return Role.roleSetForBits(cumulativeRoleBits);
	}


	public Set<String> getRolesForCollection(String collectionName)
	{
		if (roleBitsByCollection == null || !roleBitsByCollection.containsKey(collectionName))
		{
			return Collections.emptySet();
		}

		return Role.roleSetForBits(roleBitsByCollection.get(collectionName));
	}


	public Set<String> getCollectionsSet()
	{
		if (roleBitsByCollection == null)
		{
			return Collections.emptySet();
		}

		return Collections.unmodifiableSortedSet(roleBitsByCollection.navigableKeySet());
	}


	public void addCollectionRoles(String collectionName, int roleBits)
	{
		if (roleBitsByCollection == null)
		{
			roleBitsByCollection = new TreeMap<>();
		}

		// Merges with bits already held: 0b0101 plus 0b0010 stores 0b0111. OR-ing into the
		// cumulative value suffices because this path only adds bits.
		int currentRoles = roleBits;
		if (roleBitsByCollection.containsKey(collectionName))
		{
			currentRoles |= roleBitsByCollection.get(collectionName);
		}

		roleBitsByCollection.put(collectionName, currentRoles);
		cumulativeRoleBits |= currentRoles;
	}


	/*
	 * The TreeMap setter does not add Bit to the existing bits 
	 * and instead sets the bit value for the specific workspace 
	 * and also ensures that it recomputes the cumulative value
	 * of the Bits.
	 * 
	 */
	public void setCollectionRoles(String collectionName, int roleBits)
	{
		if (roleBitsByCollection == null)
		{
			roleBitsByCollection = new TreeMap<>();
		}

		roleBitsByCollection.put(collectionName, roleBits);

		//recompute the cumulative value of the Bits from the
		//roles of all collections.
		int newCumulativeRoles = 0;

		// A full rebuild is needed because replacing bits can remove some, which an OR into the
		// old total could not undo.
		for (Map.Entry<String, Integer> collectionRoles : roleBitsByCollection.entrySet())
		{
			newCumulativeRoles |= collectionRoles.getValue();
		}
		cumulativeRoleBits = newCumulativeRoles;
	}


	Map<String, Integer> allRoleCollections()
	{
		if (roleBitsByCollection == null)
		{
			return Collections.emptyMap();
		}

		return Collections.unmodifiableSortedMap(roleBitsByCollection);
	}


	public boolean hasRole(String roleName)
	{
		return Role.roleBitsContainsRole(cumulativeRoleBits, roleName);
	}


	public boolean hasRoleForWorkspace(String roleName, String workspace)
	{
		Integer workspaceRoleBits = roleBitsByCollection == null ? null : roleBitsByCollection.get(workspace);
		if (workspaceRoleBits == null)
		{
			return false;
		}

		return Role.roleBitsContainsRole(workspaceRoleBits, roleName);
	}


	/**
	 * Matches when any one bit overlaps: bits 0b0110 against a workspace holding 0b0100 give true.
	 * A null workspace tests the union over all collections; an unknown workspace gives false.
	 */
	public boolean matchesAnyRoles(int roleBits, String workspace)
	{
		if (workspace == null)
		{
			return (0 != (cumulativeRoleBits & (roleBits)));
		}
		else
		{
			Integer workspaceRoleBits = roleBitsByCollection == null ? null : roleBitsByCollection.get(workspace);
			if (workspaceRoleBits == null)
			{
				return false;
			}

			return (0 != (workspaceRoleBits & (roleBits)));
		}
	}


	public Set<String> getCollectionsForRole(String roleName)
	{
		int roleBits = Role.bitsForRole(roleName);
		// If the cumulative bits share a bit with the role, some entry was written, so the map is
		// non-null when the loop runs.
		if (roleBits == 0 || ((cumulativeRoleBits & roleBits) == 0))
		{
			return Collections.emptySet();
		}

		SortedSet<String> collections = new TreeSet<>();
		for (Map.Entry<String, Integer> roles : roleBitsByCollection.entrySet())
		{
			if ((roles.getValue() & roleBits) != 0)
			{
				collections.add(roles.getKey());
			}
		}
		return collections;
	}


	public Set<String> getCollectionNames()
	{
		return getCollectionsSet();
	}
}
