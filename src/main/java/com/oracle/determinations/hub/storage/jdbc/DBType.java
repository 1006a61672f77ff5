package com.oracle.determinations.hub.storage.jdbc;

/**
 * Enumeration that stores database related information for supported RDBMS/JDBC approaches.
 */
public enum DBType
{
    ORACLE ("jdbc:oracle:"),
    MYSQL ("jdbc:mysql:"),
    HSQL ("jdbc:hsqldb:");

    private final String jdbcPrefix;

    private DBType(String jdbcPrefix)
    {
        this.jdbcPrefix = jdbcPrefix;
    }

    /**
     * Returns true if this database type is MySQL compatible.
     */
    public boolean isMySQLCompatible()
    {
        // Every non-Oracle type, HSQL included, counts as MySQL compatible.
        return this != ORACLE;
    }

    /**
     * Returns true if this database type is Oracle compatible.
     */
    public boolean isOracleCompatible()
    {
        return this == ORACLE;
    }

    /**
     * Tries to detect the database type from the following sources on the provided JDBC connection string:
     * <ul>
     * <li>JDBC Prefix</li>
     * </ul>
     * 
     * @return The database type that has been found
     * @throws IllegalArgumentException If the database type was not found
     */
    public static DBType extractFromJDBCConnectionString(String jdbcConnectionString) throws IllegalArgumentException
    {
        // Check JDBC prefix
        if (jdbcConnectionString!=null && jdbcConnectionString.trim().length()>0)
        {
            for (DBType value : DBType.values())
            {
                // Case-sensitive match on the untrimmed string, so leading whitespace or an
                // upper-case prefix finds no type. The prefixes do not overlap, so declaration
                // order does not matter.
                if (jdbcConnectionString.startsWith(value.jdbcPrefix))
                {
                    return value;
                }

            }
        }

        // Reached for null, blank or unmatched strings.
        throw new IllegalArgumentException("Unknown prefix in JDBC connection string: " + jdbcConnectionString);
    }
}
