/*
 * Declares storage for trusted certificates held as Base64 strings, each paired with
 * SSLCertificateMetadata that can be found by int id, SHA-256 fingerprint or alias.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import java.util.Map;

/**
 * Storage of the trusted SSL public certificates (Base64 DER) and their metadata.
 */
public interface SSLPublicCertificateDAO {

    /**
     * Returns an int, the kind of certificateId that the by-id getters and deleteCertificate take.
     */
    int addCertificate(String certificateB64, SSLCertificateMetadata metadata) throws HubStorageException;

    /**
     * Takes no id, so the certificate and metadata arguments are all that select what is updated.
     */
    void updateCertificate(String certificateB64, SSLCertificateMetadata metadata) throws HubStorageException;

    String getCertificateById(int certificateId) throws HubStorageException;

    SSLCertificateMetadata getCertificateMetadataById(int certificateId) throws HubStorageException;

    SSLCertificateMetadata getCertificateMetadataBySHA256(String fingerprint) throws HubStorageException;

    SSLCertificateMetadata getCertificateMetadataByAlias(String alias) throws HubStorageException;

    /**
     * Certificates come back as a String-to-String map, while metadata is keyed by the Integer id.
     */
    Map<String, String> getAllCertificates() throws HubStorageException;

    Map<Integer, SSLCertificateMetadata> getAllCertificateMetadata() throws HubStorageException;

    void deleteCertificate(int certificateId) throws HubStorageException;

    /**
     * Returns a DataServiceMeta rather than a plain date.
     */
    DataServiceMeta lastUpdate() throws HubStorageException;
}
