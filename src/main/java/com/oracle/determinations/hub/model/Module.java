/*
 * Mutable record of a module's id, optional name and collection names, exposing the names as a set
 * for collection membership.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.Optional;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 *
 * A module corresponding to a module table entry.
 *
 */
public class Module implements HubCollectionMember
{
    public int id;
    public Optional<String> name;
    public Collection<String> collections;

    public Module(int id, String name) {
        this.id = id;
        this.name = new Optional<String>(name);
    }

    public Module(int id) {
        this.id = id;
    }

    @Override
    public Set<String> getCollectionNames()
    {
        // Builds a new HashSet, so changing the returned set leaves the field alone; a null field
        // gives null, and duplicate names collapse.
        return collections == null ? null : new HashSet<String>(collections);
    }

}
