/*
 * Reports the database server's maximum chunk size and fixes a ceiling for MySQL packets.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;

public interface DbServerDAO {
    public static final int MYSQL_MAX_ALLOWED_PACKET_CEILING = 8300000;
    int getMaxChunkSize() throws HubStorageException;
}
