package com.oracle.determinations.connector.core.servicecloud.webservice.load;

import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.model.QueryObject;

import java.util.HashMap;

/**
 * One ROQL query of a dynamic data load: the rows of an entity's table, selected with the columns
 * that TableDataParser reads (This_ID, Parent_ID and a column per mapped field).
 */
public final class ROQLQuery
{
    private final EntityMapping mapping;
    private final String roql;
    private final boolean deflattened;
    /** For a seed data query: the query of the identity or input data and its column aliases. */
    private final QueryObject seedQuery;
    private final HashMap<String, String> aliases;

    public ROQLQuery(EntityMapping mapping, String roql, boolean deflattened)
    {
        this.mapping = mapping;
        this.roql = roql;
        this.deflattened = deflattened;
        this.seedQuery = null;
        this.aliases = null;
    }

    /**
     * A query of the seed data (identity or input mapping), with the aliases under which its
     * columns hold the attributes' values.
     */
    ROQLQuery(QueryObject seedQuery, HashMap<String, String> aliases)
    {
        this.mapping = null;
        this.roql = seedQuery.getQueryText();
        this.deflattened = seedQuery.getIsDeflattened();
        this.seedQuery = seedQuery;
        this.aliases = aliases;
    }

    QueryObject getSeedQuery()
    {
        return seedQuery;
    }

    HashMap<String, String> getAliases()
    {
        return aliases;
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
