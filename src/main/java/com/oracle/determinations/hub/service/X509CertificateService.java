/*
 * Keeps the trusted public certificates held by the certificate DAO and exposes them as a
 * KeyStore, as parsed X509Certificate objects, or as stored text and metadata. Each create, update
 * and delete first asserts a permission, then rejects duplicates or writes through the DAO.
 * Afterwards a finally block refreshes the live-connection trust store, sends a memcached change
 * message when memcached is enabled, and pushes certificates to the runtime configuration service.
 * That finally block also runs when the permission check or a duplicate check throws. The metadata
 * getters only assert VIEW or LIST permission and return what the DAO returns.
 */
package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.CertificateAliasException;
import com.oracle.determinations.hub.exception.DuplicateCertificateException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.runtime.livecache.LiveConnectionCacheManager;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.util.security.SSLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class X509CertificateService {
    /**
     * Used by getAllCertificates to warn about stored entries that cannot be parsed.
     */
    public static final Logger log = LogManager.getLogger(X509CertificateService.class);

    private final SSLPublicCertificateDAO publicCertificateDAO;
    private final PermissionService permissions;
    /**
     * May be null, since the constructor does not require it; null skips the memcached change
     * message after each write.
     */
    private final MemcachedDAO memcachedDAO;
    /**
     * May be null; null skips pushing updated certificates to the runtime configuration.
     */
    private final RuntimeConfigurationService runtimeConfigurationService;
    
    public X509CertificateService(SSLPublicCertificateDAO publicCertificateDAO, PermissionService permissions, MemcachedDAO memcachedDAO, RuntimeConfigurationService runtimeConfigurationService) {
        this.publicCertificateDAO = Objects.requireNonNull(publicCertificateDAO);
        this.permissions = Objects.requireNonNull(permissions);
        this.memcachedDAO = memcachedDAO;
        this.runtimeConfigurationService = runtimeConfigurationService;
    }

    /**
     * Builds the store from every stored certificate, keyed by alias, with no permission check.
     * The four checked key-store and parsing exceptions are wrapped in HubServiceException with
     * the cause's message appended.
     */
    public KeyStore createTrustStore() throws HubRuntimeException {
        try {
            Map<String, String> certStr = publicCertificateDAO.getAllCertificates();
            return SSLUtils.createTrustStore(certStr);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            throw new HubServiceException("Cannot create keystore - " + e.getMessage(), e);
        }
    }
    
    /**
     * Returns the value from addCertificate. The fingerprint is checked before the alias, so a
     * certificate that clashes on both reports DuplicateCertificateException rather than the alias
     * error.
     */
    public int createCertificateForBase64(String certBase64, SSLCertificateMetadata metadata, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        try {
            // Runs first, so an unauthorised caller triggers no DAO lookups; the refresh in
            // finally still runs.
            permissions.assertPermission(ctx, SecuredOperation.CREATE_CERTIFICATE);
            String fingerprint = metadata.getSha256Fingerprint();
            if (publicCertificateDAO.getCertificateMetadataBySHA256(fingerprint) != null)
                throw new DuplicateCertificateException(fingerprint);
            if (publicCertificateDAO.getCertificateMetadataByAlias(metadata.getAlias()) != null) {
                throw new CertificateAliasException(metadata.getAlias(), "DuplicateAliasError");
            }
            return publicCertificateDAO.addCertificate(certBase64, metadata);
        } finally {
            LiveConnectionCacheManager.refreshCacheForTrustStore(ServiceLocator.getInstance());
            if (memcachedDAO != null && memcachedDAO.isEnabled()) {
                memcachedDAO.sendSSLCertificateMetaChangeMessageAsync();
            }
            if (runtimeConfigurationService != null) {
            	runtimeConfigurationService.pushUpdatedCertificates();
            }
        }
    }
    
    /**
     * An existing fingerprint or alias is allowed only when it belongs to the record being
     * updated. For example, if metadata has id 7 and the fingerprint matches the record with id 7,
     * the update proceeds; if it matches id 9, DuplicateCertificateException is thrown.
     */
    public void updateCertificate(String certBase64, SSLCertificateMetadata metadata, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        try {
            permissions.assertPermission(ctx, SecuredOperation.UPDATE_CERTIFICATE);
            Integer certificateId = metadata.getCertificateId();
            String fingerprint = metadata.getSha256Fingerprint();
            SSLCertificateMetadata metadataBySHA256 = publicCertificateDAO.getCertificateMetadataBySHA256(fingerprint);
            // If metadata carries a null id, equals(null) is false, so any existing match counts
            // as a duplicate.
            if (metadataBySHA256 != null && !metadataBySHA256.getCertificateId().equals(certificateId))
                throw new DuplicateCertificateException(fingerprint);
            SSLCertificateMetadata metadataByAlias = publicCertificateDAO.getCertificateMetadataByAlias(metadata.getAlias());
            if(metadataByAlias != null && !metadataByAlias.getCertificateId().equals(certificateId)) {
                throw new CertificateAliasException(metadata.getAlias(), "DuplicateAliasError");
            }
            publicCertificateDAO.updateCertificate(certBase64, metadata);
        } finally {
            LiveConnectionCacheManager.refreshCacheForTrustStore(ServiceLocator.getInstance());
            if (memcachedDAO != null && memcachedDAO.isEnabled()) {
                memcachedDAO.sendSSLCertificateMetaChangeMessageAsync();
            }
            if (runtimeConfigurationService != null) {
            	runtimeConfigurationService.pushUpdatedCertificates();
            }
        }
    }
    
    /**
     * Passes the id straight to the DAO with no existence check here; the cache refresh and
     * notifications follow in finally as for create and update.
     */
    public void deleteCertificateById(int certId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        try {
            permissions.assertPermission(ctx, SecuredOperation.DELETE_CERTIFICATE);
            publicCertificateDAO.deleteCertificate(certId);
        } finally {
            LiveConnectionCacheManager.refreshCacheForTrustStore(ServiceLocator.getInstance());
            if (memcachedDAO != null && memcachedDAO.isEnabled()) {
                memcachedDAO.sendSSLCertificateMetaChangeMessageAsync();
            }
            if (runtimeConfigurationService != null) {
            	runtimeConfigurationService.pushUpdatedCertificates();
            }
        }
    }
    
    /**
     * No permission check. Each entry's parse result is looked at separately; entries that fail to
     * parse are logged and skipped, so the map can hold fewer aliases than are stored.
     */
    public Map<String, X509Certificate> getAllCertificates() throws HubRuntimeException {
        Map<String, String> certStr = publicCertificateDAO.getAllCertificates();
        Map<String, X509Certificate> certificateMap = new HashMap<>();
        for (Map.Entry<String, String> certEntry : certStr.entrySet()) {
            String alias = certEntry.getKey();
            try {
                // ISO_8859_1 maps each char in the range 0 to 255 to the single byte of the same
                // value, so the stored string becomes bytes unchanged. Only the first certificate
                // parsed from an entry is kept.
                List<X509Certificate> certs = SSLUtils.createX509CertsFromBuffers(new ByteBuffer[] { ByteBuffer.wrap(certEntry.getValue().getBytes(StandardCharsets.ISO_8859_1)) });
                if (!certs.isEmpty()) {
                    certificateMap.put(alias, certs.get(0));
                }
            } catch (IOException | CertificateException e) {
                log.warn("X509 certificate cannot be loaded - " + e.getMessage(), e);
            }
        }
        return certificateMap;
     }

    /**
     * Returns the DAO's stored text for the id unchanged.
     */
    public String getCertificateBase64ById(int certId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        String certificate = publicCertificateDAO.getCertificateById(certId);
        return certificate;
    }
    
    public SSLCertificateMetadata getCertificateMetadataById(int certId, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        SSLCertificateMetadata certStr = publicCertificateDAO.getCertificateMetadataById(certId);
        return certStr;
    }
    
    public SSLCertificateMetadata getCertificateMetadataBySHA256(String sha256, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        SSLCertificateMetadata certStr = publicCertificateDAO.getCertificateMetadataBySHA256(sha256);
        return certStr;
    }
    
    public SSLCertificateMetadata getCertificateMetadataByAlias(String alias, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.VIEW_CERTIFICATE);
        SSLCertificateMetadata certStr = publicCertificateDAO.getCertificateMetadataByAlias(alias);
        return certStr;
    }
    
    /**
     * Copies the DAO's values into a new list, so the sort by COMPARE_BY_ID does not touch the
     * DAO's map.
     */
    public List<SSLCertificateMetadata> getAllCertificateMetadata(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
        permissions.assertPermission(ctx, SecuredOperation.LIST_CERTIFICATE_METADATA);
        Map<Integer, SSLCertificateMetadata> certMap = publicCertificateDAO.getAllCertificateMetadata();
        List<SSLCertificateMetadata> metadata = new ArrayList<>(certMap.values());
        Collections.sort(metadata, SSLCertificateMetadata.COMPARE_BY_ID);
        return metadata;
    }
}
