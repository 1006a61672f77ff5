package com.oracle.determinations.connector.core.integration.mapping;

/**
 * The data of one integration operation: the global object it sends (request) and the one it
 * receives (response); either may be absent.
 */
public class OperationModel
{
    private final String name;
    private final OperationEntity request;
    private final OperationEntity response;

    public OperationModel(String name, OperationEntity request, OperationEntity response)
    {
        this.name = name;
        this.request = request;
        this.response = response;
    }

    public String getName()
    {
        return name;
    }

    public OperationEntity getRequest()
    {
        return request;
    }

    public OperationEntity getResponse()
    {
        return response;
    }

    public boolean hasRequest()
    {
        return request != null;
    }

    public boolean hasResponse()
    {
        return response != null;
    }
}
