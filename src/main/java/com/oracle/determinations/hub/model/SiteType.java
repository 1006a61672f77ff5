/*
 * Fixed list of site kinds, each with a numeric id; fromId maps an id back to its constant and
 * throws for any unknown id.
 */
package com.oracle.determinations.hub.model;

public enum SiteType
{
    PRODUCTION  (0),
    TEST        (1),
    DEVELOPMENT (2);
    
    public  final   int id;

    private SiteType(int id)
    {
        this.id = id;
    }

    public static SiteType fromId(int id)
    {
        for (SiteType t : values())
        {
            if (t.id == id)
                return t;
        }
        throw new IllegalArgumentException("No SiteType instance found for id '" + id + "'");
    }
    
}
