package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;

/**
 * Database data access contract.
 */
public interface DatabaseDAO {

    /**
     * Creates new schema in the database
     *
     * @param schemaUser a schema (user) for the new database
     * @throws HubStorageException any error preventing proper execution
     */
    public void createSchema(String schemaUser) throws HubStorageException;

    /**
     * Creates a new user with given {@code userName}, {@code schemaName} using {@code password}.
     *
     * @param userName   a name of the user
     * @param password   a password of the new user
     * @param schemaName a schema name
     * @throws HubStorageException any error preventing proper execution
     */
    public void createUser(String userName, String password, String schemaName) throws HubStorageException;

    /**
     * Checks does schema in the database with given {@code dbSchema} exist.
     * @param dbSchema a name of the schema to be tested
     * @return <code>true</code> if the schema already exists, <code>false</code> otherwise
     * @throws HubStorageException any error preventing proper execution
     */
    public boolean checkSchemaExists(String dbSchema) throws HubStorageException;

    /**
     * Checks does the database with given {@code schema} contain Ampere tables with the provided {@code prefix}.
     * @param schema a name of the schema to be tested
     * @param prefix a prefix used with Ampere hub tables
     * @return <code>true</code> if the schema already contains created Ampere tables, <code>false</code> otherwise
     * @throws HubStorageException any error preventing proper execution
     */
    public boolean checkTablesExist(String schema, String prefix) throws HubStorageException;

    /**
     * Drops database for given {@code schema} and drops Hub installation user with given {@code user}.
     * @param schema a name of the schema to be tested
     * @param user   a user to be dropped
     * @throws HubStorageException any error preventing proper execution
     */
    public void dropDatabase(String schema, String user) throws HubStorageException;
}
