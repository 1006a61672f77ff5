package com.oracle.determinations.hub.model;

import java.util.EnumSet;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Fields are final, but getDefaultChannels returns the stored EnumSet itself, so changes made by
 * callers reach this collection.
 */
public final class HubCollection {
    private final int m_Id;
    private final String m_Name;
    private final String m_Description;
    private final int m_Status;
    private final boolean defaults_can_override;
    private final EnumSet<DeploymentChannel> default_channels;
    private final int m_EnvironmentId;
    
    /**
     * These are the only codes that statusTextForCode, and therefore toString, accepts.
     */
    public final static int STATUS_ENABLED = 0;
    public final static int STATUS_DISABLED = 1;
    public final static int STATUS_DELETED = 2;

	/**
	 * Builds a collection that has no id yet, marked by -1. Deployments may override its defaults,
	 * and the default channel is INTERVIEW alone.
	 */
	public HubCollection(String name, String description, int status, int environmentId)
    {
        super();
        m_Id = -1;
        m_Name = Objects.requireNonNull(name, "Name must be non-null");
        m_Description = description;
        m_Status = status;
        m_EnvironmentId = environmentId;
        this.defaults_can_override = true;
        this.default_channels = EnumSet.of(DeploymentChannel.INTERVIEW);
    }
    
    public HubCollection(String name, String description, int status)
    {
    	// Environment 1 is the default.
    	this(name, description, status, 1);
    }
    

    /**
     * Creates a new collection out of the given data.
     *
     * @param id the new collection's unique id.
     * @param name
     *            the new collection's name.
     * @param description
     *            the new collection's description.
     * @param status
     *            the new collection's status.
     * @param defaults_can_override
     * 			  whether this collections deployments are allowed to
     * 			  overwrite the collection defaults for the activated
     * 			  channels.
     * @param default_channels
     * 			  the collection defaults for the activated
     * 			  channels if the overwriting of the default
     * 			  activated channels is disabled.
     * @param environmentId
     * 			  the environment id the new collection belongs to.
     */
    public HubCollection(int id, String name, String description, int status, boolean defaults_can_override, EnumSet<DeploymentChannel> default_channels, int environmentId) {
        m_Id = id;
        m_Name = Objects.requireNonNull(name, "Name must be non-null");
        m_Description = description;
        m_Status = status;
        m_EnvironmentId = environmentId;
        this.defaults_can_override = defaults_can_override;
        // The set is stored as given, without a copy or a null check.
        this.default_channels = default_channels;
    }
    
    /**
     * Creates a new collection out of the given data.
     * 
     * @param id
     *            the new collection's unique id.
     * @param name
     *            the new collection's name.
     * @param description
     *            the new collection's description.
     * @param status
     *            the new collection's status.
     */
    public HubCollection(int id, String name, String description, int status) {
    	// Uses the same defaults as the constructors that take no id: overriding allowed,
    	// INTERVIEW, and environment 1.
    	this(id, name, description, status, true, EnumSet.of(DeploymentChannel.INTERVIEW), 1);
    }

    /**
     * Gets the collection's unique id.
     *
     * @return the collection's unique id.
     */
    public int getId() {
        return m_Id;
    }

    /**
     * Gets the name of this collection.
     *
     * @return the name of this collection.
     */
    public String getName() {
        return m_Name;
    }

    /**
     * Gets the description of this collection.
     *
     * @return the description of this collection.
     */
    public String getDescription() {
        return m_Description;
    }

    /**
     * Gets the current status of this collection.
     *
     * @return the current status of this collection.
     */
    public int getStatus() {
        return m_Status;
    }
    
    /**
     * Gets the environment of the collection.
     * 
     * @return the current environment of the collection.
     */
    public int getEnvironmentId() {
    	return m_EnvironmentId;
    }
    
    /**
     * Gets the overwritable status of the default activated channels.
     * 
     * @return if this collections deployments can overwrite the collection defaults.
     */
    public boolean defaultsCanOverride() {
    	return defaults_can_override;
    }
    
    /**
     * Gets the set of default activated channels.
     * 
     * @return the collection defaults for the activated channels if the overwriting of the default activated channels is disabled.
     */
    public EnumSet<DeploymentChannel> getDefaultChannels() {
    	return default_channels;
    }

    /**
     * Compares two collection-objects for value-equality.
     *
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        // Equality uses only id, status, name and description. Environment, the override flag and
        // the default channels are ignored. Two unsaved collections (id -1) with the same name,
        // description and status are equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HubCollection hubCollection = (HubCollection) o;

        if (m_Id != hubCollection.m_Id) return false;
        if (m_Status != hubCollection.m_Status) return false;
        if (!m_Name.equals(hubCollection.m_Name)) return false;
        return m_Description == null ? hubCollection.m_Description == null
                : m_Description.equals(hubCollection.m_Description);
    }

    /**
     * Gets a hashcode value for this collection.
     *
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal collections hash alike. The description
        // may be null.
        int result = m_Id;
        result = 31 * result + m_Name.hashCode();
        result = 31 * result + Objects.hashCode(m_Description);
        result = 31 * result + m_Status;
        return result;
    }

    /**
     * Builds a sorted set of names from a sequence of collections.
     *
     * @param hubCollections a sequence of collections to get names from.
     * @return a sorted set of all names.
     */
    public static SortedSet<String> namesFromHubCollections(final Iterable<HubCollection> hubCollections) {
        // TreeSet gives alphabetical order and merges duplicate names. Its natural ordering
        // rejects null, which is why null names are skipped.
        final TreeSet<String> names = new TreeSet<>();
        for (HubCollection hubCollection : hubCollections) {
            final String name = hubCollection.getName();
            if (name != null) names.add(name);
        }
        return names;
    }
    
    public static String statusTextForCode(int code) {
    	switch (code) {
    	case STATUS_ENABLED: return "enabled";
    	case STATUS_DISABLED: return "disabled";
    	case STATUS_DELETED: return "deleted";
    	// Any status other than 0, 1 or 2 throws.
    	default: throw new IllegalArgumentException("unknown status code: " + code); 
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Goes through statusTextForCode, so a collection with an unknown status code throws from
        // toString.
        return "HubCollection { id = "
                + m_Id
                + ", name = '"
                + m_Name
                + '\''
                + ", description = '"
                + m_Description
                + '\''
                + ", status = "
                + statusTextForCode(m_Status)
                + '}';
    }
}
