package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.EntityMapping;

/**
 * One ROQL query of a dynamic data load: the rows of an entity's table, selected with the columns
 * that TableDataParser reads (This_ID, Parent_ID and a column per mapped field).
 */
public final class ROQLQuery
{
    private final EntityMapping mapping;
    private final String roql;
    private final boolean deflattened;

    public ROQLQuery(EntityMapping mapping, String roql, boolean deflattened)
    {
        this.mapping = mapping;
        this.roql = roql;
        this.deflattened = deflattened;
    }

    /** The entity whose rows the query loads. */
    public EntityMapping getMapping()
    {
        return mapping;
    }

    /**
     * Whether the query only fills in flattened fields of rows that another query loaded.
     */
    public boolean isDeflattened()
    {
        return deflattened;
    }

    public String toROQL()
    {
        return roql;
    }
}
