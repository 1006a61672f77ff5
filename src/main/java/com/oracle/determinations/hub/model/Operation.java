/*
 * Mutable description of an operation: name, type, version and model are fixed at construction,
 * while the database id, state, invoke and status URLs, query parameter names and collection names
 * are set afterwards through setters. The URL pair decides whether the operation counts as
 * registered, and getCollectionNames supplies its collection membership.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.text.StringUtils;

import java.util.Set;

/**
 *
 * Class corresponding to an operation.
 *
 */
public class Operation implements HubCollectionMember
{
    private Integer id = null;  // (optional - set once the entry exists in the database)
    private final String name;
    private final OperationType type;
    private final int version;
    private final String model;
    private OperationState state;
    private String invokeUrl;
    private String statusUrl;
    private Set<String> queryParamNames;
    private Set<String> collectionNames;

    public Operation(String name, OperationType type, OperationState state, int version, String model)
    {
        this.name = name;
        this.type = type;
        this.state = state;
        this.version = version;
        this.model = model;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public boolean hasId()
    {
        return id != null;
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public OperationType getType()
    {
        return type;
    }

    public OperationState getState()
    {
        return state;
    }

    public void setState(OperationState state)
    {
        this.state = state;
    }

    public int getVersion()
    {
        return version;
    }

    public String getModel()
    {
        return model;
    }

    public boolean isRegistered()
    {
        // Both URLs must pass the non-empty check; if either fails, for example when only
        // invokeUrl is set, this returns false.
        return !StringUtils.isEmpty(invokeUrl) && !StringUtils.isEmpty(statusUrl);
    }

    public void setInvokeUrl(String invokeUrl)
    {
        this.invokeUrl = invokeUrl;
    }

    public String getInvokeUrl()
    {
        return invokeUrl;
    }

    public void setStatusUrl(String statusUrl)
    {
        this.statusUrl = statusUrl;
    }

    public String getStatusUrl()
    {
        return statusUrl;
    }

    public boolean hasQueryParamNames()
    {
        // Separates a set that was never assigned (null) from an empty set, which still counts as
        // present.
        return queryParamNames != null;
    }

    public Set<String> getQueryParamNames()
    {
        return this.queryParamNames;
    }

    public void setQueryParamNames(Set<String> queryParamNames)
    {
        // The set is stored as given, not copied, so later changes the caller makes to it show
        // through the getter.
        this.queryParamNames = queryParamNames;
    }
    
    public void setCollectionNames(Set<String> collectionNames)
    {
        this.collectionNames = collectionNames;
    }
    
   

    @Override
    public Set<String> getCollectionNames()
    {
        // Returns the stored reference, or null if setCollectionNames was never called.
        return this.collectionNames; 
    }
}
