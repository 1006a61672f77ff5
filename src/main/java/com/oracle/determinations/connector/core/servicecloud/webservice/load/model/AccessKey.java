package com.oracle.determinations.connector.core.servicecloud.webservice.load.model;

/**
 * Instances of this class represents the primary key used to read data from the service cloud database.
 * Four choices are supported;
 * 1. InputWithAssociatedContact - uses an primary key identifying a row in the Input table in the RN database as well as a foreign key pointing to the contact
 * 2. InputOnly - uses an primary key identifying a row in the Input table in the RN database. Primary key MUST be embedded within a session context available elsewhere
 * 3. ContactOnly - uses an primary key identifying the information on the contact of interest. Primary key MUST be embedded within a session context available elsewhere.
 * 4. AccountOnly - uses the agent login to identify the account of interest.
 * 
 */
public class AccessKey {
    public String inputPKName; // name of the primary key in the input table
    public String inputFKName; // name of a foreign key in the input table pointing to the contact table
    public String identityPKName; // name of the primary key in the contact table
    /**
     * Decides which names the FROM clause reads: InputWithAssociatedContact uses inputPKName and
     * inputFKName, InputOnly uses inputPKName, and ContactOnly and AccountOnly use identityPKName.
     * A null value fails at the switch with a NullPointerException.
     */
    public KeyType keyType; // the choice of the key type used to partition the data to be returned
    
    /**
     * The various key types supported by this adapter
     */
    public enum KeyType {
        InputWithAssociatedContact, // uses an primary key identifying a row in the Input table in the RN database as well as a foreign key pointing to the contact 
        InputOnly, // uses an primary key identifying a row in the Input table in the RN database. Primary key MUST be embedded within a session context available elsewhere. 
        ContactOnly, // uses an primary key identifying the information on the contact of interest. Primary key MUST be embedded within a session context available elsewhere. 
        /**
         * The agent login is compared as a quoted string against identityPKName, and permanently
         * disabled accounts are excluded.
         */
        AccountOnly // uses the agent_login to identify the account of interest
    };
   
}
