package com.oracle.determinations.hub.query;

import com.oracle.determinations.hub.storage.jdbc.DBType;

/**
 * This interface supports custom query value formatter.
 */
public interface QueryValueFormatter
{

    /**
     * This method is used for custom handling of query operators and objects.
     * 
     * @param operator the query operator
     * @param value the value object
     * @param type the data base type
     * @return the formatted value, <code>null</code> if no formatter has been found
     */
    public String format(QueryOperator operator, Object value, DBType type);
}
