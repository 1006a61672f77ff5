/*
 * Declares storage for SSL private keys and their SSLCertificateMetadata: adding and updating a
 * key under a string id, reading the key or its metadata by numeric id or alias, reading metadata
 * by SHA-256 value, listing all keys or all metadata as maps, deleting by id, and reporting the
 * last change as DataServiceMeta. Every method can throw HubStorageException.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;

import java.util.Map;

public interface SSLPrivateKeyDAO {
    int addPrivateKey(String privateKeyId, SSLCertificateMetadata certificateMetadata) throws HubStorageException;
    void updatePrivateKey(String privateKeyId, SSLCertificateMetadata certificateMetadata) throws HubStorageException;
    String getPrivateKeyById(int id) throws HubStorageException;
    String getPrivateKeyByAlias(String alias) throws HubStorageException;
    SSLCertificateMetadata getPrivateKeyMetadataById(int id) throws HubStorageException;
    SSLCertificateMetadata getPrivateKeyMetadataBySHA256(String sha256) throws HubStorageException;
    SSLCertificateMetadata getPrivateKeyMetadataByAlias(String alias) throws HubStorageException;
    Map<String, String> getAllPrivateKeys() throws HubStorageException;
    Map<Integer, SSLCertificateMetadata> getAllPrivateKeyMetadata() throws HubStorageException;
    void deletePrivateKey(int id) throws HubStorageException;
    DataServiceMeta lastUpdate() throws HubStorageException;
}
