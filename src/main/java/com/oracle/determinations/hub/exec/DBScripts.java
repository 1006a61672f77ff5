package com.oracle.determinations.hub.exec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Defining an interface for location of the database scripts.
 *
 */
public interface DBScripts
{
	/**
	 * This is the location for the upgrade scripts common to both cloud and private cloud
	 */
	public static final String COMMON_UPGRADE_LOCATION = "sql/upgrade";

	/**
	 * This is the location for the upgrade scripts specific to cloud
	 */
	public static final String SC_UPGRADE_LOCATION = "sql/cloud/upgrade";

	/**
	 * This is the location for the upgrade scripts specific to private cloud
	 */
	public static final String PC_UPGRADE_LOCATION = "sql/private_cloud/upgrade";
	
	/**
	 * Gets the script to create the database objects for the platform
	 * and returns this by writing to the output stream
	 * @param os the stream the script is written to
	 */
	public void getCreateSchemaStream(ByteArrayOutputStream os) throws IOException;
	
	/**
	 * Gets the script to update the database objects for the platform
	 * and returns this by writing to the output stream
	 * @param os the stream the script is written to
	 */
	public void getUpdateSchemaStream(ByteArrayOutputStream os, String fromVersion, String toVersion) throws IOException;
	
	/**
	 * Gets the script to drop the database schema for the platform
	 * and returns this by writing to the output stream
	 * @param os the stream the script is written to
	 */
	public void getDropSchemaStream(ByteArrayOutputStream os) throws IOException;
	
	/**
	 * Gets the script to create demo feature sets
	 * and returns this by writing to the output stream
	 * @param os the stream the script is written to
	 */
	public void getDemoFeatureSetStream(ByteArrayOutputStream os) throws IOException;
}
