package com.oracle.determinations.connector.core.servicecloud.exception;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;

import java.io.Serializable;

/**
 * Thrown when a Contact record is not found through input mapping relationships during Interview start.
 */
public class NoAssociatedContactError extends ServiceCloudConnectorError implements Serializable
{
    private static final long serialVersionUID = 1053958845866394640L;

    private static final String MESSAGE_TEMPLATE = "The Interview cannot be started: a Contact associated to '%s' was not found via '%s'";

    String m_InputTableName;
    String m_RelationshipName;

    /**
     * Constructor.
     *
     * @param context the connector context.
     */
    public NoAssociatedContactError (ConnectorContext context)
    {
        // The input mapping is read here for the message and read again for the fields. The two
        // copies match only if getHubTableId and getRelToIdentity return the same value on each
        // call. A null context or mapping throws NullPointerException here. The code is
        // "OPA-RN-5", with no suffix.
        super(ServiceCloudConnectorError.NO_ASSOCIATED_CONTACT_DEFAULT,
              String.format(MESSAGE_TEMPLATE,
                            context.getConnectorMapping().getInputMapping().getHubTableId(),
                            context.getConnectorMapping().getInputMapping().getRelToIdentity())
        );
        m_InputTableName   = context.getConnectorMapping().getInputMapping().getHubTableId();
        m_RelationshipName = context.getConnectorMapping().getInputMapping().getRelToIdentity();
    }

    /**
     * Returns the name of the input table.
     *
     * @return the input table name.
     */
    public String inputTable()
    {
        return m_InputTableName;
    }

    /**
     * Returns the name of the relationship.
     *
     * @return the relationship name.
     */
    public String relationshipName()
    {
        return m_RelationshipName;
    }

}
